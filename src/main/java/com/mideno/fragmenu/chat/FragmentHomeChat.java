/*
 * Shows the logged-in user's conversations as a list of last messages. The list is fetched by
 * POSTing the stored user JSON to the messages endpoint and is built into a ChatAdapter when
 * postResult receives the response. A pull-to-refresh also GETs the online-users list; postResult
 * keeps those usernames in loggedInList and uses them to mark each row online or offline. Taps
 * open Conversation for the row's Chat, long presses toggle selection and update a delete counter,
 * and the menu opens the friend and contact screens. If the activity was started with a
 * notification direct reply, onCreateView sends that reply text over a STOMP websocket.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.RemoteInput;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.Privacy;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.lists.ChatAdapter;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

/**
 * The fragment is its own click listener for the adapter rows and its own receiver for every API
 * task it starts, so postResult must tell the responses apart by endpoint.
 */
public class FragmentHomeChat extends Fragment implements ChatAdapter.ViewHolder.ClickListener, AsyncTaskResult {

    private RecyclerView mRecyclerView;
    private TextView tv_selection;
    private ChatAdapter mAdapter;
    /**
     * Rows currently shown, in adapter order; setData replaces it on each load, and onItemClicked
     * indexes into it by adapter position.
     */
    private ArrayList<Chat> data;
    //Edit Menu Items
    private MenuItem itemAddUser;
    private MenuItem itemNewConversation;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Gson gson = new Gson();
    private User loggedIn;
    private ProgressBar pb;
    /**
     * Usernames reported online by the privacy endpoint; the last-messages branch of postResult
     * reads it to set each row's online flag.
     */
    private ArrayList<String> loggedInList = new ArrayList<>();
    /**
     * Loaded while the fragment is constructed, using the application context from FacebookSdk, so
     * that context must already be available when the fragment is instantiated.
     */
    final Animation animAlpha = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.anim_alpha);
    private ImageView noResults;
    private TextView tvEmpty;

    /**
     * Requests options-menu callbacks so that onCreateOptionsMenu and onOptionsItemSelected below
     * are called for this fragment.
     */
    public FragmentHomeChat() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_chat, null, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_chat_layout);

        tv_selection = view.findViewById(R.id.tv_selection);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        pb = view.findViewById(R.id.pBar);
        noResults = view.findViewById(R.id.no_results_list);
        tvEmpty = view.findViewById(R.id.tv_empty);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        pb.setVisibility(View.VISIBLE);

        // The "LoggedIn" preference holds the user as JSON, and the sentinel default means no one
        // is stored. In that case no request is made, loggedIn stays null and the progress bar
        // stays visible.
        String myValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("LoggedIn", "defaultStringIfNothingFound");
        String jwt = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");

        if (!myValue.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(myValue, User.class);
            System.out.println("USER: " + loggedIn);

            // The task receives the URL first and the request body second; the body is the user
            // re-serialized by Gson.
            String[] APIInput = new String[]{UtilVariables.URL + "/api/messages/last", gson.toJson(loggedIn)};
            LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(this, jwt, false, "POST");
            asyncTask.taskResult = this;
            asyncTask.execute(APIInput);

        }

        // A notification direct reply arrives as RemoteInput results on the activity's intent. It
        // is handled only when a user is logged in, because the outgoing JSON needs the sender's
        // username.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null && loggedIn != null) {
                // The reply text is read under the result key "KEY", and the intent extra
                // "notificationFrom" names the partner who receives the reply.
                String replyText = remoteInput.getCharSequence("KEY").toString();
                String receivedFrom = intent.getStringExtra("notificationFrom");
                System.out.println("my notification text " + replyText);
                JSONObject json = new JSONObject();
                try {
                    json.put("fromLogin", loggedIn.getUsername());
                    json.put("message", replyText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent as the conversation screens send: to the partner and to the user's own topic.
                StompClient stompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, UtilVariables.URL + "/chat/websocket");
                stompClient.connect();
                // send returns a completion that does nothing until it is subscribed; success is
                // ignored and errors are only printed.
                stompClient.send("/app/chat/" + receivedFrom, json.toString()).subscribe(() -> {}, Throwable::printStackTrace);
                stompClient.send("/app/chat/" + loggedIn.getUsername(), json.toString()).subscribe(() -> {}, Throwable::printStackTrace);
                // The results go, so a view built again for this activity does not send it twice.
                intent.setClipData(null);
            }
        }

        // A refresh starts two independent requests whose results come back through postResult.
        // Row online flags use whatever loggedInList holds when the messages result arrives, so
        // they depend on which response comes first.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.v("", "************** MAPS - SWIPE REFRESH EVENT TRIGGERED!!!!!");
                System.out.println("swipe");
                String[] onlineInput = new String[]{UtilVariables.URL + "/api/users/privacy/online"};


                // The online list is requested only on refresh, so on the first load loggedInList
                // is empty and every row is shown offline.
                LifetimeApiAsyncTask onlineTask = new LifetimeApiAsyncTask(FragmentHomeChat.this, jwt, false, "GET");
                onlineTask.taskResult = FragmentHomeChat.this;
                onlineTask.execute(onlineInput);

                String[] APIInput = new String[]{UtilVariables.URL + "/api/messages/last", gson.toJson(loggedIn)};
                LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(FragmentHomeChat.this, jwt, false, "POST");
                asyncTask.taskResult = FragmentHomeChat.this;
                asyncTask.execute(APIInput);
            }
        });

        return view;
    }

    /**
     * Builds one Chat per entry in name, and all seven arrays must be aligned by index. For
     * example, index 2 of every array describes the third row. Every other array must be at least
     * as long as name. It also stores the result in data, so click positions match the adapter
     * built from the returned list.
     */
    public List<Chat> setData(String[] name, String[] messages, String[] photo, String[] gender, String timestamp[], User[] mUsers, Boolean[] onLineOrOffline) {
        data = new ArrayList<>();
        for (int i = 0; i < name.length; i++) {
            Chat mCurrent = new Chat();
            mCurrent.setTime(timestamp[i]);
            mCurrent.setName(name[i]);
            mCurrent.setImage(photo[i]);
            mCurrent.setOnline(onLineOrOffline[i]);
            mCurrent.setLastChat(messages[i]);
            mCurrent.setGender(gender[i]);
            mCurrent.setUser(mUsers[i]);
            data.add(mCurrent);
        }
        return data;
    }

    @Override
    public void onItemClicked(int position) {
        // position comes from the adapter that was given this same data list, so it is a valid
        // index only while that adapter is current.
        Chat mThisChat = data.get(position);
        System.out.println("CLICKED : " + mThisChat.getName());
        System.out.println("MY POSITION: " + position);
        Intent intent = new Intent(getActivity(), Conversation.class);
        intent.putExtra("chat", mThisChat);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClicked(int position) {
        toggleSelection(position);
        return true;
    }

    /**
     * The adapter owns the selection state, and this method only mirrors its count. For example,
     * with two rows selected the label becomes visible and reads "Delete (2)"; with none it is
     * hidden.
     */
    private void toggleSelection(int pos) {
        mAdapter.toggleSelection(pos);
        if (mAdapter.getSelectedItemCount() > 0) {
            tv_selection.setVisibility(View.VISIBLE);
        } else
            tv_selection.setVisibility(View.GONE);
        // The fragment must be attached here, since getActivity() is dereferenced.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_selection.setText("Delete (" + mAdapter.getSelectedItemCount() + ")");
            }
        });
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the host activity or other fragments, so only the
        // menu_edit items are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_edit, menu);
        itemAddUser = menu.findItem(R.id.add_contact);
        itemNewConversation = menu.findItem(R.id.new_chat);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        switch (item.getItemId()) {
            case R.id.new_chat: {
                Log.d("myTag", "NEW ITEM CLICKED");
                Intent i = new Intent(getActivity(), AllMyFriends.class);
                startActivity(i);
                return true;
            }
            // This case starts AddNewContact and then reaches the return true after the block, so
            // the event counts as handled just like new_chat.
            case R.id.add_contact: {
                Log.d("myTag", "ADD ITEM CLICKED");
                Intent intent = new Intent(getActivity(), AddNewContact.class);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void postResult(final String result, String api) {
        if (api.equalsIgnoreCase(UtilVariables.URL + "/api/messages/last")) {

            // Both a null result and the JSON text "[]" show the empty-state image and text
            // instead of a list.
            if (result != null && !result.equalsIgnoreCase("[]")) {
                noResults.setVisibility(View.INVISIBLE);
                tvEmpty.setVisibility(View.INVISIBLE);
                ArrayList messagesArrayList = new ArrayList();
                ArrayList nameArrayList = new ArrayList();
                ArrayList photoArrayList = new ArrayList();
                ArrayList genderArrayList = new ArrayList();
                ArrayList timeArrayList = new ArrayList();
                ArrayList mUsersArrayList = new ArrayList();
                ArrayList mOnlineList = new ArrayList();

                ArrayList onlineArrayList = new ArrayList();
                try {
                    JSONArray jArray = new JSONArray(result);
                    // Rows are gathered in parallel lists with one entry per message. The user
                    // list gains an entry for every message, while the other lists gain one only
                    // when one of the two branches below matches.
                    for (int i = 0; i < jArray.length(); i++) {
                        User mUser = null;
                        JSONObject json_data = (JSONObject) jArray.get(i);
                        ChatMessage chatMessage = gson.fromJson(json_data.toString(), ChatMessage.class);

                        // When the logged-in user sent the last message, the row shows the
                        // recipient and prefixes the text with "You: ", so "hi" becomes "You: hi".
                        // Otherwise the row shows the sender when the user is the recipient.
                        if (chatMessage.getUserFrom().getUserId().equals(loggedIn.getUserId())) {
                            nameArrayList.add(chatMessage.getUserTo().getName() + " " + chatMessage.getUserTo().getSurname());
                            messagesArrayList.add("You: " + chatMessage.getMessage());
                            photoArrayList.add(chatMessage.getUserTo().getPhoto());
                            genderArrayList.add(chatMessage.getUserTo().getGender());

                            // Keeps hours and minutes from the time part of the timestamp. A
                            // timestamp whose second space-separated token is 14:05:33 gives
                            // "14:05". The timestamp must contain a space, and that second token
                            // must contain at least two colon-separated parts.
                            String time = chatMessage.getTimestamp();
                            String newTime[] = time.split(" ");
                            String newTime2[] = newTime[1].split(":");
                            timeArrayList.add(newTime2[0] + ":" + newTime2[1]);
                            mUser = chatMessage.getUserTo();
                            // Online status is matched on username against the current
                            // loggedInList.
                            if (loggedInList.contains(chatMessage.getUserTo().getUsername())) {
                                mOnlineList.add(true);
                            } else {
                                mOnlineList.add(false);
                            }
                        } else if (chatMessage.getUserTo().getUserId().equals(loggedIn.getUserId())) {
                            nameArrayList.add(chatMessage.getUserFrom().getName() + " " + chatMessage.getUserFrom().getSurname());
                            if (loggedInList.contains(chatMessage.getUserFrom().getUsername())) {
                                mOnlineList.add(true);
                            } else {
                                mOnlineList.add(false);
                            }
                            messagesArrayList.add(chatMessage.getMessage());
                            photoArrayList.add(chatMessage.getUserFrom().getPhoto());
                            genderArrayList.add(chatMessage.getUserFrom().getGender());

                            String time = chatMessage.getTimestamp();
                            String newTime[] = time.split(" ");
                            String newTime2[] = newTime[1].split(":");
                            timeArrayList.add(newTime2[0] + ":" + newTime2[1]);
                            mUser = chatMessage.getUserFrom();
                        }
                        mUsersArrayList.add(mUser);
                    }

                    // Passing a typed array to toArray is what gives a real String[] from the raw
                    // ArrayList; the same is done for each list below.
                    String[] nameString = new String[nameArrayList.size()];
                    nameString = (String[]) nameArrayList.toArray(nameString);

                    String[] lastMessagesString = new String[messagesArrayList.size()];
                    lastMessagesString = (String[]) messagesArrayList.toArray(lastMessagesString);

                    String[] photoString = new String[photoArrayList.size()];
                    photoString = (String[]) photoArrayList.toArray(photoString);

                    String[] genderString = new String[genderArrayList.size()];
                    genderString = (String[]) genderArrayList.toArray(genderString);

                    String[] timestampString = new String[timeArrayList.size()];
                    timestampString = (String[]) timeArrayList.toArray(timestampString);

                    Boolean[] onLineOrOffline = new Boolean[mOnlineList.size()];
                    onLineOrOffline = (Boolean[]) mOnlineList.toArray(onLineOrOffline);

                    User[] mUsersString = new User[mUsersArrayList.size()];
                    mUsersString = (User[]) mUsersArrayList.toArray(mUsersString);


                    System.out.println("nameString " + nameString);
                    System.out.println("lastMessagesString " + messagesArrayList);
                    // A new adapter is built on every load instead of updating the old one, and
                    // setData also replaces data so later clicks index the new rows.
                    mAdapter = new ChatAdapter(getContext(), setData(nameString, lastMessagesString, photoString, genderString, timestampString, mUsersString, onLineOrOffline), FragmentHomeChat.this);
                    mRecyclerView.setAdapter(mAdapter);
                    // Stops the swipe spinner only when this load came from a pull-to-refresh.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                System.out.println("null");
                pb.setVisibility(View.INVISIBLE);
                noResults.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.VISIBLE);
            }
            // Hides the progress bar after either branch, and also after a JSON parse error.
            pb.setVisibility(View.INVISIBLE);
        } else if (api.equalsIgnoreCase(UtilVariables.URL + "/api/users/privacy/online")) {
            if (result != null) {
                try {
                    // Each element is parsed as Privacy, and its user's username is added to
                    // loggedInList.
                    JSONArray jArray = new JSONArray(result);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = (JSONObject) jArray.get(i);
                        Privacy privacy = gson.fromJson(json_data.toString(), Privacy.class);
                        // Names are appended to whatever the list already holds; contains() in the
                        // messages branch gives the same answer if a name appears more than once.
                        loggedInList.add(privacy.getUser().getUsername());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The spinner is stopped here too, because either of the two refresh responses may
                // be the last one to arrive.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                System.out.println("logged list " + loggedInList.toString());
            }
        }
    }
}
