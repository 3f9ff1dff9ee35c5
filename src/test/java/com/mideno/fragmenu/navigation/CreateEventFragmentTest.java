/*
 * Robolectric tests drive the emergency report fragment inside a bare AppCompatActivity, with a
 * geocoder shadow that returns one fixed address and a proxied SMS service so SmsManager can
 * divide and record messages. openTab must run first in each test: it logs in, registers the SMS
 * binder, grants permissions and sets the last known GPS fix, then attaches the fragment and
 * drains the main looper. The tests then click the create button and poll through
 * TestBackend.waitUntil for recorded SMS, a started HospitalActivity intent, volunteer alert
 * lines, dialogs and toasts. The host and fragment fields are set by openTab, and streams holds
 * every open alert call so closeStreams can cancel it after each test. chooseAmong skips the
 * network and hands made-up institute lists to postResult to check how the nearest institute is
 * chosen.
 */
package com.mideno.fragmenu.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.activities.HospitalActivity;
import com.mideno.fragmenu.entity.HealthcareInstitute;
import com.mideno.fragmenu.utilities.UtilVariables;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The emergency report tab, hosted as MainActivity hosts it (a FragmentManager of an AppCompatActivity),
 * against the stand-in server. Reports are made in Thessaloniki, away from the Athens data other tests use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreateEventFragmentTest.FixedGeocoder.class)
public class CreateEventFragmentTest {

    /**
     * Coordinates of every report in the main tests; the SMS map link, the route start and the
     * institute offsets in chooseAmong are all compared against them.
     */
    static final double LAT = 40.6264, LON = 22.9484;
    /**
     * The address field and the SMS body are checked against this exact string.
     */
    static final String ADDRESS = "Aristotelous Square 1, Thessaloniki 546 24, Greece";

    /** The geocoder of a device with a network connection: the street address at the location. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * The coordinates and maxResults are ignored, so every location gets this same single
         * address, including the mid-Atlantic one.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, ADDRESS);
            address.setLocality("Thessaloniki");
            address.setCountryName("Greece");
            address.setPostalCode("546 24");
            return Collections.singletonList(address);
        }
    }

    /**
     * A phone's SMS service (ISms): Robolectric registers none, and SmsManager.divideMessage asks it for the
     * SIM. Other calls answer 0/false/null; ShadowSmsManager records what is sent.
     */
    public static class SmsService {
        /**
         * asBinder is the only ISms method given here; the delegating proxy answers it with a new
         * Binder each time.
         */
        public IBinder asBinder() {
            return new Binder();
        }
    }

    /**
     * The fragment reads the preferences, permissions and location set on this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each call from listenAsVolunteer is kept here so closeStreams can cancel it.
     */
    private final List<Call> streams = new ArrayList<>();
    /**
     * Both fields are null until openTab runs, so helpers that use host, such as
     * waitForStartedActivity, must come after it.
     */
    private AppCompatActivity host;
    private CreateEventFragment fragment;

    @After
    public void closeStreams() {
        // Cancelling makes the blocked readUtf8Line in each reader thread throw, which ends that
        // thread and closes the connection.
        for (Call stream : streams) {
            stream.cancel();
        }
    }

    /** Logs in, puts the phone at lat/lon with the permissions granted and opens the tab. */
    private String openTab(String user, String password, double lat, double lon) throws Exception {
        // The token is returned so the test can make its own backend calls as the same user.
        String token = TestBackend.login(app, user, password);
        // ISms is loaded by name because it is a hidden interface; asSubclass fails early if it is
        // not an IInterface.
        Class<? extends IInterface> sms = Class.forName("com.android.internal.telephony.ISms").asSubclass(IInterface.class);
        // Registered under "isms" so SmsManager finds a service when it divides or sends a
        // message.
        ShadowServiceManager.addBinderService("isms", sms, (IInterface) ReflectionHelpers.createDelegatingProxy(sms, new SmsService()));
        // Granted before the fragment is attached, so any permission check made while it is
        // created already passes.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Set before the fragment starts; the test then expects the address field to hold ADDRESS,
        // which the geocoder shadow returns for this fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // setup runs create, start and resume, so the FragmentManager can commit at once.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new CreateEventFragment();
        // commitNow attaches the fragment synchronously to the activity's root, so
        // host.findViewById finds its views.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs the main-thread work the fragment posted while it was created, so its views are
        // filled before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return token;
    }

    private void setPref(String key, boolean value) {
        // commit writes synchronously, so values set before openTab are already in place when the
        // fragment reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /** Lines of the volunteer alerts stream as nikos (a volunteer) gets them, read from now on. */
    private List<String> listenAsVolunteer() throws Exception {
        // A read timeout of 0 disables it, so the stream can wait between alerts for as long as it
        // needs until it is cancelled.
        Call call = new OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build().newCall(new Request.Builder()
                .url(UtilVariables.URL + "/api/android/receive/nearest/volunteer")
                .header("LTT", "LifeTimeToken " + TestBackend.authenticate("nikos", "Nikos1234").getString("message")).build());
        streams.add(call);
        // execute returns once the response starts; the body stays open and is read line by line.
        BufferedSource in = call.execute().body().source();
        // The first line is read and discarded before collecting, so the list holds only the lines
        // that follow it.
        in.readUtf8Line();
        // A copy-on-write list, because the reader thread adds lines while waitUntil predicates on
        // the test thread stream over it.
        List<String> lines = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readUtf8Line()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // cancelled by the test
            }
        });
        // A daemon thread, so a reader still blocked on the socket cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private Intent waitForStartedActivity() throws InterruptedException {
        // The one-element array lets the lambda keep the intent; getNextStartedActivity removes it
        // from the queue, so it must be saved when it is fetched.
        Intent[] started = new Intent[1];
        TestBackend.waitUntil(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        return started[0];
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void reportIsStoredAlertsVolunteersTextsContactsAndShowsTheWayToTheNearestHospital() throws Exception {
        // Listening starts before the report is made, because only lines read after this call are
        // collected.
        List<String> alerts = listenAsVolunteer();
        String token = openTab("maria", "Maria1234", LAT, LON);
        // Contacts of user 1; the last entry's phone is the expected SMS destination.
        JSONArray contacts = new JSONArray(TestBackend.call("GET", "/api/sms/users/1", null, token));
        assertEquals(ADDRESS, ((EditText) host.findViewById(R.id.address)).getText().toString());
        // nanoTime makes the doorbell unique, so this report can be told apart from events and
        // alerts left by earlier runs.
        String doorbell = "Doorbell " + System.nanoTime();
        ((EditText) host.findViewById(R.id.doorbell)).setText(doorbell);
        ((EditText) host.findViewById(R.id.textAgePeople)).setText("70");

        host.findViewById(R.id.createEventButton).performClick();
        assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Right after the click no multipart SMS has been recorded; the contact text arrives
        // later, so the next step polls for it.
        assertNull(sms().getLastSentMultipartTextMessageParams());   // 112 only when asked for

        TestBackend.waitUntil(() -> sms().getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams text = sms().getLastSentMultipartTextMessageParams();
        assertEquals(contacts.getJSONObject(contacts.length() - 1).getString("phone"), text.getDestinationAddress());
        // The parts are joined because divideMessage may split the text into several parts.
        String body = String.join("", text.getParts());
        assertTrue(body, body.startsWith("Emergency! I need help at:\n" + ADDRESS + "\nLocation on the map:\n"));
        // The map query is built from the string forms of LAT and LON.
        assertTrue(body.contains("https://www.google.com/maps/search/?api=1&query=" + LAT + "," + LON));

        Intent intent = waitForStartedActivity();
        assertEquals(HospitalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.spinner1_text_create), intent.getStringExtra("status"));
        HealthcareInstitute nearest = (HealthcareInstitute) intent.getSerializableExtra("nearestHealthInstitute");
        assertEquals("AHEPA University Hospital", nearest.getName());
        // A missing extra would read as 0 and fail the check; the stored distance is in metres,
        // hence the 5000 bound.
        double distance = intent.getDoubleExtra("minDistance", 0);
        assertTrue(distance > 0 && distance < 5000);

        String nikos = TestBackend.authenticate("nikos", "Nikos1234").getString("message");
        // Events within radius 1 of the report, asked for with the volunteer's token.
        JSONArray events = new JSONArray(TestBackend.call("GET", "/api/events/last?lat=" + LAT + "&lon=" + LON
                + "&radius=1&localDateTime=2024-01-01T00:00", null, nikos));
        JSONObject stored = null;
        // Scans every event and keeps the last one whose doorbell matches.
        for (int i = 0; i < events.length(); i++) {
            if (doorbell.equals(events.getJSONObject(i).optString("doorbell"))) {
                stored = events.getJSONObject(i);
            }
        }
        assertNotNull(stored);
        assertEquals(70, stored.getInt("ageVictim"));
        assertFalse(stored.optString("creationDate").isEmpty());
        // The alert reaches the volunteer stream asynchronously, so this waits until a line
        // carries the doorbell.
        TestBackend.waitUntil(() -> alerts.stream().anyMatch(line -> line.contains(doorbell)));

        // Builds HospitalActivity from the same intent the fragment started.
        HospitalActivity hospital = Robolectric.buildActivity(HospitalActivity.class, intent).setup().get();
        assertEquals("AHEPA University Hospital", ((TextView) hospital.findViewById(R.id.hospitalName)).getText().toString());
        // The activity shows the distance in kilometres: metres / 1000 put into the
        // hospital_distance format.
        assertEquals(hospital.getString(R.string.hospital_distance, distance / 1000),
                ((TextView) hospital.findViewById(R.id.hospitalDistance)).getText().toString());
        assertTrue(((TextView) hospital.findViewById(R.id.eventStatus)).getText().toString()
                .contains(app.getString(R.string.spinner1_text_create)));
        assertEquals(4, ((ListView) hospital.findViewById(R.id.hospitalsList)).getAdapter().getCount());
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) hospital.findViewById(R.id.mapViewHospital)).getMapAsync(googleMap -> map[0] = googleMap);
        // Waits until the activity has drawn at least one route on the map.
        TestBackend.waitUntil(() -> map[0] != null && !map[0].getPolylines().isEmpty());
        Polyline route = map[0].getPolylines().get(0);
        assertEquals(17, route.getWidth(), 0);
        assertEquals(new LatLng(LAT, LON), route.getPoints().get(0));
        // The route runs from the report location to the nearest institute's coordinates.
        assertEquals(new LatLng(nearest.getLat(), nearest.getLon()), route.getPoints().get(route.getPoints().size() - 1));
    }

    @Test
    public void theSettingsDecideWhoIsTold() throws Exception {
        // Only the 112 text is turned on; volunteer notifications and contact texts are turned
        // off.
        setPref("send_sms_112_pref", true);
        setPref("send_notification_pref", false);
        setPref("send_sms_pref", false);
        List<String> alerts = listenAsVolunteer();
        openTab("maria", "Maria1234", LAT, LON);
        String doorbell = "Doorbell " + System.nanoTime();
        ((EditText) host.findViewById(R.id.doorbell)).setText(doorbell);

        host.findViewById(R.id.createEventButton).performClick();
        // Read right after the click without polling, so the 112 text must be sent synchronously
        // on click.
        ShadowSmsManager.TextMultipartParams text = sms().getLastSentMultipartTextMessageParams();
        assertEquals("112", text.getDestinationAddress());
        String body = String.join("", text.getParts());
        assertTrue(body.contains(ADDRESS));
        assertTrue(body.contains(app.getString(R.string.spinner1_text_create)));
        assertTrue(body.contains("Maria Papadopoulou"));
        // Cleared so the null check below shows that no contact text followed.
        sms().clearLastSentMultipartTextMessageParams();

        // Waiting for HospitalActivity lets the report's background work finish before checking
        // that nothing else was sent.
        assertEquals(HospitalActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertNull(sms().getLastSentMultipartTextMessageParams());
        assertTrue(alerts.stream().noneMatch(line -> line.contains(doorbell)));
    }

    @Test
    public void withoutHospitalsOrContactsTheUserIsTold() throws Exception {
        openTab("giorgos", "Giorgos123", 45.0, -30.0);   // mid-Atlantic: no institute in range; no SMS contacts

        host.findViewById(R.id.createEventButton).performClick();
        // The contact toast and the no-hospitals dialog come from separate asynchronous results,
        // so both are polled together.
        TestBackend.waitUntil(() -> "Contacts not found".equals(ShadowToast.getTextOfLatestToast())
                && ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.no_hospitals).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.hospitals), shadowOf(dialog).getTitle());

        // The negative button opens a geo: view intent at the user's coordinates instead of the
        // hospital screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent maps = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The coordinates appear as Double.toString writes them, so 45.0 keeps its trailing zero.
        assertEquals("geo:45.0,-30.0", maps.getData().toString());
    }

    /** The nearest institute: the least OSRM distance under 150 km, else the first one with 150 km and 0 s. */
    @Test
    public void theNearestInstituteIsTheClosestUnderTheCap() throws Exception {
        setPref("send_notification_pref", false);
        setPref("send_sms_pref", false);
        openTab("maria", "Maria1234", LAT, LON);

        // Unsorted, with a tie: the first of the two closest, by its place in the list.
        Intent intent = chooseAmong(50, 5, -5, 20);
        assertEquals("H1", ((HealthcareInstitute) intent.getSerializableExtra("nearestHealthInstitute")).getName());
        assertEquals(5000, intent.getDoubleExtra("minDistance", 0), 1);
        assertEquals(5000 / (50 / 3.6), intent.getDoubleExtra("minDuration", 0), 1);
        // The full list of institutes is passed on, not only the chosen one.
        assertEquals(4, ((List<?>) intent.getSerializableExtra("nearestHealthInstitutesList")).size());

        // A second lookup on the same screen; 150 km itself is not under the cap: the first institute.
        intent = chooseAmong(200, 150);
        assertEquals("H0", ((HealthcareInstitute) intent.getSerializableExtra("nearestHealthInstitute")).getName());
        assertEquals(150000, intent.getDoubleExtra("minDistance", 0), 0);
        assertEquals(0, intent.getDoubleExtra("minDuration", -1), 0);
        assertEquals(2, ((List<?>) intent.getSerializableExtra("nearestHealthInstitutesList")).size());

        // An error object, or no institutes, in place of the list: the user is told.
        for (String reply : new String[]{"{\"statusCode\":500,\"message\":\"error\"}", "[]"}) {
            // postResult is given the same URL as the lookup, so each reply is handled as an
            // institutes result.
            fragment.postResult(reply, UtilVariables.URL + "/api/nearest/healthistitute");
            TestBackend.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(app.getString(R.string.no_hospitals), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // Dismissing it makes the next wait require a newly shown dialog rather than this one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    /** Answers the institutes lookup with institutes H0, H1... that many km north (south if negative) of the user. */
    private Intent chooseAmong(double... kmNorth) throws Exception {
        JSONArray institutes = new JSONArray();
        for (int i = 0; i < kmNorth.length; i++) {
            // The offset is the north distance in metres divided by a 6371000 m Earth radius, in
            // degrees; for 5 km that is 5000 / 6371000 ≈ 0.000785 rad ≈ 0.045°.
            institutes.put(new JSONObject().put("name", "H" + i).put("lon", LON)
                    .put("lat", LAT + Math.toDegrees(kmNorth[i] * 1000 / 6371000.0)));
        }
        // The reply skips the network; the test then waits for the HospitalActivity intent it
        // leads to.
        fragment.postResult(institutes.toString(), UtilVariables.URL + "/api/nearest/healthistitute");
        return waitForStartedActivity();
    }
}
