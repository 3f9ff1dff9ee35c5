/*
 * Shows the logged-in user's friends and lets them be narrowed by role and by search text.
 * onCreate reads the stored user JSON and token and starts a POST request to the friends endpoint,
 * sending the stored user string along, with this activity as the result receiver. postResult
 * turns the JSON array reply into a full list and six role lists. The three checkable menu items
 * choose which list backs a new FriendsAdapter, and the search box filters the current adapter.
 * Tapping any friend opens SelectedFriend.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.lists.FriendsAdapter;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class AllMyFriends extends AppCompatActivity implements FriendsAdapter.SelectedFriend, AsyncTaskResult {

    RecyclerView recyclerView;
    FriendsAdapter friendsAdapter;
    User loggedIn;
    Toolbar toolbar;
    private Gson gson = new Gson();
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();
    /**
     * Set in postResult. allUsers has every friend; guestUsers, volunteerUsers and doctorUsers
     * hold one role each; guestVolUsers, guestDocUsers and volDocUsers hold two roles each, so
     * each flag combination has a ready list.
     */
    ArrayList<User> allUsers, doctorUsers, guestUsers, volunteerUsers, volDocUsers, guestDocUsers, guestVolUsers;

    /**
     * These flags outlive menu rebuilds because onPrepareOptionsMenu writes them back onto the
     * items. The user flag selects the GUEST role.
     */
    private boolean userIsChecked = false;
    private boolean volunteerIsChecked = false;
    private boolean doctorIsChecked = false;
    /**
     * Flags in the order user, volunteer, doctor, refreshed before each comparison.
     */
    Boolean[] checked;

    /**
     * The second request parameter is the stored user string exactly as read, which is the
     * fallback marker when no user is stored. loggedIn itself is parsed only when the marker is
     * absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_my_friends_activity);

        recyclerView = findViewById(R.id.recyclerViewFriends);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AllMyFriends.this);
        String userLoggedIn = preferences.getString("LoggedIn", "defaultStringIfNothingFound");
        String jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");

        if (!userLoggedIn.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(userLoggedIn, User.class);
            System.out.println("USER: " + loggedIn);
        }

        String[] params = new String[]{UtilVariables.URL + "/api/friends/all/", userLoggedIn};
        LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(this, jwt, false, "POST");
        task.taskResult = this;
        task.execute(params);
    }

    /**
     * Every friend opens the same screen whatever the role, with the User passed under the "data"
     * extra.
     */
    @Override
    public void selectedFriend(User person) {
        startActivity(new Intent(AllMyFriends.this, SelectedFriend.class).putExtra("data", person));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchViewItem = menu.findItem(R.id.search_view);
        SearchView searchView = (SearchView) searchViewItem.getActionView();

        // Lifts the width cap so the open search field fills the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {


                // Returning false keeps the SearchView's default submit behaviour, since text
                // changes already drive the filter.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Works on the current adapter, so the search runs within the active role filter.
                // Before the friends list has arrived there is nothing to filter.
                if (friendsAdapter != null) friendsAdapter.getFilter().filter(newText);
                return true;
            }
        });


        return true;
    }


    /**
     * Keeps the checkmarks in step with the flags each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.user).setChecked(userIsChecked);
        menu.findItem(R.id.volunteer).setChecked(volunteerIsChecked);
        menu.findItem(R.id.doctor).setChecked(doctorIsChecked);
        return true;
    }

    /**
     * User, Doctor, Volunteer, Doctor & User, Doctor & Volunteer, User & Volunteer, Doctor, User & Volunteer
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning early for the search item keeps the role flags and the adapter unchanged when
        // it is tapped.
        int id = item.getItemId();

        if (id == R.id.search_view) {
            return true;
        }

        if (id == R.id.user) {
            // Checkable items are flipped by hand here: the flag becomes the inverse of the item's
            // current state and is set back on it.
            userIsChecked = !item.isChecked();
            item.setChecked(userIsChecked);
        }

        if (id == R.id.volunteer) {
            volunteerIsChecked = !item.isChecked();
            item.setChecked(volunteerIsChecked);
        }

        if (id == R.id.doctor) {
            doctorIsChecked = !item.isChecked();
            item.setChecked(doctorIsChecked);
        }


        // The initializer boxes through Boolean.valueOf, giving the cached TRUE and FALSE
        // instances, so == compares values here. The eight branches are mutually exclusive and
        // cover every combination, so exactly one adapter is built per selection.
        checked = new Boolean[]{userIsChecked, volunteerIsChecked, doctorIsChecked};

        // Nothing checked and everything checked mean the same thing: no role narrowing.
        if (checked[0] == FALSE && checked[1] == FALSE && checked[2] == FALSE) {

            friendsAdapter = new FriendsAdapter(allUsers, this);
            recyclerView.setAdapter(friendsAdapter);
            friendsAdapter.notifyDataSetChanged();
        }

        if (checked[0] == TRUE && checked[1] == TRUE && checked[2] == TRUE) {

            friendsAdapter = new FriendsAdapter(allUsers, this);
            recyclerView.setAdapter(friendsAdapter);
            friendsAdapter.notifyDataSetChanged();
        }


        if (checked[0] == TRUE && checked[1] == FALSE && checked[2] == FALSE) {

            friendsAdapter = new FriendsAdapter(guestUsers, this);
            recyclerView.setAdapter(friendsAdapter);
            friendsAdapter.notifyDataSetChanged();
        }

        if (checked[0] == FALSE && checked[1] == TRUE && checked[2] == FALSE) {

            friendsAdapter = new FriendsAdapter(volunteerUsers, this);
            recyclerView.setAdapter(friendsAdapter);
            friendsAdapter.notifyDataSetChanged();
        }

        if (checked[0] == FALSE && checked[1] == FALSE && checked[2] == TRUE) {

            friendsAdapter = new FriendsAdapter(doctorUsers, this);
            recyclerView.setAdapter(friendsAdapter);
            friendsAdapter.notifyDataSetChanged();
        }

        if (checked[0] == TRUE && checked[1] == TRUE && checked[2] == FALSE) {

            friendsAdapter = new FriendsAdapter(guestVolUsers, this);
            recyclerView.setAdapter(friendsAdapter);
            friendsAdapter.notifyDataSetChanged();
        }

        // Example: user and doctor on with volunteer off is [TRUE, FALSE, TRUE], which shows
        // guestDocUsers.
        if (checked[0] == TRUE && checked[1] == FALSE && checked[2] == TRUE) {

            friendsAdapter = new FriendsAdapter(guestDocUsers, this);
            recyclerView.setAdapter(friendsAdapter);
            friendsAdapter.notifyDataSetChanged();
        }

        if (checked[0] == FALSE && checked[1] == TRUE && checked[2] == TRUE) {

            friendsAdapter = new FriendsAdapter(volDocUsers, this);
            recyclerView.setAdapter(friendsAdapter);
            friendsAdapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Ignores a null response. Each reply rebuilds all seven lists from scratch, so an earlier
     * result is replaced rather than extended.
     */
    @Override
    public void postResult(String response, String params) {

        if (response != null) {
            try {
                JSONObject jsonObject;
                JSONArray jsonArray = new JSONArray(response);
                System.out.println("JSON ARRAY===" + jsonArray);
                allUsers = new ArrayList<>();
                guestUsers = new ArrayList<>();
                volunteerUsers = new ArrayList<>();
                doctorUsers = new ArrayList<>();
                guestDocUsers = new ArrayList<>();
                guestVolUsers = new ArrayList<>();
                volDocUsers = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    User user = gson.fromJson(jsonObject.toString(), User.class);

                    //all people in a single list
                    allUsers.add(user);

                    //build separated lists for the filters
                    if (user.getRoles().equalsIgnoreCase("GUEST")) {
                        guestUsers.add(user);
                    }
                    if (user.getRoles().equalsIgnoreCase("VOLUNTEER")) {
                        volunteerUsers.add(user);
                    }
                    if (user.getRoles().equalsIgnoreCase("DOCTOR")) {
                        doctorUsers.add(user);
                    }
                    // Each friend is added to its own role list and to both pair lists containing
                    // that role, so a GUEST goes into guestUsers, guestVolUsers and guestDocUsers
                    // besides allUsers. A role outside the three only shows when no flag or all
                    // flags are set.
                    if (user.getRoles().equalsIgnoreCase("GUEST") || user.getRoles().equalsIgnoreCase("VOLUNTEER")) {
                        guestVolUsers.add(user);
                    }
                    if (user.getRoles().equalsIgnoreCase("GUEST") || user.getRoles().equalsIgnoreCase("DOCTOR")) {
                        guestDocUsers.add(user);
                    }
                    if (user.getRoles().equalsIgnoreCase("VOLUNTEER") || user.getRoles().equalsIgnoreCase("DOCTOR")) {
                        volDocUsers.add(user);
                    }
                }
                checked = new Boolean[]{userIsChecked, volunteerIsChecked, doctorIsChecked};
                // Always shows the full list after loading, even if flags are set; the role lists
                // are used from the next menu selection on.
                friendsAdapter = new FriendsAdapter(allUsers, this);
                recyclerView.setAdapter(friendsAdapter);
                friendsAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                // A parse failure is just logged. The lists may hold the elements read before it,
                // and the old adapter stays in place.
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Connectivity broadcasts are listened for only between onResume and onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionReceiver, filter);

    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Catching IllegalArgumentException covers pausing while the receiver is not
            // registered, which would otherwise throw out of onPause.
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


}
