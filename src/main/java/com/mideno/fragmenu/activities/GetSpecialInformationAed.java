/*
 * Shows the details of one AED passed in the launching intent and lets the user verify an inactive
 * one on site. onCreate fills the views from the AED and loads its photo with Picasso. It shows
 * the verify panel only when the AED is inactive. The verify button compares the user position
 * from the intent with the AED's coordinates; when they are under 10 meters apart it marks the AED
 * active and POSTs it to /api/aeds/add, and postResult then hides the panel. A separate button
 * opens ReportAedActivity with the same AED.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.squareup.picasso.Picasso;

public class GetSpecialInformationAed extends AppCompatActivity implements AsyncTaskResult {
    /**
     * Holds the verify panel. It is assigned in onCreate and later hidden by postResult once a
     * response arrives.
     */
    private RelativeLayout rel;
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_special_information_aed);
        // Relaxes the StrictMode policy of the calling main thread to permit all operations.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Later lines read this object directly, so the activity expects the "aed" extra to be
        // present.
        final AED aed = (AED) getIntent().getSerializableExtra("aed");
        System.out.println("special aed " + aed);
        ImageButton report = findViewById(R.id.reportAed);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent reportAed = new Intent(GetSpecialInformationAed.this, ReportAedActivity.class);
                // The report screen receives the same AED under a different key, "aedData".
                reportAed.putExtra("aedData", aed);
                startActivity(reportAed);
            }
        });
        ImageView active = findViewById(R.id.activeIcon);
        ImageView image = findViewById(R.id.aedImage);
        // A stored photo is a path appended to the server base URL, and the bundled defibrillator
        // drawable is shown if loading fails. Without a photo, the server's default avatar is
        // loaded instead.
        if (aed.getPhoto() != null){
            String photo = UtilVariables.URL + aed.getPhoto();
            Picasso.with(getApplicationContext()).load(photo).error(R.drawable.defibrillator).into(image);
        }
        else{
            Picasso.with(getApplicationContext()).load(UtilVariables.URL + "/img/avatar_default.png").into(image);
        }

        // isActive is an int flag: 1 shows the verified icon, and any other value shows the
        // unverified one.
        if(aed.getIsActive() == 1) {
            active.setBackgroundResource(R.drawable.ic_verified);
        } else {
            active.setBackgroundResource(R.drawable.ic_unverified);
        }
        TextView textViewTitle = findViewById(R.id.aedTitle);
        TextView textViewAvailable = findViewById(R.id.aedAvailable);
        TextView textViewDescription = findViewById(R.id.aedDescription);
        TextView textViewCity = findViewById(R.id.aedCity);
        TextView textViewAddress = findViewById(R.id.aedAddress);
        TextView textViewPhone = findViewById(R.id.aedPhone);
        TextView textViewCountry = findViewById(R.id.aedCountry);
        TextView textViewType = findViewById(R.id.aedType);
        textViewTitle.setText(aed.getName());
        textViewAvailable.setText(aed.getAvailable());
        textViewDescription.setText(aed.getDescription());
        textViewCity.setText(aed.getCity());
        textViewAddress.setText(aed.getAddress());
        textViewPhone.setText(aed.getPhone());
        textViewCountry.setText(aed.getCountry());
        textViewType.setText(aed.getType());
        rel = findViewById(R.id.relVerify);
        if (aed.getIsActive() == 1){
            rel.setVisibility(View.GONE);
        }
        else{
            rel.setVisibility(View.VISIBLE);
        }
        ImageButton verify = findViewById(R.id.verifyAedBtn);
        double userLatitude, userLongitude;
        // The user's position arrives as intent extras. When they are absent, both default to 0.0,
        // so the distance is measured from latitude 0, longitude 0.
        userLatitude = getIntent().getDoubleExtra ("lat", 0.00);
        userLongitude = getIntent().getDoubleExtra ("lon", 0.00);
        final double lat = userLatitude;
        final double lon = userLongitude;
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location yourLocation = new Location("");
                yourLocation.setLatitude(lat);
                yourLocation.setLongitude(lon);
                ProgressDialog progressDialog = new ProgressDialog(GetSpecialInformationAed.this.getApplicationContext());
                progressDialog.setMessage("Calculating process");
                Location createdLocation = new Location("");
                createdLocation.setLatitude(aed.getLat());
                createdLocation.setLongitude(aed.getLon());
                // distanceTo returns the distance in meters.
                float distance = yourLocation.distanceTo(createdLocation);
                // the user must be within 10 meters of the AED to verify it
                if (distance < 10){
                    // An AED that is already active is not sent again, even when the user is
                    // close.
                    if (aed.getIsActive() == 0) {
                        // Setting the flag before serializing makes the POST body carry isActive
                        // 1. The local object keeps that value even if the request fails.
                        aed.setIsActive(1);
                        // The second array element is the JSON body, so the task receives the URL
                        // and the body together through execute.
                        String[] thisUrl = {UtilVariables.URL + "/api/aeds/add", new Gson().toJson(aed)};
                        try {
                            final String jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
                            LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(GetSpecialInformationAed.this,
                                    jwt,
                                    true,
                                    "POST");
                            // The response is delivered to this activity's postResult.
                            asyncTask.taskResult = GetSpecialInformationAed.this;
                            asyncTask.execute(thisUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else{
                    // Shown when the user is 10 meters or more from the AED.
                    Toast.makeText(getApplicationContext(), getString(R.string.not_near_aed), Toast.LENGTH_LONG).show();
                }

            }
        });
    }
    @Override
    public void onResume() {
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

    @Override
    public void postResult(String response, String url) {
        // Any non-null response hides the verify panel, whatever url is.
        if (response != null) {
            rel.setVisibility(View.GONE);
        }
    }

}
