/*
 * Drives the start, login, sign-up and volunteer sign-up screens through their real buttons and
 * callbacks against the server at UtilVariables.URL. Each test seeds state either through the
 * default SharedPreferences or through TestBackend calls that go straight to the server. It then
 * waits on the main looper for the next screen the app starts, a toast or a dialog. awaitStarted
 * drains Robolectric's queue of started intents until it finds the expected screen. The screens
 * that follow are built fresh, so the tests check the launch and the stored state, not a live
 * transition. A Gallery provider registered under the media authority takes the certificate images
 * that the volunteer screen saves.
 */
package com.mideno.fragmenu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.Activity_404;
import com.mideno.fragmenu.utilities.UtilVariables;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The jobs of the start and sign-in screens, each started as the user starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * The application is shared by every screen built in a test, so started activities, receivers
     * and preferences are all read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void deviceInAthens() {
        // Location permissions and a last-known GPS fix are set before each test, so the screens
        // that read the device position find one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.9838);
        here.setLongitude(23.7275);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Waits until the app starts an activity of the given class (others started meanwhile are skipped). */
    private Intent awaitStarted(Class<? extends Activity> screen) throws InterruptedException {
        // A one-element array carries the matching intent out of the lambda, because a captured
        // local cannot be reassigned.
        Intent[] found = new Intent[1];
        TestBackend.waitUntil(() -> {
            Intent started;
            // getNextStartedActivity removes each intent it returns, so screens started before the
            // match are dropped and cannot be found by a later call.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                // An implicit intent has no component, so it is skipped rather than compared.
                if (started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void startSplashWithAuthN(String username, String password) throws Exception {
        // commit writes synchronously, so the splash screen built on the next line already sees
        // the stored login.
        prefs.edit().putString("AuthN", new JSONObject().put("username", username).put("password", password).toString()).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String unique(String stem) {
        // Appends System.nanoTime in base 36, for example 36 gives "10", so the name is "anna10".
        // Repeated runs against the same server then register names that have not been used
        // before.
        return stem + Long.toString(System.nanoTime(), 36);
    }

    @Test
    public void startTheAppFollowsTheStoredLogin() throws Exception {
        // No login is stored yet, so the splash screen is expected to open the login screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        awaitStarted(LoginActivity.class);

        startSplashWithAuthN("nikos", "Nikos1234");
        awaitStarted(MainActivity.class);
        // The volunteer record is stored after MainActivity has already been started, so the test
        // waits for it separately.
        TestBackend.waitUntil(() -> prefs.getString("Volunteer", "").contains("volunteerId"));
        assertTrue(prefs.getString("LoggedIn", "").contains("\"username\":\"nikos\""));
        assertTrue(prefs.contains("jwt"));

        startSplashWithAuthN("eleni", "Default123");
        // An account that still uses its default password is sent to the screen that asks for new
        // credentials.
        awaitStarted(DefaultCredentialsVolunteerActivity.class);
    }

    @Test
    public void startTheAppShowsBlockedDialogAndServiceFailure() throws Exception {
        startSplashWithAuthN("blocked", "Blocked123");
        TestBackend.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.user_blocked), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.contact_support), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button closes the blocked notice, and the login screen follows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(LoginActivity.class);

        startSplashWithAuthN("maria", "no-longer-valid");     // the server gives no answer to use
        Intent error = awaitStarted(Activity_404.class);
        // The maintenance text reaches the error screen as the "msg" extra.
        assertEquals(app.getString(R.string.maintenance_alert), error.getStringExtra("msg"));

        // a refusal in the answer, and a Google account never signed in here, lead to the login screen
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        // postResult is called directly on an activity that was never set up, which feeds it a
        // server answer with status 401.
        splash.postResult("{\"statusCode\":401,\"message\":\"Bad credentials\"}", UtilVariables.URL + "/api/authenticate/android");
        awaitStarted(LoginActivity.class);
        // AuthN is removed so the next start cannot take the password path.
        prefs.edit().remove("AuthN").commit();
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "g-1").putExtra("email", "new.user@gmail.com"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        awaitStarted(LoginActivity.class);
    }

    @Test
    public void mainScreenKeepsItsConnectionWatchOverAPause() throws Exception {
        TestBackend.login(app, "maria", "Maria1234");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Counts the registered receivers that are NetworkChangeReceiverInner instances.
        Supplier<Long> watching = () -> shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.getBroadcastReceiver() instanceof NetworkChangeReceiverInner).count();
        long before = watching.get();
        main.pause().resume();   // e.g. behind a dialog
        // The count must be unchanged after pause and resume: the watch is neither lost nor
        // registered twice.
        assertEquals(before, (long) watching.get());
    }

    @Test
    public void passwordLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView wrongCred = login.findViewById(R.id.wrongCred);
        // The toast is asserted without waiting, so the empty-form check must run synchronously
        // inside the click.
        login.findViewById(R.id.cirLoginButton).performClick();
        assertEquals(app.getString(R.string.fill_form_login), ShadowToast.getTextOfLatestToast());

        type(login, R.id.email, "maria");
        type(login, R.id.password, "Wrong1234");
        login.findViewById(R.id.cirLoginButton).performClick();
        // isShown turns true only once the label is visible, after the server has answered.
        TestBackend.waitUntil(() -> wrongCred.isShown());
        assertEquals(app.getString(R.string.wrong_credentials), wrongCred.getText().toString());

        type(login, R.id.email, "pending");
        type(login, R.id.password, "Pending123");
        login.findViewById(R.id.cirLoginButton).performClick();
        // A pending account gets a different message in the same label.
        TestBackend.waitUntil(() -> wrongCred.getText().toString().equals(app.getString(R.string.confirm_email)));
        type(login, R.id.email, "maria");
        type(login, R.id.password, "Wrong1234");
        login.findViewById(R.id.cirLoginButton).performClick();
        // The label still shows the confirm text, so this wait passes only when the new answer has
        // replaced it; the label is rewritten on each attempt.
        TestBackend.waitUntil(() -> wrongCred.getText().toString().equals(app.getString(R.string.wrong_credentials)));

        // Logging in with the email address instead of the username is also accepted.
        type(login, R.id.email, "maria@example.com");
        type(login, R.id.password, "Maria1234");
        login.findViewById(R.id.cirLoginButton).performClick();
        awaitStarted(MainActivity.class);
        assertTrue(prefs.getString("LoggedIn", "").contains("\"username\":\"maria\""));
        assertTrue(prefs.getString("AuthN", "").contains("Maria1234"));
        assertTrue(prefs.contains("jwt"));

        // A second login on the same activity, this time with a volunteer account, must also store
        // the Volunteer preference.
        type(login, R.id.email, "nikos");
        type(login, R.id.password, "Nikos1234");
        login.findViewById(R.id.cirLoginButton).performClick();
        awaitStarted(MainActivity.class);
        assertTrue(prefs.getString("Volunteer", "").contains("volunteerId"));   // the volunteer's alerts need it
    }

    @Test
    public void googleLoginRegistersAndTheNextStartTakesTheGooglePath() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sign_in_button).performClick();
        // The Google button must start the sign-in intent for a result; its action is checked
        // below.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        String username = unique("anna");
        // The sign-in result is faked with extras that give the account id, email, names, gender
        // and birthday.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", username).putExtra("email", username + "@gmail.com")
                .putExtra("givenName", "Anna").putExtra("familyName", "Georgiou")
                .putExtra("gender", "female").putExtra("birthday", "1990-05-17"));
        awaitStarted(MainActivity.class);
        JSONObject user = new JSONObject(prefs.getString("LoggedIn", "{}"));
        assertEquals(username, user.getString("username"));
        assertEquals("female", user.getString("gender"));
        // A new Google account is registered on the server with the GUEST role.
        assertEquals("GUEST", user.getString("roles"));

        // A new start with the Google login stored must take the Google path, which is announced
        // by the toast checked below.
        Robolectric.buildActivity(SplashActivity.class).setup();
        awaitStarted(MainActivity.class);
        assertEquals(app.getString(R.string.logged_as_google), ShadowToast.getTextOfLatestToast());

        // an account the server does not know, signed in where a login is stored: it is refused, and the user told
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.sign_in_button).performClick();
        String stranger = unique("eva");
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", stranger).putExtra("email", stranger + "@gmail.com").putExtra("givenName", "Eva").putExtra("familyName", "Doe"));
        // The refusal comes after a server round trip, so the test waits for the toast instead of
        // asserting it at once.
        TestBackend.waitUntil(() -> app.getString(R.string.toast3_text_register).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void facebookLoginRegistersAndTheNextStartTakesTheFacebookPath() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        String username = unique("petros");
        // The Facebook result is faked in the same way as the Google one, with an id, first and
        // last name and email.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", "fb-" + username).putExtra("first_name", "Petros").putExtra("last_name", "Nikolaou")
                .putExtra("email", username + "@example.com"));
        awaitStarted(MainActivity.class);
        assertEquals(username, new JSONObject(prefs.getString("LoggedIn", "{}")).getString("username"));

        Robolectric.buildActivity(SplashActivity.class).setup();
        awaitStarted(MainActivity.class);

        // A fresh login screen is used for an account whose result carries no email.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        signIn = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", "fb-no-mail").putExtra("first_name", "Eva").putExtra("last_name", "Dimou"));
        // Without an email the login is refused, and the fb_no_email toast tells the user.
        TestBackend.waitUntil(() -> app.getString(R.string.fb_no_email).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUp() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.goToRegisterTextview).performClick();
        // The activity is built from the intent the app sent, so it gets the same extras.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, awaitStarted(RegisterActivity.class)).setup().get();

        String username = unique("sofia");
        type(register, R.id.name, "Sofia");
        type(register, R.id.surname, "Kosta");
        // An address without a dot after the @ sign must be rejected before any request is sent.
        type(register, R.id.email, username + "@example");
        type(register, R.id.password, "Sofia2024");
        type(register, R.id.city, "Athens");
        register.findViewById(R.id.cirRegisterButton).performClick();
        // The error is set on the email field itself and is read at once, so the check runs inside
        // the click.
        assertEquals(app.getString(R.string.regex3_text_register), ((EditText) register.findViewById(R.id.email)).getError().toString());

        type(register, R.id.email, username + "@example.com");
        register.findViewById(R.id.cirRegisterButton).performClick();
        awaitStarted(LoginActivity.class);
        assertEquals(app.getString(R.string.toast1_text_register), ShadowToast.getTextOfLatestToast());
        // The new account can log in with its email address; it is a GUEST and isActive is 1.
        JSONObject answer = TestBackend.authenticate(username + "@example.com", "Sofia2024");
        assertEquals("GUEST", answer.getJSONObject("user").getString("roles"));
        assertEquals(1, answer.getJSONObject("user").getInt("isActive"));

        // A second click with the same data must be refused, and toast2_text_register tells the
        // user.
        register.findViewById(R.id.cirRegisterButton).performClick();
        TestBackend.waitUntil(() -> app.getString(R.string.toast2_text_register).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The gallery as MediaStore: each image a file in a temporary folder, its path in the _data column. */
    public static class Gallery extends ContentProvider {
        /**
         * Image n, counting from 1, is files.get(n - 1). The list only grows, since delete removes
         * nothing.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                // Each insert makes a new temporary folder and a new empty jpg file in it.
                File file = File.createTempFile("image", ".jpg", Files.createTempDirectory("gallery").toFile());
                files.add(file);
                // The appended id equals the list size after adding, so the first image gets id 1
                // and the second gets id 2.
                Uri added = ContentUris.withAppendedId(uri, files.size());
                // Registers a stream for the new Uri, so that openOutputStream on it writes into
                // the temporary file.
                shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(added, () -> {
                    try {
                        return new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return added;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            // Maps the id back to its file; a Uri ending in 2 reads files.get(1). An id that was
            // never inserted throws IndexOutOfBoundsException.
            cursor.addRow(new Object[]{files.get((int) ContentUris.parseId(uri) - 1).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // update reports one changed row but stores nothing.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    private static Uri picture(int color) throws Exception {
        // A 40 by 30 bitmap filled with one color is saved as a PNG file, and its file Uri stands
        // for the picked image.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("certificate", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void volunteerFirstLogin() throws Exception {
        String username = unique("vol");
        // The volunteer account is created directly on the server with the default password, so
        // the login screen must send it to the credentials screen.
        TestBackend.call("POST", "/api/users/register", new JSONObject().put("username", username).put("email", username + "@example.com")
                .put("password", "Default123").put("roles", "VOLUNTEER").put("isActive", 2).toString(), null);
        String token = TestBackend.authenticate(username, "Default123").getString("message");
        // Sets the account's emergency center, which the register screen below waits to show.
        TestBackend.call("POST", "/api/volunteers/update/", "{\"emergencyCenter\":{\"emergencyCenterId\":2}}", token);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, username);
        type(login, R.id.password, "Default123");
        login.findViewById(R.id.cirLoginButton).performClick();
        awaitStarted(DefaultCredentialsVolunteerActivity.class);

        // This screen is built fresh, not from the awaited intent, so it gets no extras.
        DefaultCredentialsVolunteerActivity credentials = Robolectric.buildActivity(DefaultCredentialsVolunteerActivity.class).setup().get();
        type(credentials, R.id.name, "Eleni");
        type(credentials, R.id.surname, "Pappa");
        type(credentials, R.id.email, username + "@mail.gr");
        type(credentials, R.id.password, "MyOwn2024");
        type(credentials, R.id.city, "Piraeus");
        credentials.findViewById(R.id.cirRegisterButton).performClick();
        awaitStarted(RegisterVolunteerActivity.class);

        // Registers Gallery under the "media" authority, the MediaStore authority, so the app's
        // image inserts land in temporary files.
        Robolectric.setupContentProvider(Gallery.class, "media");
        RegisterVolunteerActivity volunteer = Robolectric.buildActivity(RegisterVolunteerActivity.class).setup().get();
        TextView center = volunteer.findViewById(R.id.emergencyCenter);
        // The emergency center name arrives in the background, so the form is filled only after it
        // appears.
        TestBackend.waitUntil(() -> center.getText().length() > 0);
        ((SeekBar) volunteer.findViewById(R.id.radiusSeekbar)).setProgress(15);
        ((DatePicker) volunteer.findViewById(R.id.datePicker1)).updateDate(2031, 5, 30);
        type(volunteer, R.id.certification_code, "CPR-2031");
        type(volunteer, R.id.about_me, "Nurse");
        int[] images = {R.id.certificate_image1, R.id.certificate_image2};
        for (int i = 0; i < images.length; i++) {
            volunteer.findViewById(images[i]).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(volunteer).getNextStartedActivityForResult();
            // The first image is red and the second blue, so the two certificate files differ.
            shadowOf(volunteer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(i == 0 ? Color.RED : Color.BLUE)));
        }
        volunteer.findViewById(R.id.cirRegisterButton).performClick();
        awaitStarted(MainActivity.class);
        assertEquals(app.getString(R.string.volunteer_add_success), ShadowToast.getTextOfLatestToast());

        // The new password already works, so the credentials screen saved it on the server.
        int userId = TestBackend.authenticate(username, "MyOwn2024").getJSONObject("user").getInt("userId");
        JSONObject[] saved = new JSONObject[1];
        // The upload may still be running after MainActivity starts, so the server is polled until
        // the second certificate photo exists. Exceptions are wrapped because BooleanSupplier
        // cannot throw checked ones.
        TestBackend.waitUntil(() -> {
            try {
                saved[0] = new JSONObject(TestBackend.call("GET", "/api/volunteer/user/" + userId, null, token));
                return saved[0].has("certificate2Photo");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The seekbar progress of 15 is stored as the notification radius.
        assertEquals(15, saved[0].getInt("notificationRadius"));
        assertEquals("CPR-2031", saved[0].getString("certificationCode"));
        assertEquals("30/6/2031", saved[0].getString("certificationExpiry"));
        // After the volunteer sign-up, isActive is 1.
        assertEquals(1, TestBackend.authenticate(username, "MyOwn2024").getJSONObject("user").getInt("isActive"));

        prefs.edit().putString("jwt", "expired").commit();   // the volunteer's data cannot be had: nothing to save
        // No assertion follows, so the test requires only that this click does not throw.
        Robolectric.buildActivity(RegisterVolunteerActivity.class).setup().get().findViewById(R.id.cirRegisterButton).performClick();
    }

    @Test
    public void backOnTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first back press only warns with a toast.
        login.onBackPressed();
        assertEquals(app.getString(R.string.leave), ShadowToast.getTextOfLatestToast());
        // The second back press asks for confirmation in a dialog, and its message is checked.
        login.onBackPressed();
        assertEquals(app.getString(R.string.leave_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void locationRefusedForGoodOnTheLoginScreen() throws Exception {
        // The denial is set on the shadow app, and the denied result is passed with request code
        // 1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal leads to the error screen, and its message is checked only by its fixed
        // prefix.
        assertTrue(awaitStarted(Activity_404.class).getStringExtra("msg").startsWith("Άρνηση Άδειας Τοποθεσίας"));
    }
}
