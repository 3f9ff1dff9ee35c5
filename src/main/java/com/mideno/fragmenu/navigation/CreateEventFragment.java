/*
 * Collects an emergency report from a form, sends it to the backend, and opens HospitalActivity
 * with the nearest healthcare institute. A button click fills the shared Event in eventTask, which
 * may notify volunteers and text 112, then starts a chain of asynchronous requests: the
 * nearest-institutes POST, an OSRM table request for road distances from the current position, and
 * the event POST. Every reply comes back through postResult, which picks its branch by comparing
 * the request URL with strings rebuilt from the current fields. When the emergency-contacts
 * preference is on, the same click also fetches the user's SMS contacts and texts each one the
 * address and a map link. The coordinates are read once when the view is created and are shared by
 * every request and message.
 */
package com.mideno.fragmenu.navigation;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.activities.HospitalActivity;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.entity.HealthcareInstitute;
import com.mideno.fragmenu.entity.LocationNearest;
import com.mideno.fragmenu.entity.Sms;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.LocationInitializer;
import com.mideno.fragmenu.services.MyProgressDialog;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.AudioPlayer;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateEventFragment extends Fragment implements AsyncTaskResult {
    /**
     * Parsed from the "LoggedIn" preference in onCreateView and left null when that preference
     * holds the sentinel string. It supplies the user id for the contacts URL, the age when the
     * switch is on, and the name in the 112 message.
     */
    private User loggedIn;
    private EditText addressText;
    private EditText doorbell;
    private TextView ageLabel;
    /**
     * These address fields and postalCode are set only by getAddressDetails, from a
     * reverse-geocoding result. Without a result they stay null and go into the Event that way.
     */
    private String address;
    private String city;
    private String country;
    private MyProgressDialog pd;
    private String fullDate;
    private String publicIp;
    private String postalCode;
    /**
     * Read once from LocationInitializer in onCreateView, and zero when there was no fix. Both are
     * part of the OSRM URL that postResult rebuilds to recognise the reply, so they must not
     * change between the request and its answer.
     */
    private double lon;
    private double lat;
    private EditText ageField;
    /**
     * Reparsed on every click from the age field and set to 0 when the text is not all digits.
     */
    private int ageOfVictim;
    private CheckBox breath;
    private CheckBox senses;
    private CheckBox mind;
    private CheckBox blood;
    private Switch isAboutMe;
    /**
     * Token from preferences, passed to every backend task; the OSRM task gets null instead.
     */
    private String jwt;
    /**
     * Label lists for the three spinners, filled in onCreateView in display order.
     */
    private final ArrayList<String> spinnerPersonsList = new ArrayList<>();
    private final ArrayList<String> spinnerStatusList = new ArrayList<>();
    private final ArrayList<String> spinnerFloorList = new ArrayList<>();
    /**
     * Holds the institutes from the latest nearest-institutes reply, in reply order. Position t
     * here matches column t of the OSRM distance row, and the whole list is passed to
     * HospitalActivity.
     */
    private final ArrayList<HealthcareInstitute> nearestHealthcareInstitutes = new ArrayList<>();
    /**
     * A single Event reused across clicks: eventTask overwrites its fields, and its JSON is sent
     * both to volunteers and to /api/events/add.
     */
    private Event event = new Event();
    private HealthcareInstitute nearestHealthInstitute;
    /**
     * Semicolon-joined destination coordinates and their 1-based indexes for the OSRM URL. Both
     * are rebuilt in calculateDistances and read again in postResult to match the reply URL.
     */
    private StringBuilder destination = new StringBuilder();
    private StringBuilder destinationsIndex = new StringBuilder();
    private Gson gson = new Gson();
    /**
     * Contacts from the latest contacts reply, rebuilt each time that reply is parsed.
     */
    public ArrayList<Sms> userSms;
    /**
     * Preference switches read on each view creation, with defaults of true, true and false.
     */
    private boolean sendSmsEmergencyContacts;
    private boolean sendNotificationToVolunteers;
    private boolean sendSmsTo112;
    /**
     * Starting bound for the nearest search; OSRM reports distances in metres. If no column is
     * below it, index stays 0, so the first institute is taken with minDistance still at 150000
     * and minDuration at 0.
     */
    private double minDistance = 150000;
    private double minDuration = 0;
    /**
     * Label last reported by each spinner's listener; null until that listener first fires.
     */
    private String spinnerPersonsText;
    private String spinnerStatusText;
    private String spinnerFloorText;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_create_event, container, false);
        // Every preference is read through the application context from FacebookSdk, and the
        // string "defaultStringIfNothingFound" marks a missing value.
        final String loggedInJson = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        jwt = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        sendSmsEmergencyContacts = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getBoolean("send_sms_pref", true);
        sendNotificationToVolunteers = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getBoolean("send_notification_pref", true);
        sendSmsTo112 = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext()).getBoolean("send_sms_112_pref", false);

        // The user is parsed only when a stored value exists; otherwise loggedIn stays null.
        if (!loggedInJson.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(loggedInJson, User.class);
            System.out.println("USER: " + loggedIn);
        }
        pd = new MyProgressDialog(getActivity());
        // getInstance runs first with the activity, then the static getLocation reads the
        // position; a null location leaves lat and lon at 0.
        LocationInitializer.getInstance(getActivity());
        final Location myLoc = LocationInitializer.getLocation();
        if (myLoc != null) {
            lat = myLoc.getLatitude();
            lon = myLoc.getLongitude();
        }
        addressText = view.findViewById(R.id.address);
        doorbell = view.findViewById(R.id.doorbell);
        final Spinner spinnerStatus = view.findViewById(R.id.spinnerStatus);
        final Spinner spinnerPersons = view.findViewById(R.id.spinnerPersons);
        final Spinner spinnerFloor = view.findViewById(R.id.spinnerFloor);
        breath = view.findViewById(R.id.breathCheck);
        senses = view.findViewById(R.id.sensesCheck);
        mind = view.findViewById(R.id.mindCheck);
        blood = view.findViewById(R.id.bloodCheck);
        CircularProgressButton button = view.findViewById(R.id.createEventButton);
        ageLabel = view.findViewById(R.id.textAge);
        ageField = view.findViewById(R.id.textAgePeople);
        isAboutMe = view.findViewById(R.id.switchIsMe);
        final ImageView amb = view.findViewById(R.id.amb);
        final Animation animZoomIn = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.animation4);
        amb.startAnimation(animZoomIn);

        // Hides the age inputs while the switch is on, because eventTask then takes the age from
        // the logged-in user's profile.
        isAboutMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isAboutMe.isChecked()) {
                    ageLabel.setVisibility(View.INVISIBLE);
                    ageField.setVisibility(View.INVISIBLE);
                } else {
                    ageLabel.setVisibility(View.VISIBLE);
                    ageField.setVisibility(View.VISIBLE);
                }
            }
        });

        // Floors are three named levels followed by "1" to "10". The chosen label is sent as text,
        // not as a number.
        spinnerFloorList.add(getString(R.string.under_ground_floor));
        spinnerFloorList.add(getString(R.string.ground_floor));
        spinnerFloorList.add(getString(R.string.semi_ground_floor));
        spinnerFloorList.add("1");
        spinnerFloorList.add("2");
        spinnerFloorList.add("3");
        spinnerFloorList.add("4");
        spinnerFloorList.add("5");
        spinnerFloorList.add("6");
        spinnerFloorList.add("7");
        spinnerFloorList.add("8");
        spinnerFloorList.add("9");
        spinnerFloorList.add("10");
        // Persons are "1" to "10" plus an unknown label. eventTask turns any label that is not all
        // digits into 0.
        spinnerPersonsList.add("1");
        spinnerPersonsList.add("2");
        spinnerPersonsList.add("3");
        spinnerPersonsList.add("4");
        spinnerPersonsList.add("5");
        spinnerPersonsList.add("6");
        spinnerPersonsList.add("7");
        spinnerPersonsList.add("8");
        spinnerPersonsList.add("9");
        spinnerPersonsList.add("10");
        spinnerPersonsList.add(getString(R.string.unknown_number));
        // The chosen status label is sent as the Event status, put in the 112 text, and passed to
        // HospitalActivity.
        spinnerStatusList.add(getString(R.string.spinner1_text_create));
        spinnerStatusList.add(getString(R.string.spinner2_text_create));
        spinnerStatusList.add(getString(R.string.spinner3_text_create));
        spinnerStatusList.add(getString(R.string.spinner4_text_create));
        spinnerStatusList.add(getString(R.string.spinner5_text_create));
        spinnerStatusList.add(getString(R.string.spinner6_text_create));
        spinnerStatusList.add(getString(R.string.spinner7_text_create));
        spinnerStatusList.add(getString(R.string.spinner8_text_create));
        spinnerStatusList.add(getString(R.string.spinner9_text_create));
        spinnerStatusList.add(getString(R.string.spinner10_text_create));
        spinnerStatusList.add(getString(R.string.spinner11_text_create));
        spinnerStatusList.add(getString(R.string.spinner12_text_create));
        spinnerStatusList.add(getString(R.string.spinner13_text_create));
        spinnerStatusList.add(getString(R.string.spinner14_text_create));
        spinnerStatusList.add(getString(R.string.spinner15_text_create));
        spinnerStatusList.add(getString(R.string.spinner16_text_create));
        spinnerStatusList.add(getString(R.string.spinner17_text_create));
        spinnerStatusList.add(getString(R.string.spinner18_text_create));
        spinnerStatusList.add(getString(R.string.unknown_number));

        // Each listener stores the label text at the selected position rather than the index.
        ArrayAdapter<String> myAdapterPersons = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerPersonsList);
        spinnerPersons.setAdapter(myAdapterPersons);
        spinnerPersons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spinnerPersonsText=adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ArrayAdapter<String> myAdapterFloors = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerFloorList);
        spinnerFloor.setAdapter(myAdapterFloors);
        spinnerFloor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spinnerFloorText=adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ArrayAdapter<String> myAdapterStatus = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerStatusList);
        spinnerStatus.setAdapter(myAdapterStatus);
        spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spinnerStatusText=adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // SEND_SMS is requested up front with request code 1, and no result handler is shown here.
        // Each SMS path runs its own checks when it sends.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.SEND_SMS},
                    1);
        }
        // Geocoding runs only when both coordinates are non-zero, so a missing fix and a point
        // exactly on the equator or the prime meridian are both skipped.
        if (lat != 0 && lon != 0) {
            getAddressDetails();
        }
        // The click runs in this order: start the progress animation, parse the age, play the
        // alarm and vibrate for 2000 ms, start the report chain in eventTask, then start the
        // separate contacts fetch. Both chains share pd, and the contacts branch of postResult
        // dismisses it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pd.startAnimation();
                // For example, "42" gives 42, while "4a" or an empty field gives 0. An all-digit
                // value above 2147483647 makes Integer.parseInt throw NumberFormatException.
                if (ageField.getText().toString().matches("[0-9]+")) {
                    ageOfVictim = Integer.parseInt(ageField.getText().toString());
                } else ageOfVictim = 0;
                AudioPlayer audio = new AudioPlayer();
                audio.play(FacebookSdk.getApplicationContext(), R.raw.alarm);
                Vibrator v = (Vibrator) FacebookSdk.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(2000);
                eventTask();
                if (sendSmsEmergencyContacts) {
                    // postResult rebuilds this exact string from loggedIn to recognise the reply.
                    final String[] urls = {UtilVariables.URL + "/api/sms/users/" + loggedIn.getUserId()};
                    final LifetimeApiAsyncTask newTask = new LifetimeApiAsyncTask(getActivity(), jwt, false, "GET");
                    newTask.taskResult = CreateEventFragment.this;
                    newTask.execute(urls);
                }
            }
        });
        return view;
    }

    /**
     * Needs both fine and coarse location permission; without them it only requests them and
     * leaves the address fields as they were. It asks for one result in the English locale, and an
     * IOException leaves addresses null so nothing is set.
     */
    public void getAddressDetails() {
        if (ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            Geocoder geocoder;
            List<Address> addresses = null;
            geocoder = new Geocoder(getActivity(), Locale.ENGLISH);
            try {
                addresses = geocoder.getFromLocation(lat, lon, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0).getAddressLine(0);
                city = addresses.get(0).getLocality();
                country = addresses.get(0).getCountryName();
                postalCode = addresses.get(0).getPostalCode();
                // Only the editable field receives the address line. Later SMS texts read that
                // field, so a user's edits appear in messages, while the Event keeps the geocoded
                // value.
                addressText.setText(address);
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }
    }

    /**
     * Sends the JSON of locationNearest as the second array element after the URL. postResult
     * recognises the reply by the URL alone.
     */
    public void parseHospitals(LocationNearest locationNearest) {
        final LifetimeApiAsyncTask newTask = new LifetimeApiAsyncTask(this, jwt, false, "POST");
        newTask.taskResult = this;
        String[] urls = {UtilVariables.URL + "/api/nearest/healthistitute", gson.toJson(locationNearest)};
        newTask.execute(urls);
    }

    public void calculateDistances(ArrayList<HealthcareInstitute> nearestHealthcareInstitutes) {
        // Each report starts a new request and a new choice.
        destination = new StringBuilder();
        destinationsIndex = new StringBuilder();
        minDistance = 150000;
        minDuration = 0;
        int i = 0;
        int destinationNumber = 1;
        // The separators are added between entries only: i stops short of the last element for
        // destination, and destinationNumber is 1-based for destinationsIndex. Because of this,
        // column t of the OSRM row maps to nearestHealthcareInstitutes.get(t).
        for (HealthcareInstitute healthcareInstitute : nearestHealthcareInstitutes) {
            // For institutes at (lon 23.7, lat 37.9) and (23.8, 38.0), this builds
            // "23.7,37.9;23.8,38.0" and "1;2". The current position is coordinate 0, the single
            // source.
            destination.append(healthcareInstitute.getLon() + "," + healthcareInstitute.getLat());
            destinationsIndex.append(destinationNumber);
            if (i < (nearestHealthcareInstitutes.size() - 1)) {
                destination.append(";");
            }
            if (destinationNumber < nearestHealthcareInstitutes.size()) {
                destinationsIndex.append(";");
            }
            destinationNumber++;
            i++;
        }
        // The OSRM request carries no token. The URL is built from the fields that postResult
        // later compares against, so this must be the last change to destination and
        // destinationsIndex before the reply.
        LifetimeApiAsyncTask newOsrmServerTask = new LifetimeApiAsyncTask(this, null, false, "GET");
        newOsrmServerTask.taskResult = this;
        System.out.println("my osrm url : " + UtilVariables.OSRMURL + "/table/v1/car/" + lon + "," + lat + ";" + destination.toString() + "?sources=0&destinations=" + destinationsIndex.toString() + "&annotations=distance,duration");
        String[] osrmUrl = {UtilVariables.OSRMURL + "/table/v1/car/" + lon + "," + lat + ";" + destination.toString() + "?sources=0&destinations=" + destinationsIndex.toString() + "&annotations=distance,duration"};
        newOsrmServerTask.execute(osrmUrl);
    }

    /**
     * Posts the event JSON to the volunteer-notification endpoint. No branch of postResult
     * compares against this URL, so its reply is not handled there.
     */
    public void sendNotification(final String event) throws InterruptedException {
        Log.e("post data event ", event);
        final String[] urls = {UtilVariables.URL + "/api/android/notify/nearest/volunteer", event};
        final LifetimeApiAsyncTask newTask = new LifetimeApiAsyncTask(getActivity(), jwt, true, "POST");
        newTask.taskResult = CreateEventFragment.this;
        newTask.execute(urls);
    }

    /**
     * Routes each reply by exact string equality against URLs rebuilt from current state, so a
     * branch is taken only when that state still matches the request that was sent.
     */
    @Override
    public void postResult(String result, String url) {
        if (url.equals(UtilVariables.URL + "/api/nearest/healthistitute")) {
            // A null result, or one that cannot be read, counts as a failed request. The progress
            // animation is stopped and the fallback dialog is shown.
            if (result != null) {
                try {
                    HealthcareInstitute healthcareInstitute;
                    JSONArray jsonArray = new JSONArray(result);
                    // Clearing first keeps the list limited to the latest reply, which keeps
                    // positions aligned with the OSRM columns built from it.
                    nearestHealthcareInstitutes.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is read as text, parsed as an object, and mapped to
                        // HealthcareInstitute by Gson field names.
                        JSONObject nodeObj = new JSONObject(jsonArray.getString(i));
                        healthcareInstitute = gson.fromJson(nodeObj.toString(), HealthcareInstitute.class);
                        nearestHealthcareInstitutes.add(healthcareInstitute);
                    }
                    calculateDistances(nearestHealthcareInstitutes);
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismissAnimation();
                    sendNotificationAndShowError();
                }
            } else {
                pd.dismissAnimation();
                sendNotificationAndShowError();
            }

        } else if (url.equals(UtilVariables.OSRMURL + "/table/v1/car/" + lon + "," + lat + ";" + destination.toString() + "?sources=0&destinations=" + destinationsIndex.toString() + "&annotations=distance,duration")) {
            if (result != null) {
                try {
                    JSONObject table = new JSONObject(result);
                    Log.e("res", table.toString());
                    // Only row 0 is read, since the request has one source. With distances
                    // [5200.3, 3100.8], t=0 sets the minimum to 5200.3 and t=1 lowers it to 3100.8
                    // with index 1, so the second institute is chosen together with the duration
                    // from the same column.
                    JSONArray distanceRows = new JSONArray(table.get("distances").toString());
                    JSONArray distances = new JSONArray(distanceRows.get(0).toString());
                    JSONArray durationRows = new JSONArray(table.get("durations").toString());
                    JSONArray durations = new JSONArray(durationRows.get(0).toString());
                    int index = 0;
                    // Pick the institute with the shortest road distance from the single source row
                    for (int t = 0; t < distances.length(); t++) {
                        // An entry without a route (null) reads as NaN, which is never nearer.
                        double distance = distances.optDouble(t);
                        Log.e("apostasi", distance + "");
                        if (distance < minDistance) {
                            minDistance = distance;
                            // A null duration in the chosen column parses as "null" and throws,
                            // which sends this reply down the fallback path in the catch.
                            minDuration = Double.parseDouble(durations.get(t).toString());
                            index = t;
                        }
                    }
                    nearestHealthInstitute = nearestHealthcareInstitutes.get(index);
                    // The event is saved only after an institute has been chosen. The request
                    // carries the Event as eventTask last filled it.
                    final String[] urls = {UtilVariables.URL + "/api/events/add", gson.toJson(event)};
                    final LifetimeApiAsyncTask newTask = new LifetimeApiAsyncTask(this, jwt, false, "POST");
                    newTask.taskResult = this;
                    newTask.execute(urls);
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismissAnimation();
                    sendNotificationAndShowError();
                }
            } else {
                pd.dismissAnimation();
                sendNotificationAndShowError();
            }
        } else if (url.equals(UtilVariables.URL + "/api/events/add")) {
            System.out.println("mpike event " + result);
            Intent intent = new Intent(getContext(), HospitalActivity.class);
            intent.putExtra("status", spinnerStatusText);
            intent.putExtra("nearestHealthInstitute", nearestHealthInstitute);
            intent.putExtra("nearestHealthInstitutesList", nearestHealthcareInstitutes);
            intent.putExtra("minDistance", minDistance);
            intent.putExtra("minDuration", minDuration);
            startActivity(intent);
        } else if (url.equals(UtilVariables.URL + "/api/sms/users/" + loggedIn.getUserId())) {
            Log.e("Test", "SMS");
            if (result != null) {
                try {
                    JSONObject nodeObj;
                    Sms contact;
                    JSONArray jsonArray = new JSONArray(result);
                    // If parsing fails part-way, the contacts read before the failure remain in
                    // userSms and still receive the SMS below.
                    userSms = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        nodeObj = (JSONObject) jsonArray.get(i);
                        // Each element needs "idsms", "phone" and "name" keys, and idsms must
                        // parse as an int.
                        contact = new Sms(Integer.parseInt(nodeObj.get("idsms").toString()), nodeObj.get("phone").toString(), nodeObj.get("name").toString());
                        userSms.add(contact);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("ASYNC RESULT:" + result);

                // Permission is checked again at send time. If it is missing, it is requested and
                // no message goes out for this reply.
                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.SEND_SMS)
                        == PackageManager.PERMISSION_GRANTED) {
                    String message = "https://www.google.com/maps/search/?api=1&query=" + lat + "," + lon;
                    String smsTest = getString(R.string.smstest3_text_create);
                    String address = addressText.getText().toString();
                    String smsTest2 = getString(R.string.smstest2_text_create);
                    String smsStatus = smsTest2 + "\n" + message;
                    if (userSms != null && !userSms.isEmpty()) {
                        for (Sms contact : userSms) {
                            SmsManager smsManager = SmsManager.getDefault();
                            // Every contact gets the same text: the intro string, the address
                            // field, the status string and a map link built from lat and lon.
                            // divideMessage splits it into SMS-sized parts, and they are sent
                            // without sent or delivery intents.
                            ArrayList<String> parts = smsManager.divideMessage(smsTest + "\n" + address + "\n" + smsStatus);
                            smsManager.sendMultipartTextMessage(contact.getPhone(), null, parts, null, null);
                        }
                    }
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.SEND_SMS},
                            1);
                }
            } else {
                // A null reply is reported as missing contacts, and no SMS is sent.
                Toast.makeText(FacebookSdk.getApplicationContext(), "Contacts not found", Toast.LENGTH_SHORT).show();
            }
            // Runs for both null and non-null replies, so this branch ends the animation started
            // by the click.
            pd.dismissAnimation();
        }
    }

    /**
     * Copies the form state into the shared event, notifies volunteers if enabled, texts 112 if
     * enabled, and only then calls parseHospitals. Because of this order, volunteers and 112 are
     * reached even if the institute chain fails later.
     */
    private void eventTask() {
        event.setLat(lat);
        event.setLon(lon);
        event.setStatus(spinnerStatusText);
        event.setUser(loggedIn);
        // "3" becomes 3, and the unknown label becomes 0.
        event.setPersons(spinnerPersonsText.matches("[0-9]+") ? Integer.parseInt(spinnerPersonsText) : 0);
        event.setPublicIp(publicIp);
        event.setAddress(address);
        event.setCity(city);
        event.setPostalCode(postalCode);
        event.setCountry(country);
        event.setDoorbell(doorbell.getText().toString());
        event.setFloor(spinnerFloorText);
        event.setBreathe(breath.isChecked());
        event.setSenses(senses.isChecked());
        event.setMind(mind.isChecked());
        event.setBlood(blood.isChecked());
        // When the switch is on, the age comes from the logged-in profile and the parsed field is
        // ignored.
        if (isAboutMe.isChecked())
            event.setAgeVictim(loggedIn.getAge());
        else
            event.setAgeVictim(ageOfVictim);
        event.setTheSameUser(isAboutMe.isChecked());
        event.setUser(loggedIn);
        System.out.println("lege mwre " + gson.toJson(event));
        // This fixed label and the current coordinates form the body of the nearest-institutes
        // request.
        LocationNearest locationNearest = new LocationNearest("Health Institute", lat, lon);
        if (sendNotificationToVolunteers) {
            try {
                sendNotification(gson.toJson(event));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (sendSmsTo112) {
            //Send SMS / its not in async task
            String message = "https://www.google.com/maps/search/?api=1&query=" + lat + "," + lon;
            String smsTest = getString(R.string.smstest3_text_create);
            String address = addressText.getText().toString();
            String smsTest2 = getString(R.string.smstest2_text_create);
            String smsStatus = smsTest2 + "\n" + message;
            String coordinates = "lat : " + lat + "\nlon : " + lon;
            String text = spinnerStatusText.toString();
            String myName = loggedIn.getName() + " " + loggedIn.getSurname();
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(smsTest + "\n" + address + "\n" + smsStatus + "\n" + coordinates + "\nΠεριστατικό : " + text + "\nΟνοματεπώνυμο :" + myName);
            smsManager.sendMultipartTextMessage("112", null, parts, null, null);
        }
        parseHospitals(locationNearest);
    }

    /**
     * Fallback for a failed institute lookup or distance step. It notifies volunteers when that
     * preference is on, and fetches SMS contacts only when volunteers are off and contacts are on;
     * in either case it then shows the no-hospitals dialog.
     */
    private void sendNotificationAndShowError() {
        if (sendNotificationToVolunteers) {
            try {
                sendNotification(gson.toJson(event));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (sendSmsEmergencyContacts) {
            if (sendSmsEmergencyContacts) {
                final String[] urls = {UtilVariables.URL + "/api/sms/users/" + loggedIn.getUserId()};
                final LifetimeApiAsyncTask newTask = new LifetimeApiAsyncTask(getActivity(), jwt, false, "GET");
                newTask.taskResult = CreateEventFragment.this;
                newTask.execute(urls);
            }
        }
        // The positive button only closes the dialog. The negative button opens a geo: URI at lat
        // and lon, limited to the maps package set on the intent.
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.hospitals))
                .setMessage(getString(R.string.no_hospitals))

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getString(R.string.open_maps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lon);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Empties the menu it is given, so this fragment adds no options of its own.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

}
