/*
 * Builds a boom menu of six buttons. Four of them open an activity after a 500 ms delay; the
 * nearest-hospital and nearest-AED buttons each start a chain of two network requests. In each
 * chain, the first request to the app's API fetches candidates near the stored lat and lon.
 * postResult parses that reply into a list and calls calculateDistances or calculateDistancesAed,
 * which ask the routing-table service for distances from the user's position to every candidate.
 * postResult tells replies apart by rebuilding each request URL from lat, lon and the destination
 * builders, so those fields must still hold the values used when the request was sent. The second
 * reply picks the candidate with the smallest distance under 150000 and opens HospitalActivity or
 * NearestAedActivity with it.
 */
package com.mideno.fragmenu.navigation;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.activities.EmergencyCentersListActivity;
import com.mideno.fragmenu.activities.HospitalActivity;
import com.mideno.fragmenu.activities.NearestAedActivity;
import com.mideno.fragmenu.activities.SettingsActivity;
import com.mideno.fragmenu.activities.SmsSettingsActivity;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.entity.HealthcareInstitute;
import com.mideno.fragmenu.entity.LocationNearest;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.LocationInitializer;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomMenuButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskResult so that every task started here can hand its reply to postResult,
 * which chooses a branch by the URL that was called.
 */
public class SubMenuFragment extends Fragment implements AsyncTaskResult{
    /**
     * Stays null when no "LoggedIn" entry is stored in the default preferences.
     */
    private User loggedIn;
    private double lat;
    private double lon;
    /**
     * Set only by the hospital table branch and reset to 0 with each nearest-institute answer;
     * sent to HospitalActivity as "minDuration".
     */
    private double minDuration;
    /**
     * Null until the first AED answer arrives; the AED table branch indexes into it by the
     * position of the route row entry.
     */
    private ArrayList<AED> nearestAeds;
    private HealthcareInstitute nearestHealthcareInstitute;
    String arrayName[] = {"Ρυθμίσεις SMS", "Προφίλ", "Πλησιέστερο Νοσοκομείο", "Πλησιέστερος Απινιδωτής", "Κέντρα Εκπαίδευσης"};
    /**
     * Upper bound for the hospital choice; the hospital table branch lowers it as it finds closer
     * routes, and each institute answer sets it back to 150000.
     */
    private double minDistance = 150000;
    /**
     * Its order must match the order of destinations sent by calculateDistances, because the table
     * branch maps row index i to element i of this list.
     */
    private ArrayList<HealthcareInstitute> nearestHealthcareInstitutes = new ArrayList<>();
    /**
     * One Gson instance both serialises the request body and maps each reply element onto an
     * entity class.
     */
    private Gson gson = new Gson();
    /**
     * These four builders hold the destination text of the latest table requests; postResult
     * rebuilds the table URLs from them to recognise the replies.
     */
    private StringBuilder destination = new StringBuilder();
    private StringBuilder destinationsIndex = new StringBuilder();
    private StringBuilder destinationAed = new StringBuilder();
    private StringBuilder destinationsAedIndex = new StringBuilder();
    /**
     * Passed to every LifetimeApiAsyncTask; holds the placeholder "defaultStringIfNothingFound"
     * when no token is stored.
     */
    private String jwt;

    @Override
    public View onCreateView(LayoutInflater inflater ,ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submenu, container, false);
        Context context = FacebookSdk.getApplicationContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        jwt = sharedPreferences.getString("jwt", "defaultStringIfNothingFound");
        String loggedInString = sharedPreferences.getString("LoggedIn", "defaultStringIfNothingFound");
        // The same placeholder string marks a missing entry, so only a stored value is parsed into
        // a User.
        if (!loggedInString.equalsIgnoreCase("defaultStringIfNothingFound")){
            loggedIn = gson.fromJson(loggedInString, User.class);
            System.out.println("USER: " + loggedIn);
        }
        // lat and lon are read once here. Every later request and the URL matching in postResult
        // use these values. Without a location yet they keep 0.0, as in the other tabs.
        Location location = LocationInitializer.getLocation();
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        // Buttons appear in the order their builders are added: SMS, profile, hospital, AED,
        // centres, settings.
        BoomMenuButton bmb = view.findViewById(R.id.bmb);

        HamButton.Builder sms = new HamButton.Builder()
                    .normalImageRes(R.drawable.sms)
                        .normalTextRes(R.string.emergency_contact)
                        .subNormalTextRes(R.string.emergency_contact_details);

        sms.listener(new OnBMClickListener() {
            @Override
            public void onBoomButtonClick(int index) {
            // The Handler posts to the looper of the thread running the click callback, and the
            // activity starts 500 ms later rather than inside the callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent sms_settings = new Intent(getContext(), SmsSettingsActivity.class);
                    startActivity(sms_settings);
                }
            }, 500);
            }
        });
        bmb.addBuilder(sms);


        HamButton.Builder profile = new HamButton.Builder()
                    .normalImageRes(R.drawable.profile)
                        .normalTextRes(R.string.profile)
                        .subNormalTextRes(R.string.profile_details);
        profile.listener(new OnBMClickListener() {
            @Override
            public void onBoomButtonClick(int index) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent profile = new Intent(getContext(), TabLayoutProfiles.class);
                        startActivity(profile);
                    }
                }, 500);

            }
        });
        bmb.addBuilder(profile);

        HamButton.Builder nearest_hospital = new HamButton.Builder()
                    .normalImageRes(R.drawable.hospital_building)
                        .normalTextRes(R.string.hospital_directions)
                        .subNormalTextRes(R.string.hospital_directions_details);
        // No delay here: the hospital screen opens only after both network replies have come back
        // through postResult.
        nearest_hospital.listener(new OnBMClickListener() {
            @Override
            public void onBoomButtonClick(int index) {
                Event event = new Event();
                event.setUser(loggedIn);
                event.setLat(lat);
                event.setLon(lon);
                parseHospitals();
            }
        });
        bmb.addBuilder(nearest_hospital);


        HamButton.Builder nearest_aed = new HamButton.Builder()
                    .normalImageRes(R.drawable.aedicon)
                        .normalTextRes(R.string.aed_directions)
                        .subNormalTextRes(R.string.aed_directions_details);
        nearest_aed.listener(new OnBMClickListener() {
            @Override
            public void onBoomButtonClick(int index) {
                // Starts the AED chain: parseAeds, then the radius branch of postResult, then
                // calculateDistancesAed, then the AED table branch.
                parseAeds();
            }
        });
        bmb.addBuilder(nearest_aed);

        HamButton.Builder emergency_center = new HamButton.Builder()
                    .normalImageRes(R.drawable.building)
                        .normalTextRes(R.string.emergency_center)
                        .subNormalTextRes(R.string.emergency_center_details);
        emergency_center.listener(new OnBMClickListener() {
            @Override
            public void onBoomButtonClick(int index) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent center = new Intent(getContext(), EmergencyCentersListActivity.class);
                        startActivity(center);
                    }
                }, 500);
            }
        });
        bmb.addBuilder(emergency_center);

        HamButton.Builder settings = new HamButton.Builder()
                    .normalImageRes(R.drawable.settings)
                        .normalTextRes(R.string.settings_text)
                        .subNormalTextRes(R.string.settings_subtext);
        settings.listener(new OnBMClickListener() {
            @Override
            public void onBoomButtonClick(int index) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent settings_intent = new Intent(getContext(), SettingsActivity.class);
                        startActivity(settings_intent);
                    }
                }, 500);
            }
        });
        bmb.addBuilder(settings);
        bmb.setAutoBoom(true);
        return view;
    }


    /**
     * Sends the user's position to the nearest-institute endpoint. The call is asynchronous, so
     * the returned list does not yet hold this request's results; they arrive in postResult.
     */
    public ArrayList<HealthcareInstitute> parseHospitals(){
                // The body carries the type label "Health Institute" together with the position
                // read in onCreateView.
                LocationNearest nearest = new LocationNearest("Health Institute", lat, lon);
                // Uses the POST method with the stored token. Setting taskResult to this routes
                // the reply to postResult.
                LifetimeApiAsyncTask postAsyncTask = new LifetimeApiAsyncTask(SubMenuFragment.this,jwt,false,"POST");
                postAsyncTask.taskResult = this;
                // This exact URL string is what the first branch of postResult compares against,
                // ignoring case.
                postAsyncTask.execute(UtilVariables.URL + "/api/nearest/healthistitute", gson.toJson(nearest));

            return nearestHealthcareInstitutes;
        }

    public void parseAeds(){

        LifetimeApiAsyncTask getAedsAsyncTask = new LifetimeApiAsyncTask(SubMenuFragment.this,jwt,false,"GET");
        getAedsAsyncTask.taskResult = this;
        // Double.toString(100) yields "100.0". With lat 37.98 and lon 23.72 the URL ends
        // "?lat=37.98&lon=23.72&radius=100.0". postResult rebuilds the same expression, so lat and
        // lon must not change before the reply arrives.
        getAedsAsyncTask.execute(UtilVariables.URL + "/api/aeds/radius?lat=" + lat + "&lon=" + lon + "&radius=" + Double.toString(100));
    }


    /**
     * Builds the destination list in the lon,lat order the request URL uses, then sends one table
     * request. The chosen institute is not returned here; it is picked when the reply reaches
     * postResult.
     */
    public HealthcareInstitute calculateDistances(ArrayList<HealthcareInstitute> nearestHealthcareInstitutes){
        // Fresh builders stop earlier destinations from piling up. They also mean that a reply to
        // an earlier table request no longer matches the URL rebuilt in postResult.
        destination = new StringBuilder();
        destinationsIndex = new StringBuilder();

        // count is 1-based because position 0 in the request is the user, so destinations are
        // numbered from 1. countDest is 0-based and only decides where separators go.
        int count = 1;
        int countDest = 0;
        for (HealthcareInstitute institute : nearestHealthcareInstitutes){
            destination.append(institute.getLon() + "," + institute.getLat());
            destinationsIndex.append(count);
            // Both checks add ";" between items and never after the last one. Three institutes
            // give destination "23.7,37.9;23.8,38.0;23.6,37.8" and destinationsIndex "1;2;3".
            if (countDest < nearestHealthcareInstitutes.size() - 1) {
                destination.append(";");
            }
            if (count < nearestHealthcareInstitutes.size()) {
                destinationsIndex.append(";");
            }
            countDest++;
            count++;
        }

        LifetimeApiAsyncTask getHealthInstituteAsyncTask = new LifetimeApiAsyncTask(SubMenuFragment.this,jwt,false,"GET");
        getHealthInstituteAsyncTask.taskResult = this;
        // With the user at lon 23.72, lat 37.98 and two institutes, the path is
        // "/table/v1/car/23.72,37.98;23.75,37.99;23.70,37.96?sources=0&destinations=1;2&annotations=distance,duration".
        // That asks for a single row of distances and durations from the user to each institute.
        getHealthInstituteAsyncTask.execute(UtilVariables.OSRMURL + "/table/v1/car/" + lon + "," + lat + ";" + destination.toString() + "?sources=0&destinations=" + destinationsIndex.toString() + "&annotations=distance,duration");
        return null;
    }

    /**
     * Same construction as calculateDistances, but it writes destinationAed and
     * destinationsAedIndex, so a pending hospital table reply can still be matched.
     */
    public AED calculateDistancesAed(ArrayList<AED> nearestAeds){

        destinationAed = new StringBuilder();
        destinationsAedIndex = new StringBuilder();

        int count = 1;
        int countDest = 0;
        for (AED aed : nearestAeds){
            destinationAed.append(aed.getLon() + "," + aed.getLat());
            destinationsAedIndex.append(count);
            if (countDest < nearestAeds.size() - 1) {
                destinationAed.append(";");
            }
            if (count < nearestAeds.size()) {
                destinationsAedIndex.append(";");
            }
            countDest++;
            count++;
        }
        System.out.println("destinationAed " + destinationAed.toString());
        System.out.println("destinationAedIndex " + destinationsAedIndex);
        LifetimeApiAsyncTask getAedsAsyncTask = new LifetimeApiAsyncTask(SubMenuFragment.this, jwt, false, "GET");
        getAedsAsyncTask.taskResult = this;
        // The AED table URL differs from the hospital one only in its destination part. Two
        // replies match distinct branches when their destination lists differ.
        getAedsAsyncTask.execute(UtilVariables.OSRMURL + "/table/v1/car/" + lon + "," + lat + ";" + destinationAed.toString() + "?sources=0&destinations=" + destinationsAedIndex.toString() + "&annotations=distance,duration");
        return null;
    }

    @Override
    public void postResult(String output, String urlCalled) {
        // Branch order is: institute list, hospital table, AED radius list, AED table. A URL that
        // matches none of them is ignored.
        if (urlCalled.equalsIgnoreCase(UtilVariables.URL + "/api/nearest/healthistitute")){
            // Null or "[]" counts as no institute found.
            if (output != null && !output.equals("[]")) {
                try {
                    System.out.println("hospitalJson " + output);
                    JSONArray jsonArray = new JSONArray(output);
                    // Each answer starts from an empty list, the 150000 m threshold and no duration,
                    // as the AED branch does.
                    nearestHealthcareInstitutes = new ArrayList<>();
                    minDistance = 150000;
                    minDuration = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is turned back into text and mapped by Gson onto
                        // HealthcareInstitute. A malformed element throws JSONException, which
                        // ends the loop with no table request.
                        JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                        HealthcareInstitute healthcareInstitute = gson.fromJson(jsonObject.toString(), HealthcareInstitute.class);
                        nearestHealthcareInstitutes.add(healthcareInstitute);
                    }
                    // Fills destination and destinationsIndex before sending, which is what lets
                    // the next branch recognise the reply.
                    calculateDistances(nearestHealthcareInstitutes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Shown when the list is null or "[]". The positive button only closes the dialog;
                // the negative one opens a mail chooser with the subject "No hospitals found".
                new AlertDialog.Builder(getContext())
                        .setTitle("Hospital not found")
                        .setMessage("No available hospitals at your region")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton("Contact Support", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent email = new Intent(Intent.ACTION_SEND);
                                email.setType("plain/text");
                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                                email.putExtra(Intent.EXTRA_SUBJECT, "No hospitals found");
                                email.putExtra(Intent.EXTRA_TEXT, "Describe your situation here");
                                startActivity(Intent.createChooser(email, ""));
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }else if (urlCalled.equalsIgnoreCase(UtilVariables.OSRMURL + "/table/v1/car/" + lon + "," + lat + ";" + destination.toString() + "?sources=0&destinations=" + destinationsIndex.toString() + "&annotations=distance,duration"))
        {
            // A null table reply opens nothing and shows no dialog.
            if (output != null){
                double distance = 0;
                int count = 0;
                int nearestHospitalIndex = 0;
                int nearestHospitalIndex2 = 0;
                try {
                    JSONObject jsonObjectResp = new JSONObject(output);
                    Log.e("res", jsonObjectResp.toString());
                    // distances[0] is the row for source 0, the user. Its entry i belongs to
                    // nearestHealthcareInstitutes.get(i) because destinations were sent in list
                    // order.
                    JSONArray jsonArray = new JSONArray(jsonObjectResp.get("distances").toString());
                    JSONArray jsonArray2 = new JSONArray(jsonArray.get(0).toString());
                    // The durations row uses the same indexing, so the chosen distance and
                    // duration come from the same institute.
                    JSONArray jsonArraytime = new JSONArray(jsonObjectResp.get("durations").toString());
                    JSONArray jsonArraytime2 = new JSONArray(jsonArraytime.get(0).toString());
                    // The row has one entry per destination, so count runs over the list indices.
                    while (count < jsonArray2.length()) {
                        // An entry without a route (null) reads as NaN, which is never nearer.
                        distance = jsonArray2.optDouble(count);
                        Log.e("apostasi", "" + distance);
                        // minDistance starts at 150000 with each nearest-institute answer. A hospital
                        // is picked only if it is closer than that. Otherwise the index stays 0 and
                        // minDuration stays 0.
                        if (distance < minDistance) {
                            minDistance = distance;
                            nearestHospitalIndex = count;
                            nearestHospitalIndex2 = count;
                            //time
                            minDuration = Double.parseDouble((jsonArraytime2.get(nearestHospitalIndex)).toString());
                        }
                        count++;
                    }
                }
                // A reply that cannot be read opens nothing, as no reply does.
                catch (JSONException e)    {       e.printStackTrace(); return; }

                //make them global vars to pass to next activity
                nearestHealthcareInstitute = nearestHealthcareInstitutes.get(nearestHospitalIndex2);

                //parameters:
                //nearestHealthInstitute,minDuration,minDistance,nearestHealthcareInstitutes
                Intent intent = new Intent(getContext(), HospitalActivity.class);
                // Index 0 is used when no distance beats the threshold, so the first institute in
                // the list is sent. putExtra only accepts HealthcareInstitute if it is Serializable
                // or Parcelable.
                intent.putExtra("nearestHealthInstitute", nearestHealthcareInstitute);
                intent.putExtra("minDuration", minDuration);
                intent.putExtra("minDistance", minDistance);
                // The whole list is sent as well; ArrayList goes through the Serializable form of
                // putExtra, so its elements must be serialisable too.
                intent.putExtra("nearestHealthInstitutesList", nearestHealthcareInstitutes);
                startActivity(intent);
            }
        }else if (urlCalled.equalsIgnoreCase(UtilVariables.URL + "/api/aeds/radius?lat=" + lat + "&lon=" + lon + "&radius=" + Double.toString(100))){
                      // Null or "[]" counts as no AED found.
                      if (output != null && !output.equals("[]")) {
                try {
                    JSONArray jsonArray = new JSONArray(output);
                    // The AED list is replaced on each response, as the hospital list is.
                    nearestAeds = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is mapped onto AED in the same way as the institutes are. A
                        // JSONException stops the chain before the table request.
                        JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                        AED aed = gson.fromJson(jsonObject.toString(), AED.class);
                        nearestAeds.add(aed);
                    }
                    // Fills destinationAed and destinationsAedIndex and sends the AED table
                    // request.
                    calculateDistancesAed(nearestAeds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Shown when the AED list is null or "[]". It offers the same close and mail
                // choices as the hospital dialog, with the subject "No Aeds found".
                new AlertDialog.Builder(getContext())
                        .setTitle("Aeds not found")
                        .setMessage("No available Aeds at your region")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton("Contact Support", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent email = new Intent(Intent.ACTION_SEND);
                                email.setType("plain/text");
                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                                email.putExtra(Intent.EXTRA_SUBJECT, "No Aeds found");
                                email.putExtra(Intent.EXTRA_TEXT, "Describe your situation here");
                                startActivity(Intent.createChooser(email, ""));
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        }else if (urlCalled.equalsIgnoreCase(UtilVariables.OSRMURL + "/table/v1/car/" + lon + "," + lat + ";" + destinationAed.toString() + "?sources=0&destinations=" + destinationsAedIndex.toString() + "&annotations=distance,duration"))
        {
            if (output != null){
                double distance = 0;
                // Unlike the hospital branch, these bounds are locals, so nothing is carried over
                // from one reply to the next.
                double minAedDistance = 150000;
                double minAedDuration = 9000000;
                int count = 0;
                int nearestAedIndex = 0;
                int nearestAedIndex2 = 0;
                try {
                    JSONObject jsonObjectResp = new JSONObject(output);
                    Log.e("res", jsonObjectResp.toString());
                    JSONArray jsonArray = new JSONArray(jsonObjectResp.get("distances").toString());
                    // Row 0 holds the distances from the user; entry i belongs to
                    // nearestAeds.get(i).
                    JSONArray jsonArray2 = new JSONArray(jsonArray.get(0).toString());
                    JSONArray jsonArraytime = new JSONArray(jsonObjectResp.get("durations").toString());
                    JSONArray jsonArraytime2 = new JSONArray(jsonArraytime.get(0).toString());
                    while (count < jsonArray2.length()) {
                        // An entry without a route (null) reads as NaN, which is never nearer.
                        distance = jsonArray2.optDouble(count);
                        Log.e("apostasi", "" + distance);
                        // As in the hospital branch, minAedDistance starts at 150000 for every
                        // response, so earlier taps do not affect the choice. The 9000000 in
                        // minAedDuration is only sent if no AED beats the threshold.
                        if (distance < minAedDistance) {
                            nearestAedIndex = count;
                            nearestAedIndex2 = count;
                            minAedDistance = distance;
                            // The duration is read at the same index as the chosen distance. For
                            // example, a distances row [350.0, 120.4] gives index 1, so
                            // minAedDistance is 120.4 and minAedDuration is durations[0][1].
                            minAedDuration = Double.parseDouble((jsonArraytime2.get(nearestAedIndex)).toString());
                            //time
                        }
                        count++;
                    }
                }
                // A reply that cannot be read opens nothing, as no reply does.
                catch (JSONException e)    {       e.printStackTrace(); return; }

                // nearestAedIndex2 stays 0 when no AED is closer than 150000, so the first AED of
                // the list is opened.
                AED nearestAed = nearestAeds.get(nearestAedIndex2);

                //parameters:
                //nearestAed,minDuration,minDistance

                Intent intent = new Intent(getContext(), NearestAedActivity.class);

                // The AED entity goes through putExtra like the institute does. The keys
                // "minDuration" and "minDistance" are the same ones used for HospitalActivity.
                intent.putExtra("nearestAed", nearestAed);
                intent.putExtra("minDuration", minAedDuration);
                intent.putExtra("minDistance", minAedDistance);

                // Opens NearestAedActivity once for each matching table reply, so each AED tap
                // that reaches this point opens one screen.
                startActivity(intent);
            }
        }
    }
}
