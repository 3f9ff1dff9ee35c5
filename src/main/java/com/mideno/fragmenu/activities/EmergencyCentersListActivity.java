/*
 * Shows a swipe-refreshable list of emergency centers fetched from the backend. onCreate reads the
 * stored user and token from default shared preferences. When a user is stored, it starts a GET of
 * /api/emergencyCenters through LifetimeApiAsyncTask, and the swipe listener repeats the same
 * request. Each response arrives in postResult, which drops centers whose status is "0", copies
 * the rest into parallel lists, rebuilds them into EmergencyCenter objects in setData and installs
 * a fresh adapter. The data field feeds both that adapter and onItemClicked, so a tapped row
 * position indexes straight into it.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.EmergencyCenter;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the row click listener handed to the adapter and as the callback target of every
 * request it starts.
 */
public class EmergencyCentersListActivity extends AppCompatActivity  implements EmergencyCenterListAdapter.ViewHolder.ClickListener, AsyncTaskResult {
    private RecyclerView mRecyclerView;
    private EmergencyCenterListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Gson gson = new Gson();
    /**
     * Holds the centers currently shown, in adapter order. It is null until the first non-empty
     * response has been parsed, and each successful parse replaces it as a whole.
     */
    private ArrayList<EmergencyCenter> data;
    private ProgressBar pb;
    private TextView tvEmpty;
    private ImageView noResults;
    private User loggedIn;
    /**
     * Registered in onResume and unregistered in onPause, so it listens only while the activity is
     * in the foreground.
     */
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_centers_list);
        mSwipeRefreshLayout = findViewById(R.id.swipe_chat_layout);
        mRecyclerView = findViewById(R.id.recyclerView);
        pb = findViewById(R.id.pBar);
        noResults = findViewById(R.id.no_results_list);
        tvEmpty = findViewById(R.id.tv_empty);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The progress bar stays visible until postResult hides it. If no user is stored, no
        // request runs here and nothing hides it until a swipe refresh returns.
        pb.setVisibility(View.VISIBLE);
        // Both values fall back to the same sentinel string, but only the user value is checked
        // against it. A missing token is therefore still sent as that sentinel.
        final String user = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        final String jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        if (!user.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(user, User.class);
            System.out.println("USER: " + loggedIn);

            String[] thisUrl = {UtilVariables.URL + "/api/emergencyCenters"};
            LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(this,
                    jwt,
                    false,
                    "GET");
            // Setting taskResult before execute routes the response back to postResult, which
            // matches it by the exact URL string built here.
            asyncTask.taskResult = this;
            asyncTask.execute(thisUrl);

        }

        // The refresh listener is attached whether or not a user was found, and it reuses the jwt
        // captured above.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        System.out.println("swipe");
                        String[] thisUrl = {UtilVariables.URL + "/api/emergencyCenters"};
                        LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(EmergencyCentersListActivity.this,
                                jwt,
                                false,
                                "GET");
                        asyncTask.taskResult = EmergencyCentersListActivity.this;
                        asyncTask.execute(thisUrl);
                    }
                }
        );
    }

    /**
     * Zips the parallel lists into EmergencyCenter objects by index, stores the result in data and
     * returns the same list. The loop length comes from addresses alone, so every other list must
     * hold at least that many entries. Example: three fetched centers with statuses "1", "0" and
     * "1" reach here as two-entry lists, giving data entries 0 and 1.
     */
    public List<EmergencyCenter> setData(ArrayList<String> addresses, ArrayList<String> cities, ArrayList<String> countries, ArrayList<String> descriptions, ArrayList<String> emails, ArrayList<Double> lats, ArrayList<Double> lons, ArrayList<String> organisationNames, ArrayList<Integer> ids, ArrayList<String> phones, ArrayList<String> statuses, ArrayList<User> owners, ArrayList<String> websites, ArrayList<String> photos){
        data = new ArrayList<>();
        for (int z = 0; z < addresses.size(); z++) {
            EmergencyCenter emergencyCenter = new EmergencyCenter();
            emergencyCenter.setAddress(addresses.get(z));
            emergencyCenter.setCity(cities.get(z));
            emergencyCenter.setCountry(countries.get(z));
            emergencyCenter.setDescription(descriptions.get(z));
            emergencyCenter.setEmail(emails.get(z));
            emergencyCenter.setLat(lats.get(z));
            emergencyCenter.setLon(lons.get(z));
            emergencyCenter.setOrganisationName(organisationNames.get(z));
            emergencyCenter.setEmergencyCenterId(ids.get(z));
            emergencyCenter.setPhone(phones.get(z));
            emergencyCenter.setStatus(statuses.get(z));
            emergencyCenter.setUserOwner(owners.get(z));
            emergencyCenter.setWebsite(websites.get(z));
            emergencyCenter.setPhoto(photos.get(z));
            data.add(emergencyCenter);
        }
       return data;

    }

    @Override
    public void onItemClicked(int position) {
        // The adapter was built from the same list object that data points to, so its positions
        // line up with these indices.
        EmergencyCenter emergencyCenter = data.get(position);
        System.out.println("CENTER CLICKED" + emergencyCenter.toString());
        Intent intent = new Intent(EmergencyCentersListActivity.this, SelectedEmergencyCenterActivity.class);
        // putExtra accepts the EmergencyCenter object here only because it is Serializable or
        // Parcelable.
        intent.putExtra("emergencyCenter", emergencyCenter);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // Returning false reports the long click as unhandled.
        return false;
    }

    @Override
    public void postResult(String result, String url) {
        // Responses are matched by exact URL, ignoring case, and any other URL is ignored.
        if (url.equalsIgnoreCase(UtilVariables.URL + "/api/emergencyCenters")) {
            // A null result or a literal empty JSON array skips parsing and shows the empty state
            // instead, leaving the current list in place.
            if (result != null && !result.equalsIgnoreCase("[]")) {
                noResults.setVisibility(View.INVISIBLE);
                tvEmpty.setVisibility(View.INVISIBLE);
                ArrayList<String> organisationNames = new ArrayList<>();
                ArrayList<String> photos = new ArrayList<>();
                ArrayList<String> addresses = new ArrayList<>();
                ArrayList<String> cities = new ArrayList<>();
                ArrayList<String> countries = new ArrayList<>();
                ArrayList<String> descriptions = new ArrayList<>();
                ArrayList<String> emails = new ArrayList<>();
                ArrayList<Integer> ids = new ArrayList<>();
                ArrayList<Double> lats = new ArrayList<>();
                ArrayList<Double> lons = new ArrayList<>();
                ArrayList<String> phones = new ArrayList<>();
                ArrayList<String> statuses = new ArrayList<>();
                ArrayList<User> owners = new ArrayList<>();
                ArrayList<String> websites = new ArrayList<>();
                try {
                    JSONArray emergencyCentersJson = new JSONArray(result);
                    for (int i = 0; i < emergencyCentersJson.length(); i++) {
                        JSONObject jsonObjectEmergencyCenter = (JSONObject) emergencyCentersJson.get(i);
                        // Each element is turned back into a string and parsed by Gson to fill an
                        // EmergencyCenter from its JSON fields.
                        EmergencyCenter emergencyCenter = gson.fromJson(jsonObjectEmergencyCenter.toString(), EmergencyCenter.class);
                        // centers with status "0" are not listed
                        if (!emergencyCenter.getStatus().equalsIgnoreCase("0")) {
                            organisationNames.add(emergencyCenter.getOrganisationName());
                            photos.add(emergencyCenter.getPhoto());
                            addresses.add(emergencyCenter.getAddress());
                            cities.add(emergencyCenter.getCity());
                            countries.add(emergencyCenter.getCountry());
                            descriptions.add(emergencyCenter.getDescription());
                            emails.add(emergencyCenter.getEmail());
                            ids.add(emergencyCenter.getEmergencyCenterId());
                            lats.add(emergencyCenter.getLat());
                            lons.add(emergencyCenter.getLon());
                            phones.add(emergencyCenter.getPhone());
                            statuses.add(emergencyCenter.getStatus());
                            owners.add(emergencyCenter.getUserOwner());
                            websites.add(emergencyCenter.getWebsite());
                        }
                    }

                    // A new adapter is built for every response, wrapping the list that setData
                    // also stores in data.
                    this.mAdapter = new EmergencyCenterListAdapter(getApplicationContext(),
                            setData(addresses, cities, countries, descriptions, emails, lats, lons, organisationNames, ids, phones, statuses, owners, websites, photos), this);

                    mRecyclerView.setAdapter(this.mAdapter);

                    // Stops the spinner only when this response came from a swipe refresh.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pb.setVisibility(View.INVISIBLE);
                noResults.setVisibility(View.INVISIBLE);
                tvEmpty.setVisibility(View.INVISIBLE);
            } else {
                // For a "[]" result the swipe spinner is stopped; for a null result it is left as
                // it is.
                if (result != null && mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                pb.setVisibility(View.INVISIBLE);
                noResults.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged.
            unregisterReceiver(connectionReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
