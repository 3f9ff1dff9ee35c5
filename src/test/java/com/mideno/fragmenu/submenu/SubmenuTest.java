package com.mideno.fragmenu.submenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.activities.EmergencyCentersListActivity;
import com.mideno.fragmenu.activities.MyProfileSettingsVolunteer;
import com.mideno.fragmenu.activities.SelectedEmergencyCenterActivity;
import com.mideno.fragmenu.entity.EmergencyCenter;
import com.mideno.fragmenu.utilities.UtilVariables;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The submenu's jobs against the running stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SubmenuTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lays the list out and gives the texts of the given view in each row. */
    private static List<String> texts(RecyclerView list, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private static void refresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void emergencyCentersListTheOpenOnesRefreshesAndShowsACentersContacts() throws Exception {
        TestBackend.login(app, "maria", "Maria1234");
        EmergencyCentersListActivity centers = open(EmergencyCentersListActivity.class, null);
        RecyclerView list = centers.findViewById(R.id.recyclerView);
        TestBackend.waitUntil(() -> texts(list, R.id.tv_center_name).size() == 2);
        assertEquals(List.of("Athens Rescue Team", "Piraeus First Aid Corps"), texts(list, R.id.tv_center_name));   // center 3 has status "0"
        assertEquals(View.INVISIBLE, centers.findViewById(R.id.pBar).getVisibility());
        SwipeRefreshLayout swipe = centers.findViewById(R.id.swipe_chat_layout);
        refresh(swipe);
        TestBackend.waitUntil(() -> !swipe.isRefreshing());

        texts(list, R.id.tv_center_name);
        list.getChildAt(0).performClick();
        Intent intent = started(centers, SelectedEmergencyCenterActivity.class);
        assertEquals(1, ((EmergencyCenter) intent.getSerializableExtra("emergencyCenter")).getEmergencyCenterId());
        SelectedEmergencyCenterActivity center = open(SelectedEmergencyCenterActivity.class, intent);
        assertEquals("Athens Rescue Team", text(center, R.id.selectedEmergencyCenter));
        assertEquals("Panepistimiou 20, Athens, Greece", text(center, R.id.locationCenter));
        URLSpan[] link = ((Spanned) ((TextView) center.findViewById(R.id.emergencyCenterWebsite)).getText()).getSpans(0, 100, URLSpan.class);
        assertEquals("https://rescue-athens.example", link[0].getURL());
        ImageView logo = center.findViewById(R.id.emergencyCenterLogo);
        TestBackend.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // lets the screen draw, which Picasso's fit() waits for
            return logo.getDrawable() != null && logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });

        center.findViewById(R.id.phone_btn).performClick();   // first only asks for the permission
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(center).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        center.findViewById(R.id.phone_btn).performClick();
        Intent call = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:2101234567", call.getData().toString());
        center.findViewById(R.id.email_btn).performClick();
        Intent mail = shadowOf(center).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@rescue-athens.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void emergencyCentersShowTheEmptyViewsForNoCenters() throws Exception {
        TestBackend.login(app, "maria", "Maria1234");
        EmergencyCentersListActivity centers = open(EmergencyCentersListActivity.class, null);
        centers.postResult("[]", UtilVariables.URL + "/api/emergencyCenters");
        assertEquals(View.VISIBLE, centers.findViewById(R.id.no_results_list).getVisibility());
        assertEquals(View.VISIBLE, centers.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.INVISIBLE, centers.findViewById(R.id.pBar).getVisibility());
    }

    @Test
    public void volunteerProfileShowsAndSavesTheVolunteersData() throws Exception {
        String token = TestBackend.login(app, "nikos", "Nikos1234");
        String saved = TestBackend.call("GET", "/api/volunteer/user/2", null, token);
        try {
            MyProfileSettingsVolunteer screen = open(MyProfileSettingsVolunteer.class, null);
            TestBackend.waitUntil(() -> text(screen, R.id.emergencyCenter).equals("Athens Rescue Team"));
            assertEquals("CPR-2024-0012", text(screen, R.id.certification_code));
            assertEquals("10 km", text(screen, R.id.textViewRadius));
            DatePicker expiry = screen.findViewById(R.id.datePicker1);
            assertEquals(List.of(31, 11, 2030), List.of(expiry.getDayOfMonth(), expiry.getMonth(), expiry.getYear()));

            ((TextView) screen.findViewById(R.id.certification_code)).setText("CPR-2031-0001");
            ((TextView) screen.findViewById(R.id.about_me)).setText("Paramedic.");
            ((SeekBar) screen.findViewById(R.id.radiusSeekbar)).setProgress(25);
            expiry.updateDate(2031, 5, 30);
            screen.findViewById(R.id.cirUpdateButton).performClick();
            TestBackend.waitUntil(screen::isFinishing);
            assertEquals(screen.getString(R.string.volunteer_add_success), ShadowToast.getTextOfLatestToast());
            JSONObject volunteer = new JSONObject(TestBackend.call("GET", "/api/volunteer/user/2", null, token));
            assertEquals("CPR-2031-0001 Paramedic. 25 30/6/2031 1", volunteer.getString("certificationCode") + " " + volunteer.getString("about") + " "
                    + volunteer.getInt("notificationRadius") + " " + volunteer.getString("certificationExpiry") + " " + volunteer.getJSONObject("emergencyCenter").getInt("emergencyCenterId"));
            assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("Volunteer", "").contains("\"notificationRadius\":25"));
        } finally {
            TestBackend.call("POST", "/api/volunteers/update/", saved, token);
        }
    }
}
