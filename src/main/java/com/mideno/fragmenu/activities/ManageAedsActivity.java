/*
 * Lists the AEDs that belong to the logged-in user and opens an edit screen for the one tapped.
 * onCreate reads the stored token and user from default shared preferences and warns when no
 * location provider is on. It then calls getUserAeds, which sends an authenticated GET. The reply
 * comes back through postResult, which fills aeds and the parallel dataModels list and binds the
 * adapter. The item click listener depends on that result having arrived, and a connectivity
 * receiver is registered only between onResume and onPause.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.entity.DataModel;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.lists.CustomAdapter;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAedsActivity extends AppCompatActivity implements AsyncTaskResult {

    /**
     * Display rows built from aeds in postResult; a row's list position indexes this list, and its
     * aed id links it back to the full AED record.
     */
    private ArrayList<DataModel> dataModels;
    private ListView listView;
    private CustomAdapter adapter;
    private Gson gson = new Gson();
    private User loggedIn;
    private String jwt;
    /**
     * Full records parsed from the server reply; null until the first postResult succeeds.
     */
    private List<AED> aeds;
    private ImageView myimg;
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_aeds);

        listView = findViewById(R.id.list);
        myimg = findViewById(R.id.imageView);
        // The fallback string acts as a "nothing stored" marker; it is kept as the token unchanged
        // if no jwt was saved.
        jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("jwt", "defaultStringIfNothingFound");

        String userJson = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        // loggedIn stays null when no user is stored, and getUserAeds and postResult both read its
        // user id, so this screen expects a user saved beforehand.
        if (!userJson.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(userJson, User.class);
            System.out.println("USER: " + loggedIn);
        }

        // While no adapter is set, or the result is empty, the list shows this image instead.
        listView.setEmptyView(myimg);

        //check if gps is enabled
        checkGpsEnabled();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Start loader
        getUserAeds();

        dataModels= new ArrayList<>();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The position maps into dataModels because the adapter was built from that list;
                // the AED is then found by id to reach fields the row does not hold.
                DataModel dataModel = dataModels.get(position);

                for(AED aed: aeds) {

                    if(aed.getAed_id()==dataModel.getAed_id()) {

                        Intent updateOrDelete = new Intent(ManageAedsActivity.this, UpdateOrDeleteActivity.class);
                        // The id and isActive are turned into strings with "" + so they travel as
                        // string extras; the other fields go in with their own types.
                        updateOrDelete.putExtra("AED_id", "" + aed.getAed_id());
                        updateOrDelete.putExtra("name", aed.getName());
                        updateOrDelete.putExtra("description", aed.getDescription());
                        updateOrDelete.putExtra("lat", aed.getLat());
                        updateOrDelete.putExtra("lon", aed.getLon());
                        updateOrDelete.putExtra("photo", aed.getPhoto());
                        updateOrDelete.putExtra("available", aed.getAvailable());
                        updateOrDelete.putExtra("isActive", "" + aed.getIsActive());
                        updateOrDelete.putExtra("building", aed.getBuilding());
                        updateOrDelete.putExtra("floor", aed.getFloor());
                        updateOrDelete.putExtra("brand", aed.getBrand());
                        updateOrDelete.putExtra("type", aed.getType());
                        updateOrDelete.putExtra("city", aed.getCity());
                        System.out.println("Aed ID " + aed.getAed_id());
                        ManageAedsActivity.this.startActivity(updateOrDelete);
                    }
                }
            }
        });
    }

    public void getUserAeds(){
        LifetimeApiAsyncTask apiAsyncTaskAdmin;
        // postResult rebuilds this same URL to recognise the reply, so the two must stay
        // identical; for example user id 7 gives URL + "/api/aeds/users/7".
        String apiAdminFetchUserAeds = UtilVariables.URL + "/api/aeds/users/" + loggedIn.getUserId();
        apiAsyncTaskAdmin = new LifetimeApiAsyncTask(ManageAedsActivity.this, jwt, true , "GET");
        apiAsyncTaskAdmin.taskResult = ManageAedsActivity.this;
        // Runs asynchronously; the result is delivered to postResult through taskResult, not
        // returned here.
        apiAsyncTaskAdmin.execute(apiAdminFetchUserAeds);
    }

    //this function check if the GPS is on
    public void checkGpsEnabled(){
        LocationManager lm = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider is queried in its own try, so an exception from one leaves just that flag
        // false and the other provider is still checked.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}


        // The dialog appears only when both providers are off, and either button opens the system
        // location settings screen.
        if(!gps_enabled && !network_enabled) {

            new android.app.AlertDialog.Builder(ManageAedsActivity.this)
                    .setMessage("Για την λειτουργία της εφαρμογής απαιτείται η τοποθεσία σας !\n"
                            + "Ενεργοποιήστε την λειτουργία GPS.")
                    .setPositiveButton("Ρυθμίσεις",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    ManageAedsActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton("Ρυθμίσεις",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    ManageAedsActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registered in onResume and unregistered in onPause.
        this.registerReceiver(connectionReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // that case is printed and otherwise ignored.
        try {
            unregisterReceiver(connectionReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postResult(String result, String apiEndpoint) {

        // Replies for any other endpoint, and a null result, are ignored.
        if(apiEndpoint.equals(UtilVariables.URL + "/api/aeds/users/" + loggedIn.getUserId()) && result!=null) {
            try {

                // The reply must be a JSON array of AED objects; a parse failure falls to the
                // catch before dataModels or the adapter are touched, so the displayed list stays
                // as it was.
                JSONArray entry = new JSONArray(result);
                System.out.println(entry.toString());
                aeds = new ArrayList<>();
                for (int i = 0; i < entry.length(); i++) {

                    JSONObject aedJson = (JSONObject) entry.get(i);
                    System.out.println("Aed json0:" + aedJson);
                    // Each element is turned back into a string and mapped by Gson onto AED.
                    AED oneAed = gson.fromJson(aedJson.toString(), AED.class);
                    System.out.println("Aed json:" + oneAed);
                    aeds.add(oneAed);
                }

                for (AED a : aeds) {

                    // dataModels is not cleared here, so a second successful reply appends its
                    // rows after the earlier ones.
                    dataModels.add(new DataModel(a.getName(), a.getDescription(), a.getCity(), a.getPhoto(), a.getAed_id()));
                }

                // A fresh adapter is built over the whole dataModels list on each reply; an empty
                // array leaves the empty-view image showing.
                adapter = new CustomAdapter(dataModels, this);

                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
