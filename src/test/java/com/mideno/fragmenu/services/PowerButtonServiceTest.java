/*
 * Exercises PowerButtonService's volume-key SOS flow. Each press is simulated as two
 * VOLUME_CHANGED broadcasts, and three presses at volume zero should open a confirmation dialog.
 * Confirming sends an event report to the backend, an alert on the nearest-volunteer stream and a
 * multipart SMS to each stored contact. Two shadows replace the geocoder, which returns a fixed
 * street address, and the SMS manager, which splits text into 153-character parts. Before each
 * test, startService grants permissions, sets a last known GPS fix and logs in. The tests cover
 * the full flow, an unreadable backend reply, press counting, the settings switch, and stopping
 * and destruction.
 */
package com.mideno.fragmenu.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.utilities.UtilVariables;
import com.star_zero.sse.EventHandler;
import com.star_zero.sse.EventSource;
import com.star_zero.sse.MessageEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** SOS from the volume keys: PowerButtonService with maria logged in, near Syntagma. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PowerButtonServiceTest.AthensGeocoder.class, PowerButtonServiceTest.SmsSplitter.class})
public class PowerButtonServiceTest {

    /** The device's geocoder: the street address of any place. */
    @Implements(Geocoder.class)
    public static class AthensGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns the same single address, so
         * texts and reports can be compared with one fixed string.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "Ermou 2, Athina 105 63");
            return Collections.singletonList(address);
        }
    }

    /**
     * The device's SMS manager (a fresh one, shadowed here whichever test made the default one);
     * Robolectric has no SMS service to ask how to split a text: parts of 153 characters.
     */
    @Implements(SmsManager.class)
    public static class SmsSplitter extends ShadowSmsManager {
        /**
         * Static so every getDefault call in the process returns the same manager, and the shadow
         * the test reads is the one the service sends through.
         */
        private static SmsManager device;

        @Implementation
        protected static SmsManager getDefault() {
            // Built lazily through reflection with the application context and subscription id 1,
            // because the shadowed getDefault replaces the framework's own lookup.
            if (device == null) {
                device = ReflectionHelpers.callConstructor(SmsManager.class,
                        ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()), ClassParameter.from(int.class, 1));
            }
            return device;
        }

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            // Cuts the text every 153 characters: a 400-character text gives parts of 153, 153 and
            // 94, and an empty text gives no parts at all.
            for (int i = 0; i < text.length(); i += 153) {
                parts.add(text.substring(i, Math.min(text.length(), i + 153)));
            }
            return parts;
        }
    }

    private Application app;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS);
        // This last known GPS fix is the starting point; the first test later moves the device to
        // show that the newest fix is the one reported.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.9755);
        here.setLongitude(23.7348);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TestBackend.login(app, "maria", "Maria1234");
    }

    /** One press of the volume key; the system reports a volume change twice a press. */
    private void pressVolumeKey(int volume) {
        for (int i = 0; i < 2; i++) {
            // Both broadcasts carry the same stream value. Idling the main looper afterwards runs
            // the receiver and any dialog before the caller checks.
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Returns the latest dialog only while it is showing, so a dismissed or cancelled dialog reads
    // as none.
    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void threePressesAtZeroThenSendReportTheEventAlertVolunteersAndTextTheContacts() throws Exception {
        List<String> alerts = new CopyOnWriteArrayList<>();
        // A volunteer's token subscribes to the nearest-volunteer stream. The open marker is
        // stored first, so alerts.get(1) is the first real alert.
        EventSource volunteerStream = new EventSource(UtilVariables.URL + "/api/android/receive/nearest/volunteer",
                Collections.singletonMap("LTT", "LifeTimeToken " + TestBackend.authenticate("nikos", "Nikos1234").getString("message")),
                new EventHandler() {
                    public void onOpen() {
                        alerts.add("open");
                    }

                    public void onMessage(MessageEvent event) {
                        alerts.add(event.getData());
                    }

                    public void onError(Exception e) {
                    }
                });
        volunteerStream.connect();
        TestBackend.waitUntil(() -> alerts.contains("open"));
        Robolectric.buildService(PowerButtonService.class).create().startCommand(0, 1);
        // maria has moved since the service started: the report and the texts give where she is now
        Location moved = new Location(LocationManager.NETWORK_PROVIDER);
        moved.setLatitude(37.9762);
        moved.setLongitude(23.7361);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(moved);
        // getDefault goes through SmsSplitter here, so this is the same manager the service sends
        // with.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The previous send, if any, is kept as a reference. The wait compares identities, so it
        // passes only once a new multipart message has been sent.
        Object before = sms.getLastSentMultipartTextMessageParams();

        pressVolumeKey(0);
        pressVolumeKey(0);
        pressVolumeKey(0);
        // The third press at zero opened the dialog; its positive button confirms the SOS.
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestBackend.waitUntil(() -> sms.getLastSentMultipartTextMessageParams() != before && alerts.size() > 1);
        volunteerStream.close();
        // one text a contact; the last goes to maria's second contact
        assertEquals("+306922222222", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The parts are joined back together so the check does not depend on the 153-character
        // split.
        String text = String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
        assertTrue(text, text.startsWith("Emergency! I need help at:\nErmou 2, Athina 105 63\nLocation on the map:\n"));
        // The map query uses the simulated 37.9762,23.7361 rather than the earlier last known fix
        // of 37.9755,23.7348.
        assertTrue(text, text.contains("https://www.google.com/maps/search/?api=1&query=37.9762,23.7361"));

        JSONObject alert = new JSONObject(alerts.get(1));
        assertEquals("maria", alert.getJSONObject("user").getString("username"));
        assertEquals(37.9762, alert.getDouble("lat"), 1e-9);

        String nikos = TestBackend.authenticate("nikos", "Nikos1234").getString("message");
        // The events query is centered on the starting fix with radius 10, and the newest event is
        // taken from the end of the array.
        JSONArray recent = new JSONArray(TestBackend.call("GET", "/api/events/last?lat=37.9755&lon=23.7348&radius=10", null, nikos));
        JSONObject event = recent.getJSONObject(recent.length() - 1);
        assertEquals("maria", event.getJSONObject("user").getString("username"));
        assertEquals("Ermou 2, Athina 105 63", event.getString("address"));
        assertEquals(23.7361, event.getDouble("lon"), 1e-9);
    }

    @Test
    public void anUnreadableEventReplyStillTextsTheContacts() throws Exception {
        // Calls postResult directly with an HTML body for the add-event URL, so the event reply
        // cannot be read as JSON.
        PowerButtonService service = Robolectric.buildService(PowerButtonService.class).create().startCommand(0, 1).get();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Object before = sms.getLastSentMultipartTextMessageParams();
        service.postResult("<html>Bad Gateway</html>", UtilVariables.URL + "/api/events/add");
        // The contacts are still texted, and the last text again goes to the second contact.
        TestBackend.waitUntil(() -> sms.getLastSentMultipartTextMessageParams() != before);
        assertEquals("+306922222222", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void onlyTheThirdPressAtZeroOpensTheDialogAndCancelCountsAgain() {
        // started twice, as the app does from each screen: still one count a press
        Robolectric.buildService(PowerButtonService.class).create().startCommand(0, 1).startCommand(0, 2);
        pressVolumeKey(0);
        pressVolumeKey(0);
        pressVolumeKey(3);      // up from zero: no count
        pressVolumeKey(0);      // down to zero is a change: no count
        // Trace: the two presses at zero count 2, the rise to 3 and the fall back to 0 add
        // nothing, so the next press at zero is the third count.
        assertEquals(null, shownDialog());
        pressVolumeKey(0);
        AlertDialog first = shownDialog();
        // After cancel, two presses at zero open nothing and the third opens a new dialog, so
        // cancelling restarts the count from zero.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());

        pressVolumeKey(0);
        pressVolumeKey(0);
        assertEquals(null, shownDialog());
        pressVolumeKey(0);
        assertTrue(shownDialog() != null && shownDialog() != first);
    }

    @Test
    public void noDialogWithTheEmergencyServiceSettingOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("emergency_service_pref", false).commit();
        Robolectric.buildService(PowerButtonService.class).create().startCommand(0, 1);
        for (int i = 0; i < 3; i++) {
            pressVolumeKey(0);
        }
        assertEquals(null, shownDialog());
        // switched on again: the next three presses open it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("emergency_service_pref", true).commit();
        for (int i = 0; i < 3; i++) {
            pressVolumeKey(0);
        }
        assertTrue(shownDialog() != null);
    }

    @Test
    public void theStopActionEndsTheServiceForGoodAndADestroyedServiceListensNoMore() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The intent carries the service's own stop action constant.
        Intent stop = new Intent(app, PowerButtonService.class).setAction(PowerButtonService.ACTION_STOP_FOREGROUND_SERVICE);
        ServiceController<PowerButtonService> stopped = Robolectric.buildService(PowerButtonService.class, stop).create().startCommand(0, 1);
        for (int i = 0; i < 3; i++) {
            pressVolumeKey(0);
        }
        // A service started with the stop action reacts to no press.
        assertEquals(null, shownDialog());
        stopped.destroy();
        // Destroying after a user's stop leaves no alarm scheduled and no location listener
        // registered.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // A second instance, started normally and destroyed at once, must also drop its volume
        // receiver and its location listener.
        Robolectric.buildService(PowerButtonService.class).create().startCommand(0, 1).destroy();
        for (int i = 0; i < 3; i++) {
            pressVolumeKey(0);
        }
        assertEquals(null, shownDialog());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // the system ended it, not the user: it is started again
        assertTrue(shadowOf(alarms.getNextScheduledAlarm().operation).isServiceIntent());
    }
}
