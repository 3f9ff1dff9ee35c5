/*
 * Lists friend requests the logged-in user has received. It POSTs the stored user JSON to the
 * received-requests endpoint and builds one row per request in postResult. Each row shows the
 * sender's name, photo and gender with fixed text, and FriendRequestsAdapter displays the rows.
 * Tapping a row opens SelectedUser for that sender. The adapter can ask removeAt to drop a row,
 * and long presses toggle selection with a delete counter. Pull-to-refresh repeats the same
 * request.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.lists.FriendRequestsAdapter;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any response passed to postResult is treated as the friend-request list, because only one
 * endpoint is ever requested here.
 */
public class FriendRequests extends Fragment implements FriendRequestsAdapter.ViewHolder.ClickListener, AsyncTaskResult {
    private RecyclerView mRecyclerView;
    private TextView tv_selection;
    private FriendRequestsAdapter mAdapter;
    /**
     * Rows shown by the adapter, in adapter order; onItemClicked and removeAt both index into it
     * by position.
     */
    private ArrayList<FriendRequestList> data;
    //Edit Menu Items
    private MenuItem itemAddUser;
    private MenuItem itemNewConversation;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Gson gson = new Gson();
    private ArrayList<String> loggedInList;
    private User loggedIn;
    private ProgressBar pb;
    private ImageView noResults;
    private TextView tvEmpty;

    public FriendRequests() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friend_requests_activity, null, false);

        tv_selection = view.findViewById(R.id.tv_selection);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        pb = view.findViewById(R.id.pBar);
        noResults = view.findViewById(R.id.no_results_list);
        tvEmpty = view.findViewById(R.id.tv_empty);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_chat_layout);

        pb.setVisibility(View.VISIBLE);

        // Both values are final so the refresh listener below can reuse them. When no user is
        // stored, the first request is skipped and the progress bar stays visible.
        final String myValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("LoggedIn", "defaultStringIfNothingFound");
        final String jwt = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");

        if (!myValue.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(myValue, User.class);
            System.out.println("USER: " + loggedIn);

            // The stored preference string is sent unchanged as the body, not re-serialized from
            // loggedIn.
            String[] APIInput = new String[]{UtilVariables.URL + "/api/friends/requests/received/", myValue};
            LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(this, jwt, false, "POST");
            asyncTask.taskResult = this;
            asyncTask.execute(APIInput);

        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String[] APIInput = new String[]{UtilVariables.URL + "/api/friends/requests/received/", myValue};
                LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(FriendRequests.this, jwt, false, "POST");
                asyncTask.taskResult = FriendRequests.this;
                asyncTask.execute(APIInput);
            }
        });

        return view;
    }

    /**
     * A null name array yields an empty list instead of a failure. Otherwise one row is built per
     * name, and timestamp, photo, messages, gender and mUsers must be at least as long as name.
     */
    public List<FriendRequestList> setData(String[] name, String[] messages, String[] photo, String[] gender, String timestamp[], User[] mUsers, Boolean[] onLineOrOffline) {
        data = new ArrayList<>();

        if (name != null) {
            for (int i = 0; i < name.length; i++) {
                FriendRequestList mCurrent = new FriendRequestList();
                mCurrent.setTime(timestamp[i]);
                mCurrent.setName(name[i]);
                mCurrent.setImage(photo[i]);
                mCurrent.setLastChat(messages[i]);
                mCurrent.setGender(gender[i]);
                mCurrent.setUser(mUsers[i]);
                data.add(mCurrent);

            }
        }
        return data;
    }

    @Override
    public void onItemClicked(int position) {
        FriendRequestList mThisChat = data.get(position);
        System.out.println("CLICKED : " + mThisChat.getName());
        System.out.println("MY POSITION: " + position);
        Intent intent = new Intent(getActivity(), SelectedUser.class);
        // The sender's User is sent as an extra, so User must be Serializable or Parcelable.
        intent.putExtra("data", mThisChat.getUser());
        startActivity(intent);
    }

    @Override
    public void removeAt(int position) {
        data.remove(position);
        mAdapter.notifyItemRemoved(position);
        mAdapter.notifyItemRangeChanged(position, data.size());
    }

    @Override
    public boolean onItemLongClicked(int position) {
        toggleSelection(position);
        return true;
    }

    /**
     * Mirrors the adapter's selection count in the label; for example, one selected row shows
     * "Delete (1)", and zero hides the label.
     */
    private void toggleSelection(int pos) {
        mAdapter.toggleSelection(pos);
        if (mAdapter.getSelectedItemCount() > 0) {
            tv_selection.setVisibility(View.VISIBLE);
        } else
            tv_selection.setVisibility(View.GONE);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_selection.setText("Delete (" + mAdapter.getSelectedItemCount() + ")");
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps only the menu_edit items, dropping any added by the host activity.
        menu.clear();
        inflater.inflate(R.menu.menu_edit, menu);
        itemAddUser = menu.findItem(R.id.add_contact);
        itemNewConversation = menu.findItem(R.id.new_chat);
    }

    @Override
    public void postResult(final String result, String api) {
        // Only the exact text "[]" or a null result counts as empty, and that case shows the
        // empty-state views.
        if (result != null && !result.equals("[]")) {
            ArrayList messagesArrayList = new ArrayList();
            ArrayList nameArrayList = new ArrayList();
            ArrayList photoArrayList = new ArrayList();
            ArrayList genderArrayList = new ArrayList();
            ArrayList timeArrayList = new ArrayList();
            ArrayList mUsersArrayList = new ArrayList();
            ArrayList mOnlineList = new ArrayList();
            noResults.setVisibility(View.INVISIBLE);
            tvEmpty.setVisibility(View.INVISIBLE);
            try {
                JSONArray jArray = new JSONArray(result);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = (JSONObject) jArray.get(i);
                    // Each element is parsed as Friends, and every field of the row comes from its
                    // getUserFrom().
                    Friends request = gson.fromJson(json_data.toString(), Friends.class);

                    System.out.println("===USER===" + request.getUserFrom().getUsername());

                    nameArrayList.add(request.getUserFrom().getName() + " " + request.getUserFrom().getSurname());
                    // The message and time columns get fixed texts for every request, because the
                    // response supplies neither.
                    messagesArrayList.add("New friend request");
                    photoArrayList.add(request.getUserFrom().getPhoto());
                    genderArrayList.add(request.getUserFrom().getGender());
                    timeArrayList.add("Request Button Here");
                    mUsersArrayList.add(request.getUserFrom());
                }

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

                // mOnlineList gets no entries here, so this array is empty; setData does not read
                // it.
                Boolean[] onLineOrOffline = new Boolean[mOnlineList.size()];
                onLineOrOffline = (Boolean[]) mOnlineList.toArray(onLineOrOffline);

                User[] mUsersString = new User[mUsersArrayList.size()];
                mUsersString = (User[]) mUsersArrayList.toArray(mUsersString);


                System.out.println("nameString " + nameString);
                System.out.println("lastMessagesString " + messagesArrayList);
                // A new adapter is built for each response, and setData replaces data so clicks
                // and removals index the new rows.
                mAdapter = new FriendRequestsAdapter(getContext(), setData(nameString, lastMessagesString, photoString, genderString, timestampString, mUsersString, onLineOrOffline), FriendRequests.this);
                mRecyclerView.setAdapter(mAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            System.out.println("null");
            noResults.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.VISIBLE);
        }
        // Runs after every response, including empty ones and JSON parse errors, so the spinner
        // and the progress bar are always cleared.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        pb.setVisibility(View.INVISIBLE);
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
            // After starting AddNewContact, control reaches the return true after the block, so
            // this case is also reported as handled.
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
}
