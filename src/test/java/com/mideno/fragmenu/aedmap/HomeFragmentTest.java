/*
 * Hosts HomeFragment in a bare AppCompatActivity, gives the device location permission and a last
 * known GPS position, and captures the GoogleMap once getMapAsync delivers it. Tests then wait on
 * markers for the AEDs the tab loads around the device and caches in the aeds preference, coloured
 * by verification. They click markers and info windows to check the shown fields and the intents
 * started, place a new AED through the add button and a snackbar, and check the dialog a volunteer
 * gets for a recent event. The class-wide Geocoder shadow answers every lookup with one address.
 */
package com.mideno.fragmenu.aedmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.activities.AddAedActivity;
import com.mideno.fragmenu.activities.GetSpecialInformationAed;
import com.mideno.fragmenu.activities.ReceiveNotificationActivityVolunteer;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.navigation.HomeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The map tab (HomeFragment, hosted as MainActivity hosts it: added through the FragmentManager). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeFragmentTest.GeocoderWithAddress.class)
public class HomeFragmentTest {

    /** The device's geocoder: an address for every place (the tab sets up its info windows only then). */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // The Address carries only the coordinates; every other field stays unset.
            Address address = new Address(Locale.getDefault());
            address.setLatitude(lat);
            address.setLongitude(lon);
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the host activity, kept to pause and resume it and to read the intents it
     * starts.
     */
    private ActivityController<AppCompatActivity> host;
    /**
     * Set from the getMapAsync callback. It stays null until the map is ready, which the tests
     * poll for.
     */
    private GoogleMap map;

    /** Logs in, puts the device at lat/lon with location permission, and opens the tab. */
    private void openTab(String user, String password, double lat, double lon) throws Exception {
        // The returned token is not kept here; later code reads the stored jwt from the default
        // preferences instead.
        TestBackend.login(app, user, password);
        showTab(lat, lon);
        TestBackend.waitUntil(() -> map != null);
    }

    /** Puts the device at lat/lon with location permission and adds the tab, whose map is not ready yet. */
    private void showTab(double lat, double lon) {
        // Permission and position are set before the fragment is added, so the tab finds both when
        // it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        HomeFragment fragment = new HomeFragment();
        // commitNow attaches the fragment synchronously, so requireView on the next line already
        // returns its view.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ((MapView) fragment.requireView().findViewById(R.id.mapView)).getMapAsync(m -> map = m);
    }

    private Marker markerOf(int aedId) {
        for (Marker marker : map.getMarkers()) {
            // Untagged markers are skipped. AED markers carry their id as the tag.
            if (marker.getTag() != null && (int) marker.getTag() == aedId) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void theTabShowsTheAedsAroundColouredByVerificationWithTheirInfoWindowsAndDetails() throws Exception {
        // The tab must still load the AEDs around and replace this cached value, which the check
        // on the stored JSON below confirms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("aeds", "null").commit();   // a cached list of none
        openTab("maria", "Maria1234", 37.9838, 23.7275);
        // Marker 5 appearing is taken as the sign that the fetched list has been drawn.
        TestBackend.waitUntil(() -> markerOf(5) != null);
        for (int id = 1; id <= 5; id++) {
            // AEDs 3 and 4 are expected red and the rest green. AED 3 is the unverified one in
            // AedScreensTest, and an AED just added by a user is also red.
            float hue = id == 3 || id == 4 ? BitmapDescriptorFactory.HUE_RED : BitmapDescriptorFactory.HUE_GREEN;
            assertEquals(BitmapDescriptorFactory.defaultMarker(hue), markerOf(id).getIcon());
        }
        String cached = PreferenceManager.getDefaultSharedPreferences(app).getString("aeds", "");
        assertTrue(cached.contains("\"name\":\"Omonia Square AED\""));

        Marker omonia = markerOf(4);
        // Clicking the marker opens its info window, whose fields are found inside the MapView.
        map.clickMarker(omonia);
        MapView mapView = host.get().findViewById(R.id.mapView);
        assertEquals("Omonia Square AED", ((TextView) mapView.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Kiosk at the square", ((TextView) mapView.findViewById(R.id.textViewDescription)).getText().toString());
        assertEquals("Automatic", ((TextView) mapView.findViewById(R.id.textViewType)).getText().toString());
        assertEquals("Philips", ((TextView) mapView.findViewById(R.id.textViewBrand)).getText().toString());

        // Tapping the window starts the details screen with the AED and the device's position as
        // extras.
        map.clickInfoWindow(omonia);
        Intent details = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(GetSpecialInformationAed.class.getName(), details.getComponent().getClassName());
        assertEquals(4, ((AED) details.getSerializableExtra("aed")).getAed_id());
        assertEquals(37.9838, details.getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void noAedsAroundIsSaid() throws Exception {
        // A position where the server returns no AEDs. The tab must show the no_aeds toast, draw
        // no markers and cache an empty array.
        openTab("maria", "Maria1234", -45.0, -120.0);
        TestBackend.waitUntil(() -> app.getString(R.string.no_aeds).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.getMarkers().isEmpty());
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("aeds", ""));
    }

    @Test
    public void withoutAStoredUserTheTabOpensAndAnAddTappedBeforeTheMapIsReadyPlacesItsMarker() throws Exception {
        // No login runs here, so no user is stored, and the add button is tapped before the map
        // callback has run.
        showTab(AedScreensTest.LAT, AedScreensTest.LON);
        host.get().findViewById(R.id.imageButtonAdd).performClick();
        String title = app.getString(R.string.aed_location);
        // The placement marker appears only once the map is ready, so this one wait covers both.
        TestBackend.waitUntil(() -> map != null && map.getMarkers().stream().anyMatch(m -> title.equals(m.getTitle())));
        // Removing the cached list before the click checks that the info window still fills with
        // no list stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("aeds").commit();   // no AED list stored yet
        map.clickMarker(map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get());
        assertEquals(title, ((TextView) host.get().findViewById(R.id.mapView).findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void anAedPlacedOnTheMapIsAddedAndThenShown() throws Exception {
        openTab("maria", "Maria1234", AedScreensTest.LAT, AedScreensTest.LON);
        host.get().findViewById(R.id.imageButtonAdd).performClick();
        // The newest marker is the placement marker the add button just made.
        Marker placing = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(app.getString(R.string.aed_location), placing.getTitle());

        LatLng spot = new LatLng(38.2490, 21.7390);
        // The placement marker follows the camera target, so after this move it must sit at spot.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(spot).zoom(17).build()));
        assertEquals(spot, placing.getPosition());
        // The place is confirmed through the snackbar's action, found by the Material library's id
        // once it is shown.
        TestBackend.waitUntil(() -> host.get().findViewById(com.google.android.material.R.id.snackbar_action) != null);
        host.get().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent add = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(AddAedActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(spot.latitude, add.getDoubleExtra("lat", 0), 1e-9);

        AddAedActivity form = Robolectric.buildActivity(AddAedActivity.class, add).setup().get();
        String name = "Placed " + System.nanoTime();
        ((EditText) form.findViewById(R.id.editName)).setText(name);
        form.findViewById(R.id.saveAedButton).performClick();
        TestBackend.waitUntil(form::isFinishing);

        // Pausing and resuming the host makes the tab load again. The new AED must then show as a
        // red marker at spot, and the placement marker must be gone.
        host.pause().resume();
        TestBackend.waitUntil(() -> map.getMarkers().stream().anyMatch(m -> name.equals(m.getTitle())));
        Marker placed = map.getMarkers().stream().filter(m -> name.equals(m.getTitle())).findFirst().get();
        assertEquals(spot, placed.getPosition());
        assertEquals(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED), placed.getIcon());
        assertTrue(map.getMarkers().stream().noneMatch(m -> app.getString(R.string.aed_location).equals(m.getTitle())));
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("jwt", "");
        // The new name is looked up in user 1's list on the server.
        assertTrue(TestBackend.call("GET", "/api/aeds/users/1", null, token).contains(name));
    }

    @Test
    public void aVolunteerGetsADialogForARecentEventNearbyThatOpensTheAlertScreen() throws Exception {
        // authenticate only returns a token and stores no login on the device, so the tab below
        // logs in as the volunteer account alone.
        String victim = TestBackend.authenticate("maria", "Maria1234").getString("message");
        // The timestamped address picks out this run's event among dialogs for other recent
        // events.
        String address = "Athinas " + System.nanoTime();
        JSONObject event = new JSONObject().put("lat", 37.977).put("lon", 23.736).put("status", "Cardiac arrest")
                .put("address", address).put("city", "Athens").put("persons", 1);
        TestBackend.call("POST", "/api/events/add", event.toString(), victim);

        try {
            openTab("nikos", "Nikos1234", 37.976, 23.735);
            AlertDialog[] dialog = new AlertDialog[1];
            // Several dialogs may be shown; the one whose message contains this address is kept.
            TestBackend.waitUntil(() -> {
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    if (shown instanceof AlertDialog && String.valueOf(((ShadowAlertDialog) Shadow.extract(shown)).getMessage()).contains(address)) {
                        dialog[0] = (AlertDialog) shown;
                    }
                }
                return dialog[0] != null;
            });
            dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent alert = shadowOf(host.get()).getNextStartedActivity();
            // Other intents may have been started first, so they are skipped until the volunteer
            // alert screen's intent is found.
            while (alert != null && (alert.getComponent() == null || !ReceiveNotificationActivityVolunteer.class.getName().equals(alert.getComponent().getClassName()))) {
                alert = shadowOf(host.get()).getNextStartedActivity();
            }
            assertNotNull(alert);
            assertEquals(address, ((Event) alert.getSerializableExtra("event")).getAddress());
        } finally {
            // a finished event is no longer among the recent ones (other tests' volunteers are not alerted)
            String finish = new JSONObject().put("event", new JSONObject().put("user", 1)).put("takeUpDate", "01/01/2024 10:00:00")
                    .put("finishDate", "01/01/2024 10:05:00").toString();
            // Sent in finally, so the event is closed even when an assertion above fails.
            TestBackend.call("POST", "/api/event/volunteer/takup/add/", finish, TestBackend.authenticate("nikos", "Nikos1234").getString("message"));
        }
    }
}
