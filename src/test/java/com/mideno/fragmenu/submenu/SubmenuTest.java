/*
 * Drives the submenu's screens with Robolectric against the test backend. Each test logs in a test
 * account and opens activities through open, which records every controller for teardown. It then
 * polls with waitUntil until the asynchronous replies have been drawn. Helpers read texts from
 * laid-out recycler views, take started intents from the shadow activity and wait for showing
 * dialogs. Several tests call a screen's postResult directly with crafted bodies and URLs to reach
 * empty, unreadable or partial replies. Tests that change stored data restore it in finally
 * blocks, so later tests see the seeded values.
 */
package com.mideno.fragmenu.submenu;

import static com.mideno.fragmenu.TestBackend.login;
import static com.mideno.fragmenu.TestBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.activities.EmergencyCentersListActivity;
import com.mideno.fragmenu.activities.HospitalActivity;
import com.mideno.fragmenu.activities.MyProfileSettingsVolunteer;
import com.mideno.fragmenu.activities.NearestAedActivity;
import com.mideno.fragmenu.activities.SelectedEmergencyCenterActivity;
import com.mideno.fragmenu.activities.SettingsActivity;
import com.mideno.fragmenu.activities.SmsSettingsActivity;
import com.mideno.fragmenu.chat.AllMyFriendsFragment;
import com.mideno.fragmenu.chat.FriendRequests;
import com.mideno.fragmenu.chat.SelectedUser;
import com.mideno.fragmenu.entity.DataModel;
import com.mideno.fragmenu.entity.HealthcareInstitute;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.navigation.SubMenuFragment;
import com.mideno.fragmenu.navigation.TabLayoutProfiles;
import com.mideno.fragmenu.services.LocationInitializer;
import com.mideno.fragmenu.services.MessagingService;
import com.mideno.fragmenu.services.MyLocationService;
import com.mideno.fragmenu.services.NotifyNearestService;
import com.mideno.fragmenu.utilities.Activity_404;
import com.mideno.fragmenu.utilities.UtilVariables;
import com.nightonke.boommenu.BoomMenuButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The submenu's jobs against the running stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SubmenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened by open, so close can pause, stop and destroy them after each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void close() {
        // Runs in opening order; without it, screens from one test would stay resumed while the
        // next test runs.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    /**
     * setup() runs create, start, resume and visible, so the screen is fully shown when it is
     * returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Takes the next started intent off the activity's queue, so repeated calls see later
        // starts. The test fails unless the intent targets the given screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> texts(RecyclerView list, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Lays out the list at 1080 by 20000 pixels so every row gets a child view, since a
        // RecyclerView only creates children for rows inside its bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> texts = new ArrayList<>();
        // Reads the text view with the given id from each child; on a fresh layout the children
        // come in adapter order.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void emergencyCentersListTheOpenOnesRefreshesAndShowsACentersContacts() throws Exception {
        login(app, "maria", "Maria1234");
        EmergencyCentersListActivity centers = open(EmergencyCentersListActivity.class, null);
        RecyclerView list = centers.findViewById(R.id.recyclerView);
        // The centers load asynchronously, so the list is polled until both rows are shown.
        waitUntil(() -> texts(list, R.id.tv_center_name).size() == 2);
        assertEquals(List.of("Athens Rescue Team", "Piraeus First Aid Corps"), texts(list, R.id.tv_center_name));   // center 3 has status "0"
        SwipeRefreshLayout swipe = centers.findViewById(R.id.swipe_chat_layout);
        // The refresh listener is a private field of SwipeRefreshLayout, reached by reflection.
        // Calling it directly acts like a pull, and the wait ends when the screen turns refreshing
        // off after reloading.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
        // Tapping the first row queues the selected center's intent, which is then launched as its
        // own activity.
        list.getChildAt(0).performClick();
        Intent intent = started(centers, SelectedEmergencyCenterActivity.class);
        SelectedEmergencyCenterActivity center = open(SelectedEmergencyCenterActivity.class, intent);
        assertEquals("Athens Rescue Team", text(center, R.id.selectedEmergencyCenter));
        // getSpans over 0 to 100 finds the URLSpan that the website text carries.
        URLSpan[] link = ((Spanned) ((TextView) center.findViewById(R.id.emergencyCenterWebsite)).getText()).getSpans(0, 100, URLSpan.class);
        assertEquals("https://rescue-athens.example", link[0].getURL());
        ImageView logo = center.findViewById(R.id.emergencyCenterLogo);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // lets the screen draw, which Picasso's fit() waits for
            return logo.getDrawable() != null && logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });

        center.findViewById(R.id.phone_btn).performClick();   // first only asks for the permission
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(center).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        center.findViewById(R.id.phone_btn).performClick();
        // next skips unrelated started intents until one with ACTION_CALL; its data is the
        // center's phone as a tel URI.
        assertEquals("tel:2101234567", next(center, Intent.ACTION_CALL).getData().toString());
        center.findViewById(R.id.email_btn).performClick();
        // The email button starts a chooser, so the mail intent is read from its EXTRA_INTENT.
        Intent mail = shadowOf(center).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@rescue-athens.example", mail.getData().getSchemeSpecificPart());

        centers.postResult("[]", UtilVariables.URL + "/api/emergencyCenters");   // no centers
        // For an empty reply, both the empty-list image and its text become visible.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(centers.findViewById(R.id.no_results_list).getVisibility(), centers.findViewById(R.id.tv_empty).getVisibility()));
    }

    @Test
    public void volunteerProfileShowsAndSavesTheVolunteersData() throws Exception {
        // The volunteer record is read first and posted back in finally, so the seeded values
        // return even if an assertion fails.
        String token = login(app, "nikos", "Nikos1234");
        String saved = TestBackend.call("GET", "/api/volunteer/user/2", null, token);
        try {
            MyProfileSettingsVolunteer screen = open(MyProfileSettingsVolunteer.class, null);
            waitUntil(() -> text(screen, R.id.emergencyCenter).equals("Athens Rescue Team"));
            assertEquals("CPR-2024-0012", text(screen, R.id.certification_code));
            DatePicker expiry = screen.findViewById(R.id.datePicker1);
            // DatePicker months are zero-based, so 11 is December and the seeded expiry is 31
            // December 2030.
            assertEquals(List.of(31, 11, 2030), List.of(expiry.getDayOfMonth(), expiry.getMonth(), expiry.getYear()));

            ((TextView) screen.findViewById(R.id.certification_code)).setText("CPR-2031-0001");
            ((TextView) screen.findViewById(R.id.about_me)).setText("Paramedic.");
            ((SeekBar) screen.findViewById(R.id.radiusSeekbar)).setProgress(25);
            // Month 5 is June; the backend then holds 30/6/2031, with the month one-based and not
            // padded.
            expiry.updateDate(2031, 5, 30);
            screen.findViewById(R.id.cirUpdateButton).performClick();
            // The screen finishes after a successful save, and the wait detects that before the
            // toast is read.
            waitUntil(screen::isFinishing);
            assertEquals(screen.getString(R.string.volunteer_add_success), ShadowToast.getTextOfLatestToast());
            JSONObject volunteer = new JSONObject(TestBackend.call("GET", "/api/volunteer/user/2", null, token));
            // The four saved fields are joined with spaces and compared in one assertion.
            assertEquals("CPR-2031-0001 Paramedic. 25 30/6/2031", volunteer.getString("certificationCode") + " " + volunteer.getString("about") + " "
                    + volunteer.getInt("notificationRadius") + " " + volunteer.getString("certificationExpiry"));
        } finally {
            TestBackend.call("POST", "/api/volunteers/update/", saved, token);
        }
    }

    /** Puts the device at lat/lon; the splash screen sets up the app's location helper. */
    private void placeAt(double lat, double lon) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Called after the fix is simulated, so the helper starts with permission granted and a
        // location available.
        LocationInitializer.getInstance(app);
    }

    private BoomMenuButton submenu(AppCompatActivity host) {
        // Adds the submenu fragment to the host's content and commits synchronously, so its menu
        // button exists when this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SubMenuFragment()).commitNow();
        return host.findViewById(R.id.bmb);
    }

    /** Taps a submenu entry and returns the screen it starts. */
    private static Intent tap(BoomMenuButton menu, Activity host, int entry, Class<?> screen) throws InterruptedException {
        // Some entries start their screen only after asynchronous work. So the main looper is
        // idled 100 ms at a time until a start is queued, and only then is it checked.
        menu.getChildAt(entry).performClick();
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(host).peekNextStartedActivity() != null;
        });
        return started(host, screen);
    }

    private static Intent next(Activity activity, String action) {
        // Drains the started intents until one has the action. Those before it are consumed, and
        // running out fails the test.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity())
            if (action.equals(intent.getAction())) return intent;
        throw new AssertionError("nothing started with " + action);
    }

    private Dialog waitForDialog() throws InterruptedException {
        // Waits until the newest dialog is showing, so a dialog dismissed earlier does not satisfy
        // the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void eachSubmenuEntryOpensItsScreen() throws Exception {
        login(app, "maria", "Maria1234");
        placeAt(37.9700, 23.7300);
        AppCompatActivity host = open(AppCompatActivity.class, null);
        BoomMenuButton menu = submenu(host);
        // The array order matches the menu's child indexes 0 to 5, which tap clicks one by one.
        Class<?>[] screens = {SmsSettingsActivity.class, TabLayoutProfiles.class, HospitalActivity.class, NearestAedActivity.class,
                EmergencyCentersListActivity.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Intent intent = tap(menu, host, i, screens[i]);
            if (screens[i] == HospitalActivity.class) {   // the nearest of the institutes, by the routing table
                assertEquals("Evangelismos General Hospital", ((HealthcareInstitute) intent.getSerializableExtra("nearestHealthInstitute")).getName());
                // Five institutes are listed; the last tap of the test checks that a repeat tap
                // again gives five, not a growing list.
                assertEquals(5, ((List<?>) intent.getSerializableExtra("nearestHealthInstitutesList")).size());
            }
            if (screens[i] == NearestAedActivity.class) {
                NearestAedActivity aed = open(NearestAedActivity.class, intent);
                assertEquals("Acropolis Museum AED", text(aed, R.id.aedNearestName));
                // The expected distance is formatted from the same resource with 0.2, so the check
                // follows the string's format.
                assertEquals(aed.getString(R.string.submenu_distance, 0.2), text(aed, R.id.aedNearestDistance));
                List<GoogleMap> map = new ArrayList<>();
                ((MapView) aed.findViewById(R.id.mapViewNearestAed)).getMapAsync(map::add);
                // Waits for the map to draw one route polyline, running from the device at 37.97,
                // 23.73 to the AED.
                waitUntil(() -> !map.isEmpty() && map.get(0).getPolylines().size() == 1);
                assertEquals(List.of(new LatLng(37.97, 23.73), new LatLng(37.9685, 23.7285)), map.get(0).getPolylines().get(0).getPoints());
            }
        }
        // a second tap lists the same institutes, once each
        assertEquals(5, ((List<?>) tap(menu, host, 2, HospitalActivity.class).getSerializableExtra("nearestHealthInstitutesList")).size());
    }

    @Test
    public void nearestHospitalAndAedSayWhenThereIsNoneAround() throws Exception {
        login(app, "maria", "Maria1234");
        // No hospital or AED is expected near this point, so both entries answer with a titled
        // dialog instead of a screen.
        placeAt(35.0, 15.0);
        AppCompatActivity host = open(AppCompatActivity.class, null);
        BoomMenuButton menu = submenu(host);
        menu.getChildAt(2).performClick();
        assertEquals("Hospital not found", shadowOf((android.app.AlertDialog) waitForDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();
        menu.getChildAt(3).performClick();
        assertEquals("Aeds not found", shadowOf((android.app.AlertDialog) waitForDialog()).getTitle().toString());

        // an empty list is said the same way; a routing reply that cannot be read opens no screen
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());   // the real routing requests stay unsent
        // The submenu fragment is the host's only fragment, so index 0 is it.
        SubMenuFragment fragment = (SubMenuFragment) host.getSupportFragmentManager().getFragments().get(0);
        // postResult tells the replies apart by URL, so these strings repeat the fragment's own
        // request URLs, with the AED query carrying the device position and radius 100.0.
        String hospitals = UtilVariables.URL + "/api/nearest/healthistitute", aeds = UtilVariables.URL + "/api/aeds/radius?lat=35.0&lon=15.0&radius=100.0";
        for (String[] none : new String[][]{{hospitals, "Hospital not found"}, {aeds, "Aeds not found"}}) {
            // Each round first dismisses the previous dialog, so waitForDialog waits for the new
            // one.
            ShadowDialog.getLatestDialog().dismiss();
            fragment.postResult("[]", none[0]);
            assertEquals(none[1], shadowOf((android.app.AlertDialog) waitForDialog()).getTitle().toString());
        }
        fragment.postResult("[{\"lat\":35.0,\"lon\":15.0}]", hospitals);
        fragment.postResult("[{\"lat\":35.001,\"lon\":15.001}]", aeds);
        // In the routing table URL the device is source 0 and the places follow. The format fills
        // in the places' lon,lat pairs and their destination indexes, starting at 1.
        String table = UtilVariables.OSRMURL + "/table/v1/car/15.0,35.0;%s?sources=0&destinations=%s&annotations=distance,duration";
        // An InvalidQuery reply without distances, for both the hospital table and the AED table,
        // must start no screen.
        fragment.postResult("{\"code\":\"InvalidQuery\"}", String.format(table, "15.0,35.0", "1"));
        fragment.postResult("{\"code\":\"InvalidQuery\"}", String.format(table, "15.001,35.001", "1"));
        assertNull(shadowOf(host).getNextStartedActivity());

        // an institute without a route (null in the table) is passed over
        fragment.postResult("[{\"name\":\"A\",\"lat\":35.0,\"lon\":15.0},{\"name\":\"B\",\"lat\":35.01,\"lon\":15.01}]", hospitals);
        // Row 0 gives distances to destinations 1 and 2. A has null and B has 1500, so B is chosen
        // even though A sits at the device's own position.
        fragment.postResult("{\"distances\":[[null,1500]],\"durations\":[[null,108]]}", String.format(table, "15.0,35.0;15.01,35.01", "1;2"));
        assertEquals("B", ((HealthcareInstitute) started(host, HospitalActivity.class).getSerializableExtra("nearestHealthInstitute")).getName());
    }

    @Test
    public void theSubmenuOpensBeforeTheDeviceKnowsItsLocation() throws Exception {
        login(app, "maria", "Maria1234");
        LocationInitializer.getInstance(app);   // no location permission, no fix
        // All six entries are built even without a location.
        assertEquals(6, submenu(open(AppCompatActivity.class, null)).getChildCount());
    }

    /** Answers the contact picker's queries as the phone's contacts would: one contact with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Email queries get an empty cursor, so the picked contact has no email.
            if (uri.getPath().contains("emails")) return new MatrixCursor(new String[]{"contact_id", "data1"});
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "contact_id", "display_name", "data1"});
            // One row with data id 420 and contact id 42; the picker result below points at data
            // id 420.
            cursor.addRow(new Object[]{"420", "42", "Helper Contact", "+306933333333"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private static List<String> contacts(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads names from the adapter rather than from child views, and returns an empty list
        // while no adapter is set.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) names.add(((DataModel) list.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void smsContactsListAddFromThePickerAndDeleteOnLongPress() throws Exception {
        String token = login(app, "maria", "Maria1234");
        placeAt(37.9700, 23.7300);
        // Registers the provider under the contacts authority, so the screen's contact queries
        // reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        SmsSettingsActivity sms = open(SmsSettingsActivity.class, null);
        ListView list = sms.findViewById(R.id.listContacts);
        // The two seeded SMS contacts must load before a third is added.
        waitUntil(() -> contacts(list).equals(List.of("Anna Papadopoulou", "Kostas Papadopoulos")));

        sms.findViewById(R.id.getContacts).performClick();
        Intent pick = next(sms, Intent.ACTION_PICK);
        // Returns RESULT_OK with the phone data URI for row 420, as the system picker would.
        shadowOf(sms).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/420")));
        waitUntil(() -> contacts(list).size() == 3 && contacts(list).get(2).equals("Helper Contact"));
        assertEquals(sms.getString(R.string.toast1_text_sms), ShadowToast.getTextOfLatestToast());

        // Long press on position 2, the contact just added; the confirm dialog follows, and
        // afterwards the backend list must no longer hold its number.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        ((android.app.AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> contacts(list).size() == 2 && "Successfully Deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!TestBackend.call("GET", "/api/sms/users/1", null, token).contains("+306933333333"));
    }

    @Test
    public void smsContactsRefusedForGoodOpensTheErrorScreen() throws Exception {
        login(app, "maria", "Maria1234");
        placeAt(37.9700, 23.7300);
        SmsSettingsActivity sms = open(SmsSettingsActivity.class, null);
        // A denial for request code 1 is passed straight to the permission callback, which opens
        // the error screen with a message extra.
        sms.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Άρνηση Πρόσβασης Επαφών", started(sms, Activity_404.class).getStringExtra("msg"));
        sms.findViewById(R.id.getContacts).performClick();   // the picker waits for the permission
        // Drains every queued start and fails if any of them is a pick.
        for (Intent intent = shadowOf(sms).getNextStartedActivity(); intent != null; intent = shadowOf(sms).getNextStartedActivity())
            assertTrue(!Intent.ACTION_PICK.equals(intent.getAction()));
    }

    @Test
    public void settingsSaveEachSwitchAndUpdatePrivacyAndMessaging() throws Exception {
        String token = login(app, "maria", "Maria1234");
        SettingsActivity settings = open(SettingsActivity.class, null);
        androidx.appcompat.app.AlertDialog rate = (androidx.appcompat.app.AlertDialog) waitForDialog();   // the review request fails here
        assertEquals(settings.getString(R.string.rate_btn_nut), rate.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        rate.dismiss();
        // The email visibility switch is set back in finally, so the privacy record ends with
        // visibleMail true.
        try {
            ((SwitchPreference) settings.findPreference("show_email_pref")).setChecked(false);
            waitUntil(() -> call("GET", "/api/privacy/1", token).contains("\"visibleMail\":false"));
        } finally {
            ((SwitchPreference) settings.findPreference("show_email_pref")).setChecked(true);
            waitUntil(() -> call("GET", "/api/privacy/1", token).contains("\"visibleMail\":true"));
        }
        ((SwitchPreference) settings.findPreference("send_sms_112_pref")).setChecked(true);
        // The 112 SMS switch is checked in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("send_sms_112_pref", false));
        ((SwitchPreference) settings.findPreference("messaging_notification_pref")).setChecked(false);
        // Turning the messaging switch off stops MessagingService, and turning it back on starts
        // it again.
        assertEquals(MessagingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ((SwitchPreference) settings.findPreference("messaging_notification_pref")).setChecked(true);
        assertEquals(MessagingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Wraps TestBackend.call for lambdas passed to waitUntil, turning checked exceptions into
     * IllegalStateException.
     */
    private static String call(String method, String path, String token) {
        try {
            return TestBackend.call(method, path, null, token);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void click(SettingsActivity settings, int key) {
        // Looks up the preference by its key string resource and calls its click listener
        // directly, as a tap would.
        Preference preference = settings.findPreference(settings.getString(key));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsEntriesOpenTheSystemScreensAndConnectVolunteersToAlerts() throws Exception {
        click(open(SettingsActivity.class, null), R.string.connect_alarm_pref);   // no user stored
        assertEquals(app.getString(R.string.not_volunteer), ShadowToast.getTextOfLatestToast());
        login(app, "maria", "Maria1234");
        SettingsActivity settings = open(SettingsActivity.class, null);
        click(settings, R.string.disable_optimazation);
        // The battery entry first asks for the exemption for the app's package. Once the power
        // manager reports the exemption, the same entry only shows a toast.
        assertEquals("package:com.mideno.fragmenu", next(settings, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).getData().toString());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.mideno.fragmenu", true);
        click(settings, R.string.disable_optimazation);
        assertEquals(settings.getString(R.string.already_excluded), ShadowToast.getTextOfLatestToast());
        click(settings, R.string.do_not_disturb_pref);
        next(settings, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        // A logged-in user who is not a volunteer gets the same toast as having no stored user.
        click(settings, R.string.connect_alarm_pref);
        assertEquals(settings.getString(R.string.not_volunteer), ShadowToast.getTextOfLatestToast());

        login(app, "nikos", "Nikos1234");
        SettingsActivity volunteer = open(SettingsActivity.class, null);
        // For a volunteer, the entry starts NotifyNearestService and confirms with a toast.
        click(volunteer, R.string.connect_alarm_pref);
        assertEquals(NotifyNearestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(volunteer.getString(R.string.connect_alarm), ShadowToast.getTextOfLatestToast());
    }

    private static RecyclerView listOf(TabLayoutProfiles profiles, Class<?> tab) {
        // Returns the recycler view of the shown fragment of the given class, and fails when the
        // pager has not created that fragment.
        for (Fragment fragment : profiles.getSupportFragmentManager().getFragments())
            if (tab.isInstance(fragment)) return fragment.getView().findViewById(R.id.recyclerView);
        throw new AssertionError(tab + " is not shown");
    }

    private static void tab(TabLayoutProfiles profiles, int index) {
        ((ViewPager) profiles.findViewById(R.id.viewPager)).setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileTabSavesTheUserAndItsSwitchStopsAndStartsTheServices() throws Exception {
        String token = login(app, "maria", "Maria1234");
        // The stored LoggedIn JSON is kept so it can be posted back in finally.
        String maria = PreferenceManager.getDefaultSharedPreferences(app).getString("LoggedIn", null);
        TabLayoutProfiles profiles = open(TabLayoutProfiles.class, null);
        assertEquals(View.GONE, profiles.findViewById(R.id.volunteerProfile).getVisibility());
        TextView email = profiles.findViewById(R.id.email), city = profiles.findViewById(R.id.city);
        assertEquals("Maria", text(profiles, R.id.name));
        try {
            // An email another user already has must be refused with the registration toast before
            // a valid update is tried.
            email.setText("giorgos@example.com");
            profiles.findViewById(R.id.cirUpdateButton).performClick();
            waitUntil(() -> profiles.getString(R.string.toast2_text_register).equals(ShadowToast.getTextOfLatestToast()));
            email.setText("maria@example.com");
            city.setText("Piraeus");
            profiles.findViewById(R.id.cirUpdateButton).performClick();
            waitUntil(() -> profiles.getString(R.string.toast_update_user).equals(ShadowToast.getTextOfLatestToast()));
            JSONObject saved = TestBackend.authenticate("maria", "Maria1234").getJSONObject("user");
            assertEquals("Piraeus", saved.getString("city"));
            // The update must keep the registration date unchanged.
            assertEquals(new JSONObject(maria).getString("registrationDate"), saved.getString("registrationDate"));
        } finally {
            TestBackend.call("POST", "/api/users/update", maria, token);
        }

        ((CompoundButton) profiles.findViewById(R.id.switchSnooze)).setChecked(false);
        List<String> stopped = new ArrayList<>();
        // Drains the started service intents; each service is stopped by being started with the
        // stop action.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService())
            stopped.add(service.getComponent().getShortClassName() + " " + service.getAction());
        String stop = " ACTION_STOP_FOREGROUND_SERVICE", at = ".services.";
        // Five stop intents in this order, with MessagingService sent twice.
        assertEquals(List.of(at + "NotifyNearestService" + stop, at + "MessagingService" + stop, at + "MessagingService" + stop, at + "MyLocationService" + stop, at + "PowerButtonService" + stop), stopped);
        ((CompoundButton) profiles.findViewById(R.id.switchSnooze)).setChecked(true);
        // Switching back on starts MyLocationService.
        assertEquals(MyLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        login(app, "nikos", "Nikos1234");
        TabLayoutProfiles volunteer = open(TabLayoutProfiles.class, null);
        // For a volunteer, the volunteer profile entry is shown and opens its settings screen.
        volunteer.findViewById(R.id.volunteerProfile).performClick();
        started(volunteer, MyProfileSettingsVolunteer.class);
    }

    @Test
    public void friendsTabListsSearchesFiltersAndOpensAFriend() throws Exception {
        login(app, "maria", "Maria1234");
        TabLayoutProfiles profiles = open(TabLayoutProfiles.class, null);
        tab(profiles, 1);
        Toolbar toolbar = profiles.findViewById(R.id.toolbar);
        // A Supplier, so each check lays out and reads the current list again.
        Supplier<List<String>> friends = () -> texts(listOf(profiles, AllMyFriendsFragment.class), R.id.tv_user_name);
        waitUntil(() -> friends.get().contains("Giorgos Vlachos"));
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_view).getActionView();
        // A query that matches nobody empties the list; clearing the query comes before the
        // filters are tried.
        search.setQuery("xyz", false);
        waitUntil(() -> friends.get().isEmpty());
        search.setQuery("", false);
        // Selecting doctor hides this friend; selecting doctor again and then user brings them
        // back.
        profiles.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.doctor));
        assertTrue(!friends.get().contains("Giorgos Vlachos"));
        profiles.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.doctor));
        profiles.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.user));
        assertTrue(friends.get().contains("Giorgos Vlachos"));
        // The row's child index is the name's position, which holds because texts lays out every
        // row in order.
        listOf(profiles, AllMyFriendsFragment.class).getChildAt(friends.get().indexOf("Giorgos Vlachos")).performClick();
        assertEquals("giorgos", ((User) started(profiles, SelectedUser.class).getSerializableExtra("data")).getUsername());
    }

    @Test
    public void requestsTabAcceptsARequestAndOpensTheSender() throws Exception {
        // The owner account first sends a friend request to user 1, so the requests tab has an
        // entry to accept.
        TestBackend.call("POST", "/api/friends/add/1", "{}", TestBackend.authenticate("centerowner", "Owner1234").getString("message"));
        String token = login(app, "maria", "Maria1234");
        TabLayoutProfiles profiles = open(TabLayoutProfiles.class, null);
        tab(profiles, 2);
        Supplier<List<String>> requests = () -> texts(listOf(profiles, FriendRequests.class), R.id.tv_user_name);
        waitUntil(() -> requests.get().contains("Andreas Markou"));
        listOf(profiles, FriendRequests.class).getChildAt(requests.get().indexOf("Andreas Markou")).performClick();
        assertEquals("centerowner", ((User) started(profiles, SelectedUser.class).getSerializableExtra("data")).getUsername());
        // Accepting removes the row; the status call for id 8 must then answer 1.
        listOf(profiles, FriendRequests.class).getChildAt(requests.get().indexOf("Andreas Markou")).findViewById(R.id.accept_request).performClick();
        waitUntil(() -> !requests.get().contains("Andreas Markou"));
        assertEquals("1", TestBackend.call("POST", "/api/friends/status/8", "{}", token));
    }
}
