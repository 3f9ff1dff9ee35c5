/*
 * Runs NotifyNearestService under Robolectric against the backend. start() creates and starts the
 * service, feeds it the volunteer's position and waits until the log shows its event stream
 * opening. Events are posted as another user, and the notifications they raise are found by their
 * text, an address tagged per run. Checks cover the alert's channel, intents, alarm, vibration,
 * wake lock and ringer; the radius and own-event filters; recent events at start; and cleanup and
 * restart scheduling on destroy. Two opt-in shadows model Do Not Disturb and a permission-checked
 * location service, and tearDown closes any open stream through reflection.
 */
package com.mideno.fragmenu.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;


import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.activities.ReceiveNotificationActivityVolunteer;
import com.mideno.fragmenu.entity.Event;
import com.mideno.fragmenu.services.NotifyNearestService;
import com.mideno.fragmenu.services.OnAlarmReceiver;
import com.star_zero.sse.EventSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The volunteer's alert service: events of other users inside the radius raise the alert notification. */
@RunWith(RobolectricTestRunner.class)
public class NotifyNearestServiceTest {

    // where the volunteer nikos (radius 10 km) is, on the device and on the server
    private static final double LAT = 37.9760, LON = 23.7350;
    // degrees of latitude per km on the sphere the app measures with
    private static final double DEG_PER_KM = 180 / (Math.PI * 6371);

    /** Do Not Disturb is on and the app has no policy access: the device refuses to change the ringer mode. */
    @Implements(AudioManager.class)
    public static class DoNotDisturb extends ShadowAudioManager {
        @Implementation
        protected void setRingerMode(int mode) {
            // Every ringer-mode change throws, as a device refuses it without Do Not Disturb
            // access.
            throw new SecurityException("Not allowed to change Do Not Disturb state");
        }
    }

    /** The device's location service: no updates without a location permission, as Android enforces. */
    @Implements(LocationManager.class)
    public static class PermissionChecked extends ShadowLocationManager {
        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            // Only the coarse permission is checked; without it the shadow throws before
            // registering the listener.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Appended to every address, so notifications from other tests or runs don't match.
     */
    private final String tag = Long.toString(System.nanoTime());
    private String nikos;
    private String maria;
    /**
     * Set by start() and by the tests that build the service themselves, so tearDown can reach the
     * running instance.
     */
    private ServiceController<NotifyNearestService> service;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        nikos = TestBackend.login(app, "nikos", "Nikos1234");
        // Token of the other user, taken without storing a login on the device, which stays logged
        // in as the volunteer.
        maria = TestBackend.authenticate("maria", "Maria1234").getString("message");
    }

    @After
    public void tearDown() throws Exception {
        // eventSource is private, so reflection reaches it. Closing it keeps the stream from
        // running on after the test.
        Field field = NotifyNearestService.class.getDeclaredField("eventSource");
        field.setAccessible(true);
        // service stays null in tests that build no service, and the field can still be null if
        // the stream never opened.
        if (service != null && field.get(service.get()) != null) {
            ((EventSource) field.get(service.get())).close();
        }
    }

    /** Starts the service at the volunteer's place and waits until it listens for events. */
    private NotifyNearestService start() throws Exception {
        // Earlier open lines are counted first, so only a new one counts as this start's stream
        // opening.
        long opened = ShadowLog.getLogsForTag("TAG").stream().filter(l -> l.msg.contains("NotifyNearest Open")).count();
        service = Robolectric.buildService(NotifyNearestService.class).create().startCommand(0, 1);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        // The service receives the volunteer's position through its location listener; the wait
        // below then needs one more open log line than before.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TestBackend.waitUntil(() -> ShadowLog.getLogsForTag("TAG").stream().filter(l -> l.msg.contains("NotifyNearest Open")).count() > opened);
        return service.get();
    }

    private static String event(double km, double lonOffset, String address) throws Exception {
        // Latitude moves north by km times DEG_PER_KM, about 0.008993 degrees per km, so 2 km adds
        // 0.017986 to 37.976. The longitude offset is added in degrees as given.
        return new JSONObject().put("lat", LAT + km * DEG_PER_KM).put("lon", LON + lonOffset).put("status", "Cardiac arrest")
                .put("address", address).put("doorbell", "Papadopoulou").put("floor", "2").put("ageVictim", 70).put("persons", 1).toString();
    }

    private List<Notification> alertsFor(String address) {
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // The whole notification text must equal the address, so the tag in it keeps the match
            // exact.
            if (address.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                found.add(n);
            }
        }
        return found;
    }

    @Test
    public void eventNearbyRaisesTheAlertThatOpensTheVolunteerScreen() throws Exception {
        start();
        String address = "Ermou 12 " + tag;
        // Posted with the other user's token through the volunteer notify endpoint, about 2 km
        // north of the volunteer.
        TestBackend.call("POST", "/api/android/notify/nearest/volunteer", event(2, 0.0011, address), maria);
        TestBackend.waitUntil(() -> alertsFor(address).size() == 1);

        Notification alert = alertsFor(address).get(0);
        NotificationChannel channel = notifications.getNotificationChannel(alert.getChannelId());
        // The alert's channel must use high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // the channel's sound is this app's alarm
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.alarm, channel.getSound().toString());
        // The content PendingIntent's saved intent is what a tap opens: the volunteer screen with
        // the event as an extra.
        Intent opened = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(ReceiveNotificationActivityVolunteer.class.getName(), opened.getComponent().getClassName());
        assertEquals(address, ((Event) opened.getSerializableExtra("event")).getAddress());

        // The service also schedules an alarm for OnAlarmReceiver, carrying the same event under
        // eventOnAlarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent onAlarm = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(OnAlarmReceiver.class.getName(), onAlarm.getComponent().getClassName());
        assertEquals(address, ((Event) onAlarm.getSerializableExtra("eventOnAlarm")).getAddress());
        // A 2000 ms vibration, a held wake lock, the normal ringer mode and the ring stream at
        // maximum are all side effects of the alert.
        assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        // the volunteer's place, as the service stored it
        assertEquals(Double.toString(LAT), PreferenceManager.getDefaultSharedPreferences(app).getString("userLat", null));
        assertEquals(Double.toString(LON), PreferenceManager.getDefaultSharedPreferences(app).getString("userLon", null));
        // another place on the same latitude: a new incident, alerted too
        String later = "Stadiou 5 " + tag;
        TestBackend.call("POST", "/api/android/notify/nearest/volunteer", event(2, 0.0017, later), maria);
        // The first notification's intent must still hold the first address once the second alert
        // is shown.
        TestBackend.waitUntil(() -> alertsFor(later).size() == 1);
        // each alert keeps opening its own event
        assertEquals(address, ((Event) shadowOf(alert.contentIntent).getSavedIntent().getSerializableExtra("event")).getAddress());
    }

    @Test
    @Config(shadows = DoNotDisturb.class)
    public void doNotDisturbWithoutAccessStillRaisesTheAlertAtFullVolume() throws Exception {
        start();
        String address = "Patision 7 " + tag;
        // With setRingerMode throwing, the service must still raise the notification and turn the
        // ring stream up to its maximum.
        TestBackend.call("POST", "/api/android/notify/nearest/volunteer", event(1, 0.0071, address), maria);
        TestBackend.waitUntil(() -> alertsFor(address).size() == 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    @Config(shadows = PermissionChecked.class)
    public void theServiceStartsWithoutTheLocationPermission() {
        // Undoes the grant from setUp before the service is created.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        service = Robolectric.buildService(NotifyNearestService.class).create().startCommand(0, 1);
        // A foreground notification shows the start went through even though the location request
        // was refused.
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
    }

    @Test
    public void aDestroyedServiceLetsGoOfStreamAndLocationAndIsStartedAgain() throws Exception {
        NotifyNearestService first = start();
        // After the task is removed and the service destroyed, no location listener may remain and
        // an alarm must be left whose PendingIntent starts the service again.
        first.onTaskRemoved(new Intent());
        service.destroy();
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertTrue(shadowOf(restart.operation).isServiceIntent());
        assertEquals(NotifyNearestService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());

        start();
        String before = "Athinas 9 " + tag, after = "Athinas 11 " + tag;
        TestBackend.call("POST", "/api/android/notify/nearest/volunteer", event(1, 0.0061, before), maria);
        TestBackend.waitUntil(() -> alertsFor(before).size() > 0);
        // The second event is awaited so that, once it has alerted, a duplicate of the first from
        // the old stream would have had time to arrive.
        TestBackend.call("POST", "/api/android/notify/nearest/volunteer", event(1.5, 0.0062, after), maria);
        TestBackend.waitUntil(() -> alertsFor(after).size() == 1);
        // only the running service alerted: the destroyed one's stream is closed
        assertEquals(1, alertsFor(before).size());

        // the user's stop leaves no restart behind
        service.withIntent(new Intent(app, NotifyNearestService.class).setAction(NotifyNearestService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 2).destroy();
        // The stop action followed by destroy must leave no alarm whose intent starts a service,
        // unlike the destroy above.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream().noneMatch(a -> shadowOf(a.operation).isServiceIntent()));
    }

    @Test
    public void recentEventsRaiseTheAlertWhenTheServiceStarts() throws Exception {
        String address = "Athinas 3 " + tag;
        // Posted through the plain event endpoint before the service exists, so the alert has to
        // come from the service's look at recent events when it starts.
        TestBackend.call("POST", "/api/events/add", event(1, 0.0023, address), maria);
        try {
            start();
            TestBackend.waitUntil(() -> alertsFor(address).size() == 1);
        } finally {
            // a finished event is no longer among the recent ones
            String finish = new JSONObject().put("event", new JSONObject().put("user", 1)).put("takeUpDate", "01/01/2024 10:00:00")
                    .put("finishDate", "01/01/2024 10:05:00").toString();
            // The finishing record is posted with the volunteer's token.
            assertNotNull(TestBackend.call("POST", "/api/event/volunteer/takup/add/", finish, nikos));
        }
    }

    @Test
    public void onlyOtherUsersEventsInsideTheRadiusAlert() throws Exception {
        start();
        String outside = "Outside " + tag, own = "Own " + tag, inside = "Inside " + tag;
        // 10.1 km north is 0.0908 degrees of latitude, just outside the 10 km radius. 9.9 km is
        // 0.0890, just inside even with its small longitude offset. The own event is 1 km away but
        // is posted with the volunteer's own token, so it must not alert.
        TestBackend.call("POST", "/api/android/notify/nearest/volunteer", event(10.1, 0.0031, outside), maria);
        TestBackend.call("POST", "/api/android/notify/nearest/volunteer", event(1, 0.0042, own), nikos);
        TestBackend.call("POST", "/api/android/notify/nearest/volunteer", event(9.9, 0.0053, inside), maria);
        // events arrive in order: once the last one alerted, the first two were handled
        TestBackend.waitUntil(() -> alertsFor(inside).size() == 1);
        assertEquals(0, alertsFor(outside).size());
        assertEquals(0, alertsFor(own).size());
    }
}
