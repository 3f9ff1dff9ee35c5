/*
 * Shows every chat user the server returns for the logged-in account and lets the list be narrowed
 * by role and by search text. onCreate reads the stored user and token, then starts a GET request
 * with this activity set as the task's result receiver. postResult parses the JSON array reply
 * into one full list plus six role lists. The three menu flags pick which of those lists backs a
 * freshly built UsersAdapter, and the search box filters whatever adapter is current. Tapping a
 * user opens a screen chosen by that user's role.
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
import com.mideno.fragmenu.lists.UsersAdapter;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class AddNewContact extends AppCompatActivity implements UsersAdapter.SelectedUser, AsyncTaskResult {

    private RecyclerView recyclerView;
    private UsersAdapter usersAdapter;
    private User loggedIn;
    private Toolbar toolbar;
    /**
     * Filled only in postResult. allUsers holds every parsed user, the three single-role lists
     * hold GUEST, VOLUNTEER and DOCTOR users, and the three pair lists hold the union of two
     * roles, so any combination of menu flags maps to a prebuilt list.
     */
    private ArrayList<User> allUsers, doctorUsers, guestUsers, volunteerUsers, volDocUsers, guestDocUsers, guestVolUsers;
    private Gson gson = new Gson();
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();

    /**
     * Menu check states are kept here because onPrepareOptionsMenu copies them back onto the items
     * whenever the menu is prepared; userIsChecked stands for the GUEST role.
     */
    private boolean userIsChecked = false;
    private boolean volunteerIsChecked = false;
    private boolean doctorIsChecked = false;
    /**
     * Snapshot of the three flags in the order user, volunteer, doctor, rebuilt before each use.
     */
    private Boolean[] checked;


    /**
     * Both preference reads fall back to the same marker string. The user JSON is parsed only when
     * something other than that marker is stored, and the request URL carries that user's id as
     * the userId query parameter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_contact);

        recyclerView = findViewById(R.id.recyclerView);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AddNewContact.this);
        String loggedInPref = preferences.getString("LoggedIn", "defaultStringIfNothingFound");
        String jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");

        if (!loggedInPref.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(loggedInPref, User.class);
            System.out.println("USER: " + loggedIn);
        }

        String[] params = new String[]{UtilVariables.URL + "/api/chat/users?userId=" + loggedIn.getUserId()};
        LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(this, jwt, true, "GET");
        task.taskResult = this;
        task.execute(params);

    }


    /**
     * Picks the detail screen by role, compared case-insensitively: VOLUNTEER users go to
     * SelectedVolunteer and every other role goes to SelectedUser, with the User passed under the
     * "data" extra.
     */
    @Override
    public void selectedUser(User person) {
        if (person.getRoles().equalsIgnoreCase("VOLUNTEER")) {
            startActivity(new Intent(AddNewContact.this, SelectedVolunteer.class).putExtra("data", person));
        } else {
            startActivity(new Intent(AddNewContact.this, SelectedUser.class).putExtra("data", person));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchViewItem = menu.findItem(R.id.search_view);
        SearchView searchView = (SearchView) searchViewItem.getActionView();
        // Removes the default width cap so the expanded search field can use the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters whichever adapter is current, so search narrows the role-filtered list,
                // not always the full one. Before the users have arrived there is nothing to filter.
                if (usersAdapter != null) usersAdapter.getFilter().filter(newText);
                return true;
            }
        });


        return true;
    }


    /**
     * Re-applies the stored flags so the checkmarks match the current filter each time the menu is
     * prepared.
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

        // The search item is handled by its SearchView, so it returns before any flag or adapter
        // is touched.
        int id = item.getItemId();

        if (id == R.id.search_view) {
            return true;
        }

        if (id == R.id.user) {
            // The toggle is done by hand: the new state is the opposite of what the item showed,
            // and it is stored in the field and written back to the item.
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


        // Boxing in the array initializer goes through Boolean.valueOf, which yields the shared
        // TRUE and FALSE objects, so the == comparisons below test the values. The eight checks
        // cover each combination of three flags exactly once, so exactly one branch replaces the
        // adapter.
        checked = new Boolean[]{userIsChecked, volunteerIsChecked, doctorIsChecked};

        // No flag and all three flags both mean no narrowing, so both cases show allUsers.
        if (checked[0] == FALSE && checked[1] == FALSE && checked[2] == FALSE) {
            usersAdapter = new UsersAdapter(allUsers, this);
            recyclerView.setAdapter(usersAdapter);
            usersAdapter.notifyDataSetChanged();
        }

        if (checked[0] == TRUE && checked[1] == TRUE && checked[2] == TRUE) {
            usersAdapter = new UsersAdapter(allUsers, this);
            recyclerView.setAdapter(usersAdapter);
            usersAdapter.notifyDataSetChanged();
        }


        if (checked[0] == TRUE && checked[1] == FALSE && checked[2] == FALSE) {
            usersAdapter = new UsersAdapter(guestUsers, this);
            recyclerView.setAdapter(usersAdapter);
            usersAdapter.notifyDataSetChanged();
        }

        if (checked[0] == FALSE && checked[1] == TRUE && checked[2] == FALSE) {
            usersAdapter = new UsersAdapter(volunteerUsers, this);
            recyclerView.setAdapter(usersAdapter);
            usersAdapter.notifyDataSetChanged();
        }

        if (checked[0] == FALSE && checked[1] == FALSE && checked[2] == TRUE) {
            usersAdapter = new UsersAdapter(doctorUsers, this);
            recyclerView.setAdapter(usersAdapter);
            usersAdapter.notifyDataSetChanged();
        }

        // Example: user and volunteer checked with doctor unchecked gives [TRUE, TRUE, FALSE],
        // which shows guestVolUsers, the GUEST and VOLUNTEER users together.
        if (checked[0] == TRUE && checked[1] == TRUE && checked[2] == FALSE) {
            usersAdapter = new UsersAdapter(guestVolUsers, this);
            recyclerView.setAdapter(usersAdapter);
            usersAdapter.notifyDataSetChanged();
        }

        if (checked[0] == TRUE && checked[1] == FALSE && checked[2] == TRUE) {
            usersAdapter = new UsersAdapter(guestDocUsers, this);
            recyclerView.setAdapter(usersAdapter);
            usersAdapter.notifyDataSetChanged();
        }

        if (checked[0] == FALSE && checked[1] == TRUE && checked[2] == TRUE) {
            usersAdapter = new UsersAdapter(volDocUsers, this);
            recyclerView.setAdapter(usersAdapter);
            usersAdapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A null response leaves the screen as it is. Otherwise all seven lists are recreated, so a
     * second response replaces them rather than adding to them.
     */
    @Override
    public void postResult(String response, String params) {
        if (response != null) {
            try {
                JSONObject jsonObject;
                JSONArray jsonArray = new JSONArray(response);
                allUsers = new ArrayList<>();
                guestUsers = new ArrayList<>();
                volunteerUsers = new ArrayList<>();
                doctorUsers = new ArrayList<>();
                guestDocUsers = new ArrayList<>();
                guestVolUsers = new ArrayList<>();
                volDocUsers = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    // Each array element is turned back into a JSON string and mapped to a User by
                    // Gson.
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
                    // A user lands in its single-role list and in the two pair lists that include
                    // its role. For example, a DOCTOR goes into allUsers, doctorUsers,
                    // guestDocUsers and volDocUsers. A role matching none of the three appears
                    // only in allUsers, so it is visible with zero or all flags set but hidden by
                    // any other combination.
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

                // The new adapter always starts from allUsers, whatever flags are currently set;
                // the role lists only take effect on the next menu selection.
                usersAdapter = new UsersAdapter(allUsers, this);
                recyclerView.setAdapter(usersAdapter);
                usersAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                // A malformed response is only logged. Lists filled before the failing element
                // stay in the fields, and the adapter is not replaced.
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Listens for the connectivity-change broadcast only while the activity is in the
        // foreground, paired with the unregister in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionReceiver, filter);

    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; it is caught and logged so that case does not end the pause with an
            // exception.
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
