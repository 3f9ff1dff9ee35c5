/*
 * Drives the volunteer and user alert screens under Robolectric against the backend reached
 * through TestBackend. Each test builds an Event from hand-made JSON and opens a screen with the
 * extras a notification launch carries. It then changes server state through REST calls and waits
 * until the screen's map markers, labels, list rows or toasts follow. setUp grants permissions and
 * fixes the device at LAT/LON before logging nikos in. Every opened screen is recorded so
 * closeStreams can close its EventSource fields after each test. The last test checks
 * DirectionsJSONParser against a route fetched from the OSRM server.
 */
package com.mideno.fragmenu.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dpizarro.autolabel.library.AutoLabelUI;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.activities.MainActivity;
import com.mideno.fragmenu.activities.ReceiveNotificationActivityUser;
import com.mideno.fragmenu.activities.ReceiveNotificationActivityVolunteer;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.utilities.DirectionsJSONParser;
import com.mideno.fragmenu.utilities.UtilVariables;
import com.star_zero.sse.EventSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** The alert screens a notification opens: the volunteer's (RNV) and the user's (RNU). */
@RunWith(RobolectricTestRunner.class)
public class ReceiveNotificationScreensTest {

    // where the volunteer nikos is
    private static final double LAT = 37.9760, LON = 23.7350;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Nanosecond clock text appended to every event address, so events posted by separate runs
     * against the same backend stay distinguishable.
     */
    private final String tag = Long.toString(System.nanoTime());
    private final Gson gson = new Gson();
    /**
     * Every activity built by open is added here, and closeStreams walks this list after each
     * test.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * Token returned by logging nikos in during setUp; the user-screen test posts nikos's take-up
     * with it.
     */
    private String nikos;

    @Before
    public void setUp() throws Exception {
        // The location grants let the screens read the simulated fix. CALL_PHONE lets the victim
        // info-window tap start the ACTION_CALL intent that the first test inspects.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        // This simulated fix is where the route polyline must start in the first test, within 1e-5
        // degrees.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        nikos = TestBackend.login(app, "nikos", "Nikos1234");
    }

    @After
    public void closeStreams() throws Exception {
        // Reflection is used because the screens keep their streams in their own fields. Only
        // fields whose declared type is exactly EventSource match, so a field typed as a subclass
        // or supertype is passed over.
        for (Activity screen : screens) {
            for (Field field : screen.getClass().getDeclaredFields()) {
                if (field.getType() == EventSource.class) {
                    field.setAccessible(true);
                    ((EventSource) field.get(screen)).close();
                }
            }
        }
    }

    /**
     * The event is built as JSON and round-tripped through Gson, so the Event has the shape of one
     * parsed from the server. When type is null, JSONObject.put removes the key, so the event
     * carries no characterization. blood is true, which the first test reads back from the blood
     * checkbox.
     */
    private Event event(JSONObject victim, double lat, double lon, String address, String type) throws Exception {
        JSONObject event = new JSONObject().put("lat", lat).put("lon", lon).put("status", "Cardiac arrest").put("address", address)
                .put("doorbell", "Papadopoulou").put("floor", "2").put("ageVictim", 70).put("persons", 1).put("blood", true)
                .put("type", type).put("user", victim);
        return gson.fromJson(event.toString(), Event.class);
    }

    /** The screen as the notification opens it. */
    private <T extends Activity> T open(Class<T> screen, Event event) {
        // The event travels as an intent extra, and fromActivity names the notification service as
        // the launcher, as a real notification tap would.
        Intent intent = new Intent(app, screen).putExtra("event", event).putExtra("fromActivity", "NotifyNearestService");
        // setup() runs create, start, resume and makes the screen visible, so its views and
        // streams exist before the test touches them.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        screens.add(activity);
        return activity;
    }

    private static GoogleMap map(Activity screen) throws InterruptedException {
        // getMapAsync delivers the map to a callback, so a one-element array lets the lambda store
        // it and the wait below blocks until the callback has run.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.mapViewNotification)).getMapAsync(m -> map[0] = m);
        TestBackend.waitUntil(() -> map[0] != null);
        return map[0];
    }

    private static List<Marker> markers(GoogleMap map, int drawable) {
        // Markers are told apart only by icon: each marker's icon is compared with a fresh
        // descriptor built from the same drawable, so two kinds drawn with one drawable could not
        // be separated.
        return map.getMarkers().stream().filter(m -> m.getIcon().equals(BitmapDescriptorFactory.fromResource(drawable))).collect(Collectors.toList());
    }

    /** Waits until this many of the screen's streams are open. */
    private static void waitForStreams(int count) throws InterruptedException {
        // Counts every log entry in the test whose message is exactly "Open". The count must match
        // exactly, so it includes every stream any screen opened so far.
        TestBackend.waitUntil(() -> ShadowLog.getLogs().stream().filter(l -> "Open".equals(l.msg)).count() == count);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String takeUp(Event event, String volunteer, boolean finish) throws Exception {
        // Builds the take-up body: the event re-serialised to JSON, the volunteer JSON text as the
        // server returned it, and a fixed take-up time.
        JSONObject takeUp = new JSONObject().put("event", new JSONObject(new Gson().toJson(event)))
                .put("volunteerEventTakeUp", new JSONObject(volunteer)).put("takeUpDate", "01/01/2024 10:00:00");
        // With finish false, put with a null value removes finishDate, so one builder yields
        // either an open take-up or a finished one.
        return takeUp.put("finishDate", finish ? "01/01/2024 10:30:00" : null).toString();
    }

    private static void location(String username, double lat, double lon, String token) throws Exception {
        // Posts a user's new position under that user's token; the screens only see it through
        // their streams.
        TestBackend.call("POST", "/api/android/update/userlocation",
                new JSONObject().put("lat", lat).put("lon", lon).put("username", username).toString(), token);
    }

    @Test
    public void volunteerScreenShowsTheEventTheWayTheAedsAndCallsTheVictim() throws Exception {
        // maria is the victim here, and her user object supplies the phoneNumber checked in the
        // call intent.
        JSONObject maria = TestBackend.authenticate("maria", "Maria1234").getJSONObject("user");
        Event event = event(maria, 37.9790, 23.7310, "Ermou 10 " + tag, "Extremely Emergent");
        ReceiveNotificationActivityVolunteer screen = open(ReceiveNotificationActivityVolunteer.class, event);
        GoogleMap map = map(screen);
        // The route polyline and the AED markers arrive asynchronously, so the test waits for both
        // before asserting on the map.
        TestBackend.waitUntil(() -> map.getPolylines().size() == 1 && !markers(map, R.drawable.aed_marker_green).isEmpty());

        // The address label is the prefix string followed by the raw address, with no separator
        // added.
        assertEquals(app.getString(R.string.address_text_notification) + event.getAddress(), text(screen.findViewById(R.id.eventAddress)));
        assertTrue(((CheckBox) screen.findViewById(R.id.bloodCheck)).isChecked());
        AutoLabelUI label = screen.findViewById(R.id.label_view_characterized);
        // A characterized event shows exactly one label holding its type and also raises a toast
        // naming it.
        assertEquals(1, label.getChildCount());
        assertEquals("Extremely Emergent", ((TextView) label.getChildAt(0)).getText().toString());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.characterized_as) + "Extremely Emergent"));
        // verified and unverified AEDs around the event
        assertFalse(markers(map, R.drawable.aed_marker_red).isEmpty());
        // the way from the volunteer to the victim
        List<LatLng> way = map.getPolylines().get(0).getPoints();
        // The way runs from the simulated device fix (LAT, LON) to the event position, each end
        // checked within 1e-5 degrees.
        assertEquals(LAT, way.get(0).latitude, 1e-5);
        assertEquals(LON, way.get(0).longitude, 1e-5);
        assertEquals(event.getLat(), way.get(way.size() - 1).latitude, 1e-5);
        assertEquals(event.getLon(), way.get(way.size() - 1).longitude, 1e-5);

        Marker victim = markers(map, R.drawable.victim_marker).get(0);
        // Tapping the victim marker's info window must start a call to the victim's phone number.
        map.clickInfoWindow(victim);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + maria.getString("phoneNumber")), call.getData());

        // Back is refused: the activity does not finish and the not_allow_back toast is shown
        // instead.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.not_allow_back), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volunteerTakesTheEventUpAndFinishesIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);   // approximate location only: no victim marker
        JSONObject answer = TestBackend.authenticate("maria", "Maria1234"), maria = answer.getJSONObject("user");
        // A null type leaves the event uncharacterized.
        Event event = event(maria, 37.9800, 23.7320, "Aiolou 5 " + tag, null);
        ReceiveNotificationActivityVolunteer screen = open(ReceiveNotificationActivityVolunteer.class, event);
        GoogleMap map = map(screen);
        // All three streams must be open before the victim moves, or the move could be published
        // before any listener exists.
        waitForStreams(3);
        // answer's message field is maria's token. The new latitude 37.98013 lies 0.00013 degrees
        // north of the event's 37.9800.
        location("maria", 37.98013, 23.7320, answer.getString("message"));   // the victim moves
        // The move counts as received once any log line contains the new latitude text.
        TestBackend.waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("37.98013")));

        Button button = screen.findViewById(R.id.receiveEventButton);
        // The first click takes the event up. The screen hears its own take-up back, as a toast
        // plus one rescuer marker, and the button text turns to the finish label.
        button.performClick();
        String tookUp = app.getString(R.string.takeup_event1) + " " + event.getAddress() + ". " + app.getString(R.string.takeup_event2) + event.getStatus();
        // the take-up comes back on the stream every screen of this victim hears
        TestBackend.waitUntil(() -> ShadowToast.showedToast(tookUp) && markers(map, R.drawable.rescuer).size() == 1);
        assertEquals(app.getString(R.string.finish_event_volunteer), button.getText().toString());

        button.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(button.isEnabled());
        // The finish toast arrives after the server answers, so it is waited for instead of
        // asserted at once.
        TestBackend.waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.finish_event)));
    }

    @Test
    public void othersTakeUpsMovesAndTheCharacterizationReachTheVolunteerScreen() throws Exception {
        JSONObject giorgos = TestBackend.authenticate("giorgos", "Giorgos123");
        String giorgosToken = giorgos.getString("message");
        JSONObject victim = giorgos.getJSONObject("user");
        Event event = event(victim, 37.9700, 23.7400, "Stadiou 7 " + tag, null);
        // The event is stored on the server first because the characterize call needs its id,
        // which comes back in the reply's message field.
        String eventId = new JSONObject(TestBackend.call("POST", "/api/events/add", gson.toJson(event), giorgosToken)).getString("message");
        ReceiveNotificationActivityVolunteer screen = open(ReceiveNotificationActivityVolunteer.class, event);
        GoogleMap map = map(screen);
        waitForStreams(3);

        String eleni = TestBackend.authenticate("eleni", "Default123").getString("message");
        // The volunteer record is fetched as raw JSON text and placed as-is inside the take-up
        // body.
        String eleniVolunteer = TestBackend.call("GET", "/api/volunteer/user/3", null, eleni);
        TestBackend.call("POST", "/api/event/volunteer/takup/add/", takeUp(event, eleniVolunteer, false), eleni);
        // Another volunteer's take-up appears as one rescuer marker, titled with her name and with
        // her organisation as snippet, plus the volunteer_takeup toast.
        TestBackend.waitUntil(() -> markers(map, R.drawable.rescuer).size() == 1);
        Marker rescuer = markers(map, R.drawable.rescuer).get(0);
        assertTrue(rescuer.getTitle().contains("Eleni"));
        assertEquals("Piraeus First Aid Corps", rescuer.getSnippet());
        assertEquals(app.getString(R.string.volunteer_takeup), ShadowToast.getTextOfLatestToast());

        location("eleni", 37.9425, 23.6470, eleni);
        // The rescuer marker must move to the exact reported position, since LatLng equality has
        // no tolerance.
        TestBackend.waitUntil(() -> rescuer.getPosition().equals(new LatLng(37.9425, 23.6470)));
        Marker victimMarker = markers(map, R.drawable.victim_marker).get(0);
        // The victim moves 0.0005 degrees north of the latitude stored in the victim's user JSON.
        LatLng moved = new LatLng(victim.getDouble("lat") + 0.0005, victim.getDouble("lon"));
        location("giorgos", moved.latitude, moved.longitude, giorgosToken);
        TestBackend.waitUntil(() -> victimMarker.getPosition().equals(moved));

        // Characterizing the stored event replaces the screen's empty label area with one label
        // holding the new type.
        TestBackend.call("POST", "/api/events/characterize/" + eventId, "{\"type\":\"Emergency\"}", giorgosToken);
        AutoLabelUI label = screen.findViewById(R.id.label_view_characterized);
        TestBackend.waitUntil(() -> label.getChildCount() == 1);
        assertEquals("Emergency", ((TextView) label.getChildAt(0)).getText().toString());

        // A finished take-up ends the event on this screen: finish toast, MainActivity started,
        // activity finishing.
        TestBackend.call("POST", "/api/event/volunteer/takup/add/", takeUp(event, eleniVolunteer, true), eleni);
        TestBackend.waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.finish_event)));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // the screen closes, and with it the stream of moves
        assertTrue(screen.isFinishing());
        // A later move is posted, given 300 ms and a looper idle to land, yet the victim marker
        // must stay put, showing the move stream no longer acts on the closed screen.
        location("giorgos", moved.latitude + 0.0005, moved.longitude, giorgosToken);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(moved, victimMarker.getPosition());
    }

    @Test
    public void userScreenListsTheVolunteersAsTheyTakeTheEventUp() throws Exception {
        JSONObject dimitra = TestBackend.authenticate("dimitra", "Dimitra123").getJSONObject("user");
        Event event = event(dimitra, 37.9850, 23.7400, "Patision 40 " + tag, null);
        String eleni = TestBackend.authenticate("eleni", "Default123").getString("message");
        String eleniVolunteer = TestBackend.call("GET", "/api/volunteer/user/3", null, eleni);
        // This take-up is posted before the screen opens, so the list must load it at start rather
        // than hear it on the stream.
        TestBackend.call("POST", "/api/event/volunteer/takup/add/", takeUp(event, eleniVolunteer, false), eleni);

        ReceiveNotificationActivityUser screen = open(ReceiveNotificationActivityUser.class, event);
        assertEquals(app.getString(R.string.address_text_notification) + event.getAddress(), text(screen.findViewById(R.id.eventAddress)));
        assertEquals(1, markers(map(screen), R.drawable.victim_marker).size());
        RecyclerView.Adapter list = ((RecyclerView) screen.findViewById(R.id.recyclerViewTakeUp)).getAdapter();
        TestBackend.waitUntil(() -> list.getItemCount() == 1);
        // A row is created and bound by hand for position 0 rather than by laying the RecyclerView
        // out.
        RecyclerView.ViewHolder row = list.createViewHolder(screen.findViewById(R.id.recyclerViewTakeUp), 0);
        list.bindViewHolder(row, 0);
        assertEquals("Eleni Nikolaou", text(row.itemView.findViewById(R.id.volunteerTextName)));
        assertEquals("Piraeus First Aid Corps", text(row.itemView.findViewById(R.id.buildingTextName)));

        // The user screen opens one stream, which must be open before nikos's take-up is posted so
        // the list hears it live and grows to 2.
        waitForStreams(1);
        // nikos's volunteer JSON is read from the default shared preferences under "Volunteer".
        String nikosVolunteer = PreferenceManager.getDefaultSharedPreferences(app).getString("Volunteer", null);
        TestBackend.call("POST", "/api/event/volunteer/takup/add/", takeUp(event, nikosVolunteer, false), nikos);
        TestBackend.waitUntil(() -> list.getItemCount() == 2);

        // the event is over when a volunteer finishes it
        TestBackend.call("POST", "/api/event/volunteer/takup/add/", takeUp(event, eleniVolunteer, true), eleni);
        TestBackend.call("POST", "/api/event/volunteer/takup/add/", takeUp(event, nikosVolunteer, true), nikos);
        // Only after both take-ups are finished does the test wait for the finish toast and the
        // return to MainActivity.
        TestBackend.waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.finish_event)));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void directionsParserReadsTheRouteTheServerComputed() throws Exception {
        JSONObject reply;
        // The OSRM URL takes lon,lat pairs; the start equals LAT/LON and steps=true asks for turn
        // steps.
        try (InputStream in = new URL(UtilVariables.OSRMURL + "/route/v1/driving/23.735,37.976;23.7275,37.9838?steps=true").openStream()) {
            reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject route = reply.getJSONArray("routes").getJSONObject(0);
        // parse returns one path per route in the reply, and this reply holds one.
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(reply);
        assertEquals(1, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        // Each path is laid out as entry 0 distance, entry 1 duration, then point entries.
        // Distance and duration must equal the string form of the raw JSON values.
        assertEquals(route.get("distance").toString(), path.get(0).get("distance"));
        assertEquals(route.get("duration").toString(), path.get(1).get("duration"));
        // Four entries means exactly two points, whose lat and lng match the requested start and
        // end within 1e-5.
        assertEquals(4, path.size());
        assertEquals(37.976, Double.parseDouble(path.get(2).get("lat")), 1e-5);
        assertEquals(23.735, Double.parseDouble(path.get(2).get("lng")), 1e-5);
        assertEquals(37.9838, Double.parseDouble(path.get(3).get("lat")), 1e-5);
        assertEquals(23.7275, Double.parseDouble(path.get(3).get("lng")), 1e-5);
    }
}
