/*
 * Shows one chat thread between the logged-in user and the partner passed in the intent, and lets
 * the user send text and voice messages. onCreate reads the stored user and token from default
 * preferences, posts for the message history and opens a STOMP connection on a worker thread.
 * postResult turns the history JSON into parallel arrays that setData folds into rows with date
 * separators, and builds the adapter. Sent messages are not added locally: each goes to the
 * partner's and the user's own destination, and rows appear from what arrives on the subscribed
 * topic, once the adapter exists. onStop drops the subscriptions and socket, and onRestart
 * connects again.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.record_view.OnBasketAnimationEnd;
import com.devlomi.record_view.OnRecordClickListener;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.lists.ConversationRecyclerView;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.AudioPlayer;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.mideno.fragmenu.utilities.UploadMusic;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

public class Conversation extends AppCompatActivity implements AsyncTaskResult  {

        RecyclerView mRecyclerView;
        /**
         * Null until the history reply reaches postResult; the topic handler checks it before
         * adding live rows.
         */
        ConversationRecyclerView mAdapter;
        private Gson gson = new Gson();
        /**
         * Stays null when preferences hold no "LoggedIn" entry; then no history is requested and
         * connectSocket does not subscribe.
         */
        private User loggedIn;
        private EditText text;
        /**
         * Built by connectSocket on a StompConnectThread and replaced on every reconnect.
         */
        private StompClient mStompClient;
        /**
         * Token handed to the history task and to the voice upload; the sentinel string is passed
         * on if none is stored.
         */
        private String jwt;
        private ImageView noResults;
        private TextView tvEmpty;
        private ProgressBar pb;
        private Chat chat;
        /**
         * Registered in onResume and unregistered in onPause, so it listens only while the
         * activity is in the foreground.
         */
        private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();
        /**
         * A new recorder is made for each recording; it is null after a failed start, which the
         * other record callbacks check.
         */
        private MediaRecorder recorder;
        /**
         * Holds the lifecycle and topic subscriptions of the current connection; disconnectSocket
         * clears it so onRestart can add fresh ones.
         */
        private CompositeDisposable compositeDisposable = new CompositeDisposable();


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_conversation);
            mRecyclerView = findViewById(R.id.recyclerView);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            pb=findViewById(R.id.pBar);
            noResults=findViewById(R.id.no_results_list);
            tvEmpty=findViewById(R.id.tv_empty);

            // postResult hides the bar at its end; if no user is stored no request is made, so the
            // bar stays visible.
            pb.setVisibility(View.VISIBLE);

            // Asks for the microphone with request code 1, since the recorder in onStart uses it
            // as its audio source.
            if(ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){

                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},1);

            }

            RecordView recordView = findViewById(R.id.record_view);
            RecordButton recordButton = findViewById(R.id.record_button);

            recordButton.setRecordView(recordView);

            // The "chat" extra must be present: its user is dereferenced for URLs, menu title,
            // photo and message routing.
            chat = (Chat) getIntent().getSerializableExtra("chat");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // "defaultStringIfNothingFound" is the sentinel for a missing entry, checked just
            // below.
            String loggedInString = preferences.getString("LoggedIn", "defaultStringIfNothingFound");
            jwt = preferences.getString("jwt", "defaultStringIfNothingFound");

            if (!loggedInString.equalsIgnoreCase("defaultStringIfNothingFound")) {
                loggedIn = gson.fromJson(loggedInString, User.class);
                System.out.println("USER: " + loggedIn);
                System.out.println("my endpoint " + UtilVariables.URL + "/api/messages/conversation/" + chat.getUser().getUserId());
                // The URL ends in the partner's user id; postResult rebuilds the same string to
                // recognise this reply.
                String url = UtilVariables.URL + "/api/messages/conversation/" + chat.getUser().getUserId();
                String[] params = new String[]{url, gson.toJson(loggedIn)};
                // POST with the logged-in user as the JSON body; the result comes back through
                // postResult because taskResult is this activity.
                LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(this,jwt,false,"POST");
                asyncTask.taskResult = this;
                asyncTask.execute(params);
            }

            // Must start after loggedIn is set above, because connectSocket skips subscribing
            // while loggedIn is null.
            new StompConnectThread().start();


            text = findViewById(R.id.et_message);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Half a second after the field is tapped the list scrolls to its last row;
                    // with no adapter yet nothing happens.
                    mRecyclerView.postDelayed(new Runnable() {
                        public void run() {
                            if (mRecyclerView.getAdapter() != null)
                                mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
                        }
                    }, 500);
                }
            });

            Button send = findViewById(R.id.bt_send);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!text.getText().equals("")) {
                        // Blank or whitespace-only text is not sent, but the field is still
                        // cleared below.
                        if(textToSendIsValid(text.getText().toString())){
                            // The keys "fromLogin" and "message" are the ones the topic handler in
                            // connectWebSocket reads back.
                            JSONObject jsonObject = new JSONObject();

                            try {
                                jsonObject.put("fromLogin", loggedIn.getUsername());
                                jsonObject.put("message", text.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // No send is made before the worker thread has built the client.
                            if (mStompClient != null) {
                                mStompClient.send("/app/chat/" + chat.getUser().getUsername(), jsonObject.toString()).subscribe(() -> {}, Throwable::printStackTrace);
                                mStompClient.send("/app/chat/" + loggedIn.getUsername(), jsonObject.toString()).subscribe(() -> {}, Throwable::printStackTrace);
                            }

                            // Scrolls only when the list has at least two rows, since the
                            // condition is count minus one greater than zero.
                            if(mRecyclerView.getAdapter() != null && (mRecyclerView.getAdapter().getItemCount()-1)>0){
                                mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
                            }

                        }
                        text.setText("");
                    }
                }
            });

            recordView.setOnRecordListener(new OnRecordListener() {
                @Override
                public void onStart() {

                    Log.d("RecordView", "onStart");

                    // Records mono AAC in an MPEG-4 container at 128000 bit/s and 48000 Hz into
                    // one fixed file in the app's files directory, overwritten by each recording.
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setAudioChannels(1);
                    recorder.setAudioEncodingBitRate(128000);
                    recorder.setAudioSamplingRate( 48000);
                    recorder.setOutputFile(getFilesDir() + "/audio.wav");
                    System.out.println("my path : " + getFilesDir());

                    try {
                        // A failed prepare is only printed; the start below then throws and is
                        // handled by its catch.
                        recorder.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        recorder.start();
                    } catch (RuntimeException ex){
                        Toast.makeText(Conversation.this, getString(R.string.less_than_sec), Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                        // Nothing is recorded: the release below frees the microphone, and the
                        // null tells onCancel, onFinish and onLessThanSecond to skip it.
                        recorder.release();
                        recorder = null;
                    }

                }

                @Override
                public void onCancel() {

                    Log.d("RecordView", "onCancel");
                    // Nothing was recorded when start failed, so there is nothing to reset or
                    // release.
                    if (recorder == null) return;
                    recorder.reset();
                    recorder.release();

                }

                @Override
                public void onFinish(long recordTime) {

                    Log.d("RecordView", "onFinish");
                    if (recorder == null) return;

                    // stop finishes the file before its path is handed to the upload.
                    recorder.stop();
                    recorder.release();

                    String sourceFileUri=getFilesDir() + "/audio.wav";
                    File sourceFile = new File(sourceFileUri);
                    if (sourceFile.exists() && !sourceFile.isDirectory() ){
                        System.out.println("uparxei !");
                    }else{
                        System.out.println("mpa");
                    }
                    // The upload name is the current time as yyyyMMddHHmmss, an underscore, the
                    // user id and ".wav", so names differ per user and per second.
                    String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    String fileName = timestamp+"_"+loggedIn.getUserId()+".wav";

                    // UploadMusic gets the endpoint, the local path and the target name, and runs
                    // on its own thread; the chat message below goes out without waiting for it.
                    String url = UtilVariables.URL + "/api/" + "voice/upload";
                    String[] params = new String[]{
                            url,
                            sourceFile.getPath(),
                            fileName
                    };

                    //Asynchronous Task for uploading Voice Message
                    UploadMusic task = new UploadMusic(params,jwt,Conversation.this);
                    task.start();

                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("fromLogin", loggedIn.getUsername());
                        // The "/voice_messages" prefix is how postResult and the topic handler
                        // tell voice rows (types 3 and 4) from text rows.
                        jsonObject.put("message", "/voice_messages/" + fileName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mStompClient.send("/app/chat/" + chat.getUser().getUsername(), jsonObject.toString()).subscribe(() -> {}, Throwable::printStackTrace);
                    mStompClient.send("/app/chat/" + loggedIn.getUsername(), jsonObject.toString()).subscribe(() -> {}, Throwable::printStackTrace);

                }

                @Override
                public void onLessThanSecond() {

                    Log.d("RecordView", "onLessThanSecond");
                    // The toast repeats the one shown when start fails in onStart.
                    if (recorder != null) recorder.release();
                    Toast.makeText(Conversation.this, getString(R.string.less_than_sec), Toast.LENGTH_SHORT).show();
                }

            });

            // Recording from the button is switched off while the listeners are attached and
            // switched back on as the last step of onCreate.
            recordButton.setListenForRecord(false);
            recordButton.setOnRecordClickListener(
                    new OnRecordClickListener() {
                        @Override
                        public void onClick(View v) {

                            Log.d("RecordButton", "RECORD BUTTON CLICKED");

                        }
                    }
            );

            recordView.setOnBasketAnimationEndListener(new OnBasketAnimationEnd() {
                @Override
                public void onAnimationEnd() {

                    Log.d("RecordView", "Basket Animation Finished");

                }
            });

            recordButton.setListenForRecord(true);
        }

        /**
         * Builds adapter rows from four parallel arrays that must each be at least as long as
         * values. Before a message whose day is later than the previous message's day, a type "0"
         * row holding that day's text is inserted; the first message never gets one. For example,
         * three messages where only the third falls on a later day give four rows: message,
         * message, date row, message. Null values give an empty list, and a date that fails to
         * parse only skips the separator for that message.
         */
        public List<ChatData> setData(String[] values, String[] times, String[] types,String[] dates) {
            List<ChatData> data = new ArrayList<>();
            if (values != null) {
                for (int i = 0; i < values.length; i++) {

                    ChatData current = new ChatData();
                    Date dateComp1 = new Date();
                    Date dateComp2 = new Date();
                    try {
                        if(i>0){
                            // Dates use dd/MM/yyyy, the form postResult rebuilds from each
                            // timestamp; before compares whole days since no time is parsed.
                            dateComp1 = new SimpleDateFormat("dd/MM/yyyy").parse(dates[i-1]);
                            dateComp2 = new SimpleDateFormat("dd/MM/yyyy").parse(dates[i]);
                            if(dateComp1.before(dateComp2)){
                                ChatData temp = new ChatData();
                                String date = new SimpleDateFormat("dd/MM/yyyy").format(dateComp2);
                                temp.setType("0");
                                temp.setText(date);
                                data.add(temp);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    current.setType(types[i]);
                    current.setText(values[i]);
                    current.setTime(times[i]);
                    data.add(current);
                }
            }
            return data;
        }


        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_userphoto, menu);

            // An https photo is used as given; anything else is treated as a path on the server
            // and prefixed with its base URL.
            String photo =  (chat.getUser().getPhoto()!=null && chat.getUser().getPhoto().startsWith("https://"))?chat.getUser().getPhoto():UtilVariables.URL + chat.getUser().getPhoto();

            // The item is captured for the download thread, which sets its icon later.
            MenuItem item = menu.findItem(R.id.user_photo);

            // The photo is downloaded off the main thread, which allows no network.
            new Thread(() -> {
                Drawable drawable = null;
                try {
                    drawable = drawableFromUrl(photo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Drawable icon = drawable;
                // The icon is set on the UI thread; when the download failed the drawable is null.
                runOnUiThread(() -> item.setIcon(icon));
            }).start();

            System.out.println("ela");
            // The title shows the partner's name and surname.
            menu.findItem(R.id.name).setTitle(chat.getUser().getName() + " " + chat.getUser().getSurname());


            return true;
        }



        /**
         * Callback from LifetimeApiAsyncTask; url tells which request the response s belongs to,
         * and only the history request is handled.
         */
        @Override
        public void postResult(String s,String url) {

            if(url.equalsIgnoreCase(UtilVariables.URL + "/api/messages/conversation/" + chat.getUser().getUserId())){

                ArrayList<String> mesValues = new ArrayList<>();
                ArrayList<String> mesTimes = new ArrayList<>();
                ArrayList<String> mesTypes = new ArrayList<>();
                ArrayList<String> mesDate = new ArrayList<>();

                // A null or "[]" reply builds an empty adapter and shows the empty-state views
                // instead of the list.
                if(s!=null && !s.equalsIgnoreCase("[]")){
                    try {
                        noResults.setVisibility(View.INVISIBLE);
                        tvEmpty.setVisibility(View.INVISIBLE);

                        JSONArray jsonArray = new JSONArray(s);

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            ChatMessage chatMessage = gson.fromJson(jsonObject.toString(), ChatMessage.class);

                            mesValues.add(chatMessage.getMessage());


                            String timestamp = chatMessage.getTimestamp();

                            System.out.println("my date : " + timestamp);
                            // The timestamp must be a date and a time separated by one space; the
                            // date keeps its slash form for setData and the time keeps hours and
                            // minutes, so "14:30:12" becomes "14:30".
                            String[] split1 = timestamp.split(" ");
                            String[] time = split1[1].split(":");
                            String[] date = split1[0].split("/");
                            System.out.println("my splitted date " + date[0] + "/" + date[1] + "/" + date[2]);

                            mesDate.add(date[0] + "/" + date[1] + "/" + date[2]);
                            mesTimes.add(time[0] + ":" + time[1]);

                            // Row types: 2 own text, 1 partner text, 3 partner voice, 4 own voice;
                            // the topic handler uses the same codes. Here the sender is matched by
                            // user id.
                            if (chatMessage.getUserFrom().getUserId().equals(loggedIn.getUserId())&& !chatMessage.getMessage().startsWith("/voice_messages")) {
                                mesTypes.add("2");
                            } else if (!chatMessage.getUserFrom().getUserId().equals(loggedIn.getUserId()) && ! chatMessage.getMessage().startsWith("/voice_messages")) {
                                mesTypes.add("1");
                            } else if (!chatMessage.getUserFrom().getUserId().equals(loggedIn.getUserId()) && chatMessage.getMessage().startsWith("/voice_messages")) {
                                System.out.println("thessaloniki");
                                mesTypes.add("3");
                            } else {
                                mesTypes.add("4");
                            }
                        }

                        String[] values = mesValues.toArray(new String[mesValues.size()]);
                        String[] times = mesTimes.toArray(new String[mesTimes.size()]);
                        String[] types = mesTypes.toArray(new String[mesTypes.size()]);
                        String[] dates = mesDate.toArray(new String[mesDate.size()]);

                        String photo =  (chat.getUser().getPhoto()!=null && chat.getUser().getPhoto().startsWith("https://"))?chat.getUser().getPhoto():UtilVariables.URL  + chat.getUser().getPhoto();

                        // setData adds the date rows, so the adapter can hold more rows than the
                        // reply held messages.
                        mAdapter = new ConversationRecyclerView(this, setData(values, times, types,dates), photo);

                        mRecyclerView.setAdapter(mAdapter);
                        // Starts the list at the newest message.
                        mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount()-1);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{

                    mAdapter = new ConversationRecyclerView(this,setData(null,null,null,null), null);
                    mRecyclerView.setAdapter(mAdapter);
                    noResults.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.VISIBLE);

                }

            }

            // Runs for every result, including ones for other URLs and the empty case.
            pb.setVisibility(View.INVISIBLE);

        }

        /**
         * Subscribes to the client's lifecycle and to the logged-in user's topic, connecting if
         * needed; both subscriptions go into compositeDisposable.
         */
        private void connectWebSocket(Activity activity) {

            // Subscribe to the logged-in user's message topic
            final String url = "/topic/messages/" + loggedIn.getUsername();

            Disposable lifecycle = mStompClient.lifecycle()
                    .subscribe(lifecycleEvent -> {
                        switch (lifecycleEvent.getType()) {
                            case OPENED:
                                Log.i("TAG", "Stomp Connection Opened");
                                break;
                            case ERROR:
                                Log.d("TAG", "Error ", lifecycleEvent.getException());
                                break;
                            case CLOSED:
                                Log.w("TAG", "Stomp Connection Closed");
                                // A close while the lifecycle subscription is alive triggers a new
                                // connect on the same client.
                                mStompClient.connect();
                                break;
                            case FAILED_SERVER_HEARTBEAT:
                                Log.d("TAG", "Failed Server Heartbeat ");
                                break;
                        }
                    });
            // connect is only called when the client is not yet connected.
            if (!mStompClient.isConnected()) {
                mStompClient.connect();
            }

            Disposable subscribe = mStompClient.topic(url).subscribe(
                    response -> {
                        // View changes from this handler are posted with runOnUiThread.
                        Log.d("TAG", response.getPayload());
                        runOnUiThread(() -> {
                        noResults.setVisibility(View.INVISIBLE);
                        tvEmpty.setVisibility(View.INVISIBLE);
                        });

                        System.out.println("pira");

                                JSONObject jsonObject = new JSONObject(response.getPayload());
                                String message = jsonObject.get("message").toString();
                                String fromLogin = jsonObject.get("fromLogin").toString();

                                // The row shows the local time of arrival as HH:mm on API 26 and
                                // later; on older versions the time is null.
                                String timestamp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? DateTimeFormatter.ofPattern("HH:mm").format(LocalDateTime.now()) : null;


                                ChatData cd = new ChatData();

                                boolean play = false;

                                // Matched by username: own messages of either kind, and incoming
                                // ones only from this chat's partner; a message from anyone else
                                // matches no branch and is not shown. Each matching branch plays a
                                // sent or received sound.
                                if (fromLogin.equalsIgnoreCase(loggedIn.getUsername()) && !message.startsWith("/voice_messages")) {
                                    new AudioPlayer().play(getApplicationContext(), R.raw.message_sent);
                                    cd.setType("2");
                                    play = true;
                                } else if (!fromLogin.equalsIgnoreCase(loggedIn.getUsername()) && fromLogin.equalsIgnoreCase(chat.getUser().getUsername()) && !message.startsWith("/voice_messages")) {
                                    new AudioPlayer().play(getApplicationContext(), R.raw.msg_notif2);
                                    cd.setType("1");
                                    play = true;
                                } else if (!fromLogin.equalsIgnoreCase(loggedIn.getUsername()) && fromLogin.equalsIgnoreCase(chat.getUser().getUsername()) && message.startsWith("/voice_messages")) { //if you receive a voice message from another user
                                    new AudioPlayer().play(getApplicationContext(), R.raw.msg_notif2);
                                    cd.setType("3");
                                    play = true;
                                } else if (fromLogin.equalsIgnoreCase(loggedIn.getUsername()) && message.startsWith("/voice_messages")) { //if you send a voice message
                                    new AudioPlayer().play(getApplicationContext(), R.raw.message_sent);
                                    cd.setType("4");
                                    play = true;
                                }

                                cd.setText(message);
                                cd.setTime(timestamp);
                                System.out.println("nikos Conversation");

                                // play doubles as the flag that one of the branches matched.
                                if (play) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Until the history has built mAdapter, live messages are not listed.
                                            if (mAdapter != null) {
                                                mAdapter.addItem(cd);
                                                mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
                                            }
                                        }
                                    });
                                }

                                System.out.println("receive ok");

                    },
                    throwable -> {
                        Log.d("TAG",""+throwable.getMessage().toString());
                    });

            // Kept so disconnectSocket can dispose both subscriptions together.
            compositeDisposable.add(lifecycle);
            compositeDisposable.add(subscribe);
        }

    /**
     * Creates a new client for the chat websocket on each call, replacing the previous one, and
     * subscribes only when a user is loaded.
     */
    public void connectSocket() {

        mStompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, UtilVariables.URL + "/chat/websocket");
        if(mStompClient!=null && !mStompClient.isConnected() && loggedIn!=null)
            connectWebSocket( Conversation.this);
    }
    public void disconnectSocket() {
        // The subscriptions go first, so the CLOSED case does not reconnect; onRestart makes new ones.
        compositeDisposable.clear();
        // disconnect is skipped when the client was never built or is already closed.
        if(mStompClient!=null && mStompClient.isConnected()){
            mStompClient.disconnect();
        }
    }

    @Override
    public void onStop() {

        // The socket is dropped whenever the activity is no longer visible, so no live messages
        // are received while stopped.
        super.onStop();

        disconnectSocket();//Disconnect the Socket
    }

    @Override
    protected void onRestart() {
        // Only the socket is reopened; the history request from onCreate is not repeated.
        super.onRestart();
        // The socket closed in onStop is connected again, as in onCreate.
        new StompConnectThread().start();
    }

    /**
     * Runs connectSocket on a new thread each time it is started; onCreate and onRestart each
     * start one.
     */
    public class StompConnectThread extends Thread{
        @Override
        public void run() {
            super.run();
            connectSocket();
        }
    }

    /**
     * Blocks while downloading, so it must run off the main thread; if the data cannot be decoded
     * the bitmap is null and the drawable has no image.
     */
    public static Drawable drawableFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        InputStream input = connection.getInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }


    /**
     * The lookahead rejects empty and whitespace-only text, and .+ must cover the whole string
     * without line breaks: "  " gives false, " hi" gives true, and "a\nb" gives false.
     */
    public boolean textToSendIsValid(String text){
        String regex = "^(?!\\s*$).+";
        return text.matches(regex);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for connectivity-change broadcasts while the activity is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        registerReceiver(connectionReceiver,filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is only printed here.
        try {
            unregisterReceiver(connectionReceiver);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

}
