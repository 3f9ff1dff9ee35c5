/*
 * Fetches the signed-in user's friends from the server, splits them by role, and shows them in a
 * searchable list that a three-checkbox menu can narrow to any mix of guests, volunteers and
 * doctors. onCreateView reads the saved user JSON and token from default shared preferences and
 * starts a background POST, and so does each swipe-to-refresh. postResult parses the reply once
 * into seven lists, one per filter combination. onOptionsItemSelected then only swaps which list
 * backs a new adapter, while the search box filters whichever adapter is current.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.lists.UsersAdapter;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class AllMyFriendsFragment extends Fragment implements UsersAdapter.SelectedUser, AsyncTaskResult {
    // Creating RecyclerView.
    RecyclerView recyclerView;
    // RecyclerView adapter.
    UsersAdapter usersAdapter;
    // Datasets for the RecyclerView, one per role filter combination.
    ArrayList<User> allUsers,volunteerUsers, guestUsers,doctorUsers, guestVolUsers, volDocUsers,guestDocUsers;
    private ProgressBar pb;
    private ImageView noResults;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Gson gson = new Gson();
    User loggedIn;
    private TextView tvEmpty;
    /**
     * Menu filter state kept here because the menu is cleared and inflated again, so the items'
     * own checked state does not last.
     */
    private boolean userIsChecked = false, volunteerIsChecked = false, doctorIsChecked = false;
    Boolean checked[];


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.all_my_friends_activity_notitle, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        pb = view.findViewById(R.id.pBar);
        noResults = view.findViewById(R.id.no_results_list);
        tvEmpty = view.findViewById(R.id.tv_empty);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_chat_layout);

        pb.setVisibility(View.VISIBLE);

        // Enable the options menu
        this.setHasOptionsMenu(true);

        // Set RecyclerView type as Linear Layout.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Add divider between each RecyclerView item.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // A missing key yields the sentinel string, which is checked below before any parsing.
        String json = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("LoggedIn", "defaultStringIfNothingFound");
        String jwt = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("jwt", "defaultStringIfNothingFound");

        // loggedIn is only set when a user was saved; the request below is sent either way, with
        // the same string as its body.
        if(! json.equalsIgnoreCase("defaultStringIfNothingFound")){
            loggedIn = gson.fromJson(json, User.class);
            System.out.println("USER: "+loggedIn);
        }

        // Execute POST request to fetch data on background execution.
        LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(this,jwt,false,"POST");
        // The fragment receives the reply through postResult, which hides the progress bar made
        // visible above.
        task.taskResult = this;
        task.execute((UtilVariables.URL + "/api/friends/all/"), json);

        // The listener reuses the jwt and json read above, so a refresh sends the same body and
        // token as the first load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Execute POST request to fetch data on background execution.
                LifetimeApiAsyncTask refreshTask = new LifetimeApiAsyncTask(AllMyFriendsFragment.this,jwt,false,"POST");
                refreshTask.taskResult = AllMyFriendsFragment.this;
                refreshTask.execute((UtilVariables.URL + "/api/friends/all/"), json);
            }
        });

        return view;
    }

    @Override
    public void selectedUser( User user){
        Intent main = new Intent(getContext(), SelectedUser.class);
        main.putExtra("data", user);
        startActivity(main);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clearing first keeps menu items from the host activity or an earlier inflation from
        // appearing twice.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search_view);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView, since filtering
                // already happens on each keystroke.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter only exists once friends have been loaded
                if (usersAdapter != null) {
                    usersAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        MenuItem user = menu.findItem(R.id.user);
        if(user!=null) {
            user.setChecked(userIsChecked);
        }

        MenuItem volunteer = menu.findItem(R.id.volunteer);
        if(volunteer!=null){
            volunteer.setChecked(volunteerIsChecked);
        }

        MenuItem doctor = menu.findItem(R.id.doctor);
        if(doctor!=null){
            doctor.setChecked(doctorIsChecked);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item only expands its action view, so it skips the filter handling below.
        if (id == R.id.search_view) {
            return true;
        }

        if (id == R.id.user) {
            // Each role item flips its own flag, e.g. tapping an unchecked "volunteer" sets
            // volunteerIsChecked to true and leaves the others as they were.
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

        // Autoboxing turns each boolean into the shared Boolean.TRUE or Boolean.FALSE instance,
        // which is why the == comparisons below match.
        checked = new Boolean[]{userIsChecked,   volunteerIsChecked, doctorIsChecked};

        // The eight cases below cover every true/false mix of the three flags, so exactly one of
        // them replaces the adapter; none checked and all checked both show everyone.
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

        // With only the user flag set, the list shows users whose role is GUEST.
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



        // The adapter is replaced by any selected item other than search, even one that is not a
        // role item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void postResult(String output, String api) {
        // A null reply or an empty JSON array shows the empty-state views instead of replacing the
        // lists.
        if ((output != null) && (! output.equalsIgnoreCase("[]"))) {
            try {
                JSONArray jsonArray = new JSONArray(output);
                System.out.println("JSON ARRAY===" + jsonArray);
                tvEmpty.setVisibility(View.INVISIBLE);
                noResults.setVisibility(View.INVISIBLE);

                allUsers = new ArrayList<>();
                guestUsers = new ArrayList<>();
                volunteerUsers = new ArrayList<>();
                doctorUsers = new ArrayList<>();
                guestDocUsers = new ArrayList<>();
                guestVolUsers = new ArrayList<>();
                volDocUsers = new ArrayList<>();
                // Parse each JSON object of the response into a User and sort it by role.
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Creating JSON Object.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each element is re-serialized to a string so Gson can map it onto User.
                    User user = gson.fromJson(jsonObject.toString(), User.class);

                    allUsers.add(user);

                    // Roles are compared case-insensitively, so "Volunteer" lands in
                    // volunteerUsers, guestVolUsers and volDocUsers; any other role string appears
                    // only in allUsers.
                    if ((user.getRoles().equalsIgnoreCase("GUEST"))) {
                        guestUsers.add(user);
                    }

                    if ((user.getRoles().equalsIgnoreCase("VOLUNTEER"))) {
                        volunteerUsers.add(user);
                    }

                    if ((user.getRoles().equalsIgnoreCase("DOCTOR"))) {
                        doctorUsers.add(user);
                    }

                    if ((user.getRoles().equalsIgnoreCase("GUEST")) || (user.getRoles().equalsIgnoreCase("VOLUNTEER"))) {
                        guestVolUsers.add(user);
                    }

                    if ((user.getRoles().equalsIgnoreCase("GUEST")) || (user.getRoles().equalsIgnoreCase("DOCTOR"))) {
                        guestDocUsers.add(user);
                    }

                    if ((user.getRoles().equalsIgnoreCase("VOLUNTEER")) || (user.getRoles().equalsIgnoreCase("DOCTOR"))) {
                        volDocUsers.add(user);
                    }

                }

                checked = new Boolean[]{userIsChecked, volunteerIsChecked, doctorIsChecked};

                // A fresh reply always shows the full list, whatever the menu flags hold, until a
                // menu item is picked again.
                usersAdapter = new UsersAdapter(allUsers, this);
                recyclerView.setAdapter(usersAdapter);
                usersAdapter.notifyDataSetChanged();

                if (mSwipeRefreshLayout.isRefreshing()){
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            } catch (JSONException e) {
                // On a parse error the lists keep whatever was built so far and any refresh
                // spinner is left running, but the progress bar below is still hidden.
                e.printStackTrace();
            }
        }else {
            tvEmpty.setVisibility(View.VISIBLE);
            noResults.setVisibility(View.VISIBLE);
            if (mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
            // Runs on every path, so the progress bar shown at creation goes away once any reply
            // arrives.
            pb.setVisibility(View.INVISIBLE);
    }
}
