/*
 * Shows the conversation between the logged-in user and one selected friend, loading past messages
 * over HTTP and live ones over a STOMP websocket. onCreate takes the friend from the intent and
 * the logged-in user and token from default shared preferences. It then starts a POST through
 * LifetimeApiAsyncTask, whose reply comes back through postResult to build the adapter. A
 * background StompConnectThread subscribes to the user's topic, and incoming messages are appended
 * to that adapter on the UI thread. onStop clears subscriptions and disconnects, and onRestart
 * connects again.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.lists.ConversationRecyclerView;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.AudioPlayer;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

/**
 * Implements AsyncTaskResult so the history request can hand its response back through postResult.
 */
public class SelectedFriend extends AppCompatActivity implements AsyncTaskResult {

    private MediaPlayer mPlayer;
    private User loggedIn;
    private User selectedFriendUser;
    private EditText text;
    private Button send;
    RecyclerView mRecyclerView;
    /**
     * Created on a background thread in connectSocket, so it is null until that thread has run;
     * the send click checks for null.
     */
    private StompClient mStompClient;
    private Gson gson=new Gson();
    private ProgressBar pb;
    /**
     * Replaced by a fresh list on every setData call.
     */
    private ArrayList<ChatData> data;
    private ImageView noResults;
    private TextView tvEmpty;
    /**
     * Stays null until postResult has built it, and the topic handler drops incoming messages
     * while it is null.
     */
    ConversationRecyclerView mAdapter;
    /**
     * Holds the lifecycle and topic subscriptions made in connectWebSocket so that
     * disconnectSocket can dispose them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_friend);



        mRecyclerView = findViewById(R.id.recyclerView_select);
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);


        // The friend must be present, because onCreateOptionsMenu and postResult dereference it
        // without a check.
        selectedFriendUser = (User)(getIntent().getSerializableExtra("data"));

        pb=findViewById(R.id.pBar);
        noResults=findViewById(R.id.no_results_list);
        tvEmpty=findViewById(R.id.tv_empty);
        // The progress bar stays visible until postResult or a send click hides it.
        pb.setVisibility(View.VISIBLE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default string marks "no stored user". In that case loggedIn stays null, no history
        // is requested and connectSocket makes no subscriptions.
        String loggedInString =  preferences.getString("LoggedIn", "defaultStringIfNothingFound");

        String jwtString =  preferences.getString("jwt", "defaultStringIfNothingFound");

        if (!loggedInString.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(loggedInString, User.class);
            System.out.println("USER: " + loggedIn);
            System.out.println("my endpoint " + UtilVariables.URL + "/api/messages/conversation/" + selectedFriendUser.getUserId());

            // The task receives the endpoint first and the logged-in user serialized as JSON
            // second; postResult recognises its reply by this same endpoint string.
            String[] urls = {UtilVariables.URL + "/api/messages/conversation/" + selectedFriendUser.getUserId(), gson.toJson(loggedIn)};

            LifetimeApiAsyncTask task=new LifetimeApiAsyncTask(SelectedFriend.this, jwtString ,false,"POST");
            // The callback is assigned before execute so that the result reaches postResult.
            task.taskResult =SelectedFriend.this;
            task.execute(urls);
        }
        // The socket is connected off the UI thread. A Thread can be started once, so each
        // onCreate and onRestart needs a new instance.
        new StompConnectThread().start();

        text = findViewById(R.id.et_message_select);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls to the last item after 500 ms. The count minus one must exceed zero, so
                // a list with one item (1 - 1 = 0) is not scrolled.
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter().getItemCount()-1>0) {
                            mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
                        }
                    }
                }, 500);
            }
        });

        send = findViewById(R.id.bt_send_select);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!text.getText().equals("")) {
                    // Text that fails the regex is not sent, but the field is still cleared at the
                    // end of the click.
                    if (textToSendIsValid(text.getText().toString())) {
                        // These two keys are the ones the topic handler reads back as fromLogin
                        // and message.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("fromLogin", loggedIn.getUsername());
                            jsonObject.put("message", text.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // If the socket thread has not created the client yet, nothing is sent but
                        // the input is still cleared.
                        if (mStompClient != null) {
                            // The same payload goes to the friend's destination and to the user's
                            // own. Incoming messages whose fromLogin equals the user's name are
                            // shown as type "2".
                            mStompClient.send("/app/chat/" + selectedFriendUser.getUsername(), jsonObject.toString()).subscribe(() -> {}, Throwable::printStackTrace);
                            mStompClient.send("/app/chat/" + loggedIn.getUsername(), jsonObject.toString()).subscribe(() -> {}, Throwable::printStackTrace);
                        }
                        pb.setVisibility(View.INVISIBLE);
                        noResults.setVisibility(View.INVISIBLE);
                        tvEmpty.setVisibility(View.INVISIBLE);
                        if (mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter().getItemCount() - 1 > 0) {
                            mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);//Change mAdapter.getItemCount() - 1 to 0 to get the list to scroll to starting point
                        }
                    }
                    text.setText("");
                }
            }
        });
    }




    /**
     * Builds ChatData items from three parallel arrays indexed together, so listTimes and listType
     * need at least as many entries as listTitles. A null listTitles yields an empty list.
     */
    public List<ChatData> setData(String[] listTitles,String[] listTimes, String [] listType){

        data=new ArrayList();
        if(listTitles!=null) {
            for (int i = 0; i < listTitles.length; i++) {

                ChatData model = new ChatData();
                model.setType(listType[i]);
                model.setText(listTitles[i]);
                model.setTime(listTimes[i]);
                data.add(model);
            }
        }
        return data;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_userphoto, menu);



        if(selectedFriendUser.getPhoto()!=null) {
            String photoUrl;

            if(selectedFriendUser.getPhoto().startsWith("https://"))
                photoUrl=selectedFriendUser.getPhoto();
            else
                photoUrl=UtilVariables.URL+selectedFriendUser.getPhoto();

            MenuItem item = menu.findItem(R.id.user_photo);
            // The photo is downloaded off the main thread, which allows no network.
            new Thread(() -> {
                // If the download throws, the icon stays null and the item is set to no icon.
                Drawable ic = null;
                try {
                    ic = SelectedFriend.drawableFromUrl(photoUrl);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Drawable icon = ic;
                runOnUiThread(() -> item.setIcon(icon));
            }).start();

        }

        // The title is name, a space, then surname.
        CharSequence sequence = selectedFriendUser.getName() + " "+ selectedFriendUser.getSurname();
        MenuItem item = menu.findItem(R.id.name);
        item.setTitle(sequence);


        return true;
    }





    /**
     * Runs connectSocket off the UI thread; onCreate and onRestart each start a new instance.
     */
    public class StompConnectThread extends Thread {
        @Override
        public void run() {
            connectSocket();
        }
    }



    @Override
    public void postResult(String str, String uri) {
        // Only the reply to the conversation request is handled; results for any other URI are
        // ignored.
        if (uri.equalsIgnoreCase(UtilVariables.URL + "/api/messages/conversation/" + selectedFriendUser.getUserId())) {
            ArrayList<String> titles=new ArrayList<String>();
            ArrayList<String> times=new ArrayList<String>();
            ArrayList<String> type=new ArrayList<String>();
            String photoUrl=null;
            // A null body or an empty JSON array both take the else branch, which shows the
            // empty-state views.
            if( str!=null && !str.equalsIgnoreCase("[]")) {
                try {
                    noResults.setVisibility(View.INVISIBLE);
                    tvEmpty.setVisibility(View.INVISIBLE);
                    JSONArray arr = new JSONArray(str);
                    String[] listTitles;
                    String[] listTimes;
                    String[] listType;

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = (JSONObject) arr.get(i);
                        ChatMessage chatMessage = gson.fromJson(obj.toString(), ChatMessage.class);
                        titles.add(chatMessage.getMessage());
                        // Takes the part after the first space and keeps hours and minutes, so a
                        // timestamp whose time part is "14:05:33" gives "14:05".
                        String[] hoursMinutes=chatMessage.getTimestamp().split(" ")[1].split(":");
                        times.add(hoursMinutes[0]+":"+hoursMinutes[1]);
                        // Types: "2" for the user's own text, "1" for the friend's text, and "3"
                        // for any message starting with "/voice_messages", whoever sent it.
                        if (chatMessage.getUserFrom().getUserId().equals(loggedIn.getUserId()) && !chatMessage.getMessage().startsWith("/voice_messages"))
                            type.add("2");
                        else if (!chatMessage.getUserFrom().getUserId().equals(loggedIn.getUserId()) && !chatMessage.getMessage().startsWith("/voice_messages"))
                            type.add("1");
                        else {
                            System.out.println("thessaloniki");
                            type.add("3");
                        }

                    }
                    listTitles = new String[titles.size()];
                    listTitles = titles.toArray(listTitles);

                    listTimes = new String[times.size()];
                    listTimes = times.toArray(listTimes);

                    listType = new String[type.size()];
                    listType = type.toArray(listType);

                    // Same URL rule as the menu icon; photoUrl stays null when the friend has no
                    // photo.
                    if(selectedFriendUser.getPhoto()!=null && selectedFriendUser.getPhoto().startsWith("https://"))
                        photoUrl=selectedFriendUser.getPhoto();
                    else if(selectedFriendUser.getPhoto()!=null)
                        photoUrl=UtilVariables.URL+selectedFriendUser.getPhoto();

                    mAdapter = new ConversationRecyclerView(this, setData(listTitles, listTimes, listType),photoUrl);
                    mRecyclerView.setAdapter(mAdapter);

                    // Scrolls to the end at once and again after 500 ms.
                    mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);//Change mAdapter.getItemCount() - 1 to 0 to get the list to scroll to starting point
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);//Change mAdapter.getItemCount() - 1 to 0 to get the list to scroll to starting point
                        }
                    }, 500);
                    pb.setVisibility(View.INVISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else{
                // Here photoUrl is always null, and the adapter gets an empty list.
                mAdapter = new ConversationRecyclerView(this, setData(null,null, null),photoUrl);
                mRecyclerView.setAdapter(mAdapter);
                pb.setVisibility(View.INVISIBLE);
                noResults.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Subscribes to lifecycle events for logging, connects if needed, then subscribes to the
     * user's message topic; both subscriptions go into compositeDisposable.
     */
    private void connectWebSocket(Activity activity) {
        // Each user has a topic named after their username, and every message shown live arrives
        // on it.
        String topic = "/topic/messages/" + loggedIn.getUsername();

        Disposable dispLifecycle = mStompClient.lifecycle()
                .subscribe(lifecycleEvent -> {
                    switch (lifecycleEvent.getType()) {
                        case OPENED:
                            Log.i(
                                    "TAG",
                                    "Stomp Connection Opened"
                            );
                            break;
                        case ERROR:
                            Log.d("TAG", "Error ",
                                    lifecycleEvent.getException());
                            break;
                        case CLOSED:
                            Log.w("TAG", "Stomp Connection Closed");
                            break;
                        case FAILED_SERVER_HEARTBEAT:
                            Log.d("TAG","Failed Server Heartbeat ");
                            break;
                    }
                });
        // The lifecycle subscription is made before connect(), so the events of this connection
        // reach the logging above.
        if(!mStompClient.isConnected()) {
            mStompClient.connect();
        }

        Disposable dispTopic = mStompClient.topic(topic)
                .subscribe(topicMessage -> {
                    Log.d(
                            "TAG",
                            topicMessage.getPayload()
                    );
                    // The callback changes views only through runOnUiThread.
                    runOnUiThread(() -> {
                    noResults.setVisibility(View.INVISIBLE);
                    tvEmpty.setVisibility(View.INVISIBLE);
                    });
                    JSONObject jsonObject = new JSONObject(topicMessage.getPayload());

                    String message = jsonObject.get("message").toString();
                    String fromLogin = jsonObject.get("fromLogin").toString();
                    String date = null;
                    // Below API 26 the time stays null, so the new item is added without a time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
                        LocalDateTime now = LocalDateTime.now();
                        date=formatter.format(now);
                    }
                    ChatData chatData=new ChatData();

                    // The name comparison ignores case. The user's own message plays the sent
                    // sound as type "2"; any other plays the notification sound as type "1".
                    if(fromLogin.equalsIgnoreCase(loggedIn.getUsername())) {
                        new AudioPlayer().play(getApplicationContext(), R.raw.message_sent);
                        chatData.setType("2");
                    }
                    else {
                        new AudioPlayer().play(getApplicationContext(), R.raw.msg_notif2);
                        chatData.setType("1");
                    }

                    // A voice message overrides the type with "3" and plays the notification sound
                    // as well, so it can sound twice.
                    if(message.startsWith("/voice_messages")) {
                        new AudioPlayer().play(getApplicationContext(), R.raw.msg_notif2);
                        chatData.setType("3");
                    }

                    chatData.setText(message);
                    chatData.setTime(date);

                    System.out.println("alex selected");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Messages arriving before the history has loaded are not shown.
                            if(mAdapter!=null) {
                                mAdapter.addItem(chatData);
                                mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);//Change mAdapter.getItemCount() - 1 to 0 to get the list to scroll to starting point
                            }

                        }
                    });
                    System.out.println("receive ok");
                },throwable -> {
                    Log.d(
                            "TAG",
                            throwable.getMessage().toString()
                    );
                });

        // Kept here so that disconnectSocket can dispose both subscriptions and onRestart can
        // create new ones.
        compositeDisposable.add(dispLifecycle);
        compositeDisposable.add(dispTopic);

    }

    public void connectSocket() {

        // Each call replaces any previous client with a new one for the same endpoint.
        mStompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP ,UtilVariables.URL + "/chat/websocket");
        // Without a logged-in user the client is created but never connected or subscribed.
        if (mStompClient != null && !mStompClient.isConnected() && loggedIn != null)
            connectWebSocket(this);

    }

    public void disconnectSocket(){

        // The subscriptions go first; onRestart makes new ones.
        compositeDisposable.clear();
        // Disconnects only when connected, so calling this before the socket thread has connected
        // does nothing to the client.
        if(mStompClient!=null && mStompClient.isConnected())
            mStompClient.disconnect();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The socket is closed whenever the activity is no longer visible, and onRestart reopens
        // it.
        disconnectSocket();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The socket closed in onStop is connected again, as in onCreate.
        new StompConnectThread().start();
    }

    /**
     * Opens a blocking HTTP connection, so callers must be off the main thread. A stream that
     * cannot be decoded gives a drawable with a null bitmap.
     */
    public static Drawable drawableFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        InputStream input = connection.getInputStream();

        Bitmap bitmap = BitmapFactory.decodeStream(input);
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }


    public boolean textToSendIsValid(String textToSend){

        // Requires at least one character and not only whitespace: "  " fails and " a" passes.
        // Without DOTALL, "." does not match line breaks, so text containing a newline also fails.
        String regex="^(?!\\s*$).+";
        return  textToSend.matches(regex);
    }



    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // Receives the system connectivity-change broadcast while the activity is resumed.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered in onResume and unregistered in onPause, so the receiver is active only while
        // the activity is in the foreground.
        registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here.
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
