/*
 * Drives the AED activities under Robolectric against the backend reached through TestBackend,
 * checking both what each screen shows and what the server holds afterwards. Before each test a
 * login stores the token and the user id. Helpers create AEDs straight on the server (newAed),
 * read them back from the user's list (mine), and build screens from intents carrying the extras
 * they read. Results arrive asynchronously, so checks poll with TestBackend.waitUntil instead of
 * asserting at once. Names that must be found again carry System.nanoTime(), so rows left by
 * earlier runs don't match.
 */
package com.mideno.fragmenu.aedmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.activities.AddAedActivity;
import com.mideno.fragmenu.activities.GetSpecialInformationAed;
import com.mideno.fragmenu.activities.ManageAedsActivity;
import com.mideno.fragmenu.activities.ReportAedActivity;
import com.mideno.fragmenu.activities.UpdateOrDeleteActivity;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.entity.DataModel;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The AED screens: details and verification, reports, adding, and managing one's own AEDs. */
@RunWith(RobolectricTestRunner.class)
public class AedScreensTest {

    /** In Patras, away from the places other tests look for AEDs (Athens and Piraeus). */
    static final double LAT = 38.2466, LON = 21.7346;

    /**
     * The Robolectric application, whose default shared preferences hold the login state and the
     * cached AED list that the screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JWT from the login, sent with every direct backend call the tests make.
     */
    private String token;
    private int userId;

    @Before
    public void logIn() throws Exception {
        token = TestBackend.login(context, "maria", "Maria1234");
        // The id is read back from the LoggedIn entry, which must hold a JSON object with userId
        // once the login has run. An empty or missing entry makes the JSONObject constructor
        // throw, failing every test here before it starts.
        userId = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("LoggedIn", "")).getInt("userId");
    }

    /** A new unverified AED of maria's, straight on the server; returns its id. */
    static int newAed(String token, String name) throws Exception {
        // isActive 0 makes the AED unverified, so the details screen still shows its verify panel.
        // It sits at LAT/LON, the point the verification tests measure their distances from.
        JSONObject aed = new JSONObject().put("name", name).put("description", "By the door").put("city", "Athens")
                .put("brand", "Philips").put("type", "Automatic").put("photo", "/img/aed.png")
                .put("lat", LAT).put("lon", LON).put("isActive", 0);
        // The server answers with the new AED's id in its message field.
        return new JSONObject(TestBackend.call("POST", "/api/aeds/add", aed.toString(), token)).getInt("message");
    }

    /** The AED as the server lists it among the user's AEDs, or null. */
    static AED mine(String token, int userId, int aedId) throws Exception {
        // Scans the user's whole list and converts only the matching entry with Gson. A deleted
        // AED is absent, so the result is null, which the delete test relies on.
        JSONArray all = new JSONArray(TestBackend.call("GET", "/api/aeds/users/" + userId, null, token));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("aed_id") == aedId) {
                return new Gson().fromJson(all.getJSONObject(i).toString(), AED.class);
            }
        }
        return null;
    }

    private GetSpecialInformationAed details(AED aed, double lat, double lon) {
        // The device's position travels as the lat and lon extras. The verify tests change only
        // these to put the user near to or far from the AED.
        Intent intent = new Intent(context, GetSpecialInformationAed.class).putExtra("aed", aed).putExtra("lat", lat).putExtra("lon", lon);
        return Robolectric.buildActivity(GetSpecialInformationAed.class, intent).setup().get();
    }

    /** Picasso batches its results on its own thread after a delay: lets the clock run on. */
    private static int picassoDelivered(ImageView image) {
        // 250 ms of looper time lets any pending delivery run. The result stays -1 until a bitmap
        // is set, so callers can keep polling it with waitUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void detailsShowTheAedWithItsPhotoOrTheDefaultPicture() throws Exception {
        // Radius query around central Athens. Only AEDs 2 and 3 are checked, because they cover
        // the verified-with-photo and unverified-without-photo cases.
        JSONArray around = new JSONArray(TestBackend.call("GET", "/api/aeds/radius?lat=37.97&lon=23.73&radius=100.0", null, token));
        for (int i = 0; i < around.length(); i++) {
            AED aed = new Gson().fromJson(around.getJSONObject(i).toString(), AED.class);
            if (aed.getAed_id() != 2 && aed.getAed_id() != 3) {
                continue;
            }
            GetSpecialInformationAed activity = details(aed, LAT, LON);
            assertEquals(aed.getName(), ((TextView) activity.findViewById(R.id.aedTitle)).getText().toString());
            assertEquals(aed.getType(), ((TextView) activity.findViewById(R.id.aedType)).getText().toString());
            assertEquals(aed.getAddress(), ((TextView) activity.findViewById(R.id.aedAddress)).getText().toString());
            assertEquals(aed.getAvailable(), ((TextView) activity.findViewById(R.id.aedAvailable)).getText().toString());
            // AED 2 is verified and has a photo; AED 3 is neither: the server's default picture (both 64 px)
            assertEquals(aed.getAed_id() == 2 ? View.GONE : View.VISIBLE, activity.findViewById(R.id.relVerify).getVisibility());
            ImageView image = activity.findViewById(R.id.aedImage);
            // waitUntil reruns the idle, so a slow download just takes more rounds. The expected
            // 64 is the width both pictures share.
            TestBackend.waitUntil(() -> picassoDelivered(image) == 64);
        }
    }

    @Test
    public void verifyingWithinTenMetresPostsTheAedAsVerifiedAndHidesThePanel() throws Exception {
        int id = newAed(token, "Verify me");
        // 0.00005 degrees of latitude at about 111 km per degree is about 5.5 m, well inside ten
        // metres.
        GetSpecialInformationAed activity = details(mine(token, userId, id), LAT + 0.00005, LON);   // about 5.5 m north
        View panel = activity.findViewById(R.id.relVerify);
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.verifyAedBtn).performClick();
        // The panel hides only after the server has answered, so this polls. The next line then
        // confirms the server stored isActive 1.
        TestBackend.waitUntil(() -> panel.getVisibility() == View.GONE);
        assertEquals(1, mine(token, userId, id).getIsActive());
    }

    @Test
    public void verifyingFromJustOverTenMetresIsRefused() throws Exception {
        int id = newAed(token, "Too far");
        // 0.000095 degrees of latitude is about 10.5 m, just past the ten-metre limit.
        GetSpecialInformationAed activity = details(mine(token, userId, id), LAT + 0.000095, LON);  // about 10.5 m north
        activity.findViewById(R.id.verifyAedBtn).performClick();
        // Idling runs the click's main-thread work, so the refusal toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.not_near_aed), ShadowToast.getTextOfLatestToast());
        // A short real wait and another idle let any late result reach the screen. Only then do
        // the asserts show that the panel stays and the server still has isActive 0.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relVerify).getVisibility());
        assertEquals(0, mine(token, userId, id).getIsActive());
    }

    @Test
    public void aReportOfAPickedAedReachesTheServerWithTheTickedProblemAndComment() throws Exception {
        String around = TestBackend.call("GET", "/api/aeds/radius?lat=37.97&lon=23.73&radius=100.0", null, token);
        // The report screen takes its spinner entries from the aeds preference, so the radius list
        // is cached there first. commit writes it before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("aeds", around).commit();
        JSONArray aeds = new JSONArray(around);
        int position = 0;
        // Finds the list position of AED 1, which the spinner must preselect. The loop expects AED
        // 1 in the list; without it, getJSONObject runs past the end and throws.
        while (aeds.getJSONObject(position).getInt("aed_id") != 1) {
            position++;
        }
        GetSpecialInformationAed details = details(new Gson().fromJson(aeds.getJSONObject(position).toString(), AED.class), LAT, LON);
        details.findViewById(R.id.reportAed).performClick();
        // The click only records the intent under Robolectric, so the report screen is built from
        // that recorded intent.
        Intent started = shadowOf(details).getNextStartedActivity();
        assertEquals(ReportAedActivity.class.getName(), started.getComponent().getClassName());

        ReportAedActivity report = Robolectric.buildActivity(ReportAedActivity.class, started).setup().get();
        Spinner spinner = report.findViewById(R.id.localAeds);
        assertEquals(aeds.length(), spinner.getCount());
        assertEquals(position, spinner.getSelectedItemPosition());   // the AED the report was opened from
        // The count taken before sending means the new report is expected at index before, however
        // many earlier runs have left.
        int before = new JSONArray(TestBackend.call("GET", "/api/reports/aeds/1", null, token)).length();
        CheckBox broken = report.findViewById(R.id.checkBox);
        broken.performClick();
        ((EditText) report.findViewById(R.id.logos)).setText("Pads expired");
        report.findViewById(R.id.report).performClick();
        TestBackend.waitUntil(() -> "Report sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray reports = new JSONArray(TestBackend.call("GET", "/api/reports/aeds/1", null, token));
        assertEquals(before + 1, reports.length());
        JSONObject sent = reports.getJSONObject(before);
        // A ticked box puts its own label in front of the typed text, separated by one space.
        assertEquals(broken.getText() + " Pads expired", sent.getString("comment"));
        assertEquals("not fixed", sent.getString("status"));
        assertEquals("maria", sent.getJSONObject("user").getString("username"));

        // a second report from the same screen carries only its own comment
        broken.performClick();
        ((EditText) report.findViewById(R.id.logos)).setText("Cabinet locked");
        report.findViewById(R.id.report).performClick();
        // This wait counts reports on the server rather than watching the toast, because the toast
        // text would be the same as for the first report. Clicking the box again unticked it, so
        // the second comment must be the typed text alone.
        TestBackend.waitUntil(() -> {
            try {
                return new JSONArray(TestBackend.call("GET", "/api/reports/aeds/1", null, token)).length() == before + 2;
            } catch (Exception e) {
                // The condition can't throw checked exceptions, so a failed call is rethrown as an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        assertEquals("Cabinet locked", new JSONArray(TestBackend.call("GET", "/api/reports/aeds/1", null, token)).getJSONObject(before + 1).getString("comment"));

        // a report the server refuses is not called sent; with no AEDs cached there is nothing to report
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("jwt", "expired").commit();
        // A replaced jwt makes the server refuse the report. The screen must then show
        // R.string.toast3_text_register instead of Report sent.
        Robolectric.buildActivity(ReportAedActivity.class, started).setup().get().findViewById(R.id.report).performClick();
        TestBackend.waitUntil(() -> context.getString(R.string.toast3_text_register).equals(ShadowToast.getTextOfLatestToast()));
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("aeds").commit();
        // With no cached list, the screen is built without an intent and Report is clicked. There
        // is no assertion, so this part passes only if nothing throws.
        Robolectric.buildActivity(ReportAedActivity.class).setup().get().findViewById(R.id.report).performClick();
    }

    @Test
    public void anAddedAedIsSavedAtTheChosenPlaceAsTheUsersUnverifiedAed() throws Exception {
        // The chosen place arrives as lat and lon extras, the same extras the map tab's add flow
        // sends. The saved row must keep them to within 1e-9.
        Intent intent = new Intent(context, AddAedActivity.class).putExtra("lat", 38.2480).putExtra("lon", 21.7360);
        AddAedActivity activity = Robolectric.buildActivity(AddAedActivity.class, intent).setup().get();
        String name = "New AED " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.editName)).setText(name);
        ((EditText) activity.findViewById(R.id.editBrand)).setText("ZOLL");
        ((EditText) activity.findViewById(R.id.editAddress)).setText("Ermou 10");
        activity.findViewById(R.id.saveAedButton).performClick();
        // The activity finishing is taken as the end of the save, and only then is the server's
        // list read.
        TestBackend.waitUntil(activity::isFinishing);
        JSONArray all = new JSONArray(TestBackend.call("GET", "/api/aeds/users/" + userId, null, token));
        JSONObject saved = null;
        for (int i = 0; i < all.length(); i++) {
            // If no entry matches, saved stays null and the first assert below fails with a
            // NullPointerException.
            if (all.getJSONObject(i).getString("name").equals(name)) {
                saved = all.getJSONObject(i);
            }
        }
        assertEquals(38.2480, saved.getDouble("lat"), 1e-9);
        assertEquals(21.7360, saved.getDouble("lon"), 1e-9);
        assertEquals("ZOLL", saved.getString("brand"));
        assertEquals("Ermou 10", saved.getString("address"));
        assertEquals(0, saved.getInt("isActive"));
    }

    /** The row of the AED in the list of ManageAedsActivity once it has loaded, or -1. */
    private static int rowOf(ManageAedsActivity activity, int aedId) {
        ListView list = activity.findViewById(R.id.list);
        // The adapter is null until the list has loaded, which the loop condition checks before
        // each count. Its rows are DataModel items.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((DataModel) list.getAdapter().getItem(i)).getAed_id() == aedId) {
                return i;
            }
        }
        return -1;
    }

    private ManageAedsActivity manage(Intent intent, int aedId, boolean listed) throws Exception {
        ManageAedsActivity activity = Robolectric.buildActivity(ManageAedsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Waits for the adapter first, so a list that hasn't loaded yet isn't taken as one without
        // the AED.
        TestBackend.waitUntil(() -> list.getAdapter() != null);
        assertEquals(listed, rowOf(activity, aedId) >= 0);
        return activity;
    }

    private UpdateOrDeleteActivity openRow(ManageAedsActivity activity, int aedId) {
        ListView list = activity.findViewById(R.id.list);
        // The click passes only a position, with no row view and id 0. The intent it starts is
        // then built into the edit screen.
        list.performItemClick(null, rowOf(activity, aedId), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateOrDeleteActivity.class, started).setup().get();
    }

    private Intent reopenedList(UpdateOrDeleteActivity activity) throws Exception {
        // After an update or delete, the edit screen finishes and starts the list screen again.
        // That intent is returned so the next list is built from it.
        TestBackend.waitUntil(activity::isFinishing);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageAedsActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void myAedsAreListedChangedAndDeleted() throws Exception {
        int id = newAed(token, "Mine " + System.nanoTime());
        ManageAedsActivity list = manage(new Intent(context, ManageAedsActivity.class), id, true);
        ListView listView = list.findViewById(R.id.list);
        // getView renders the row straight from the adapter, so its fields can be read without a
        // layout pass.
        View row = listView.getAdapter().getView(rowOf(list, id), null, listView);
        assertEquals("By the door", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals("Athens", ((TextView) row.findViewById(R.id.city)).getText().toString());

        UpdateOrDeleteActivity edit = openRow(list, id);
        EditText name = edit.findViewById(R.id.editName);
        assertTrue(name.getText().toString().startsWith("Mine "));
        assertEquals("Philips", ((EditText) edit.findViewById(R.id.editBrand)).getText().toString());
        name.setText("Renamed AED");
        edit.findViewById(R.id.updateAedButton).performClick();
        ManageAedsActivity again = manage(reopenedList(edit), id, true);
        ListView againView = again.findViewById(R.id.list);
        assertEquals("Renamed AED", ((DataModel) againView.getAdapter().getItem(rowOf(again, id))).getName());
        // Besides the rename, the position and photo that newAed set must be unchanged on the
        // server after the update.
        AED changed = mine(token, userId, id);
        assertEquals(LAT, changed.getLat(), 1e-9);
        assertEquals("/img/aed.png", changed.getPhoto());

        UpdateOrDeleteActivity delete = openRow(again, id);
        delete.findViewById(R.id.deleteAedButton).performClick();
        // Delete asks for confirmation first. The positive button of the latest dialog gives it.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        manage(reopenedList(delete), id, false);
        // null means the AED is gone from the user's list on the server.
        assertNull(mine(token, userId, id));
    }
}
