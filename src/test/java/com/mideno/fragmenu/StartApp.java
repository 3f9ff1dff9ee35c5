/*
 * start drives the app one screen at a time. It builds the activity named by the last started
 * intent, runs the main looper until this package's next intent appears, then draws and prints the
 * current screen. MainActivity also cycles through its bottom tabs. A LoginActivity that starts
 * nothing on its own is filled in and submitted once. The walk ends when no screen follows, after
 * ten screens, or when an activity cannot be built.
 */
package com.mideno.fragmenu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mideno.fragmenu.activities.LoginActivity;
import com.mideno.fragmenu.aedmap.HomeFragmentTest;
import com.mideno.fragmenu.activities.MainActivity;
import com.mideno.fragmenu.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command (not a test): launches SplashActivity as the launcher would, follows
 * each activity that a screen starts, prints each screen's activity and visible texts and writes
 * target/screens/NN-Activity.png. With -Dstart.user and -Dstart.password it logs in through the
 * login screen's fields and button. The device stands in Athens with location allowed, and its
 * geocoder finds an address for every place, as a device's does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HomeFragmentTest.GeocoderWithAddress.class)
public class StartApp {

    /**
     * Robolectric's application for this run; its shadow records started activities and shown
     * toasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count of toasts already reported, kept across screens and compared with the shadow's list in
     * sayToastsAndDialog.
     */
    private int toastsSeen = 0;

    @Test
    public void start() throws Exception {
        // Granting both permissions and setting a last GPS fix makes getLastKnownLocation return
        // Athens instead of null.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location athens = new Location(LocationManager.GPS_PROVIDER);
        athens.setLatitude(37.9838);
        athens.setLongitude(23.7275);
        athens.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, athens);
        File dir = new File("target/screens");
        dir.mkdirs();
        // Empty defaults mean the login step is skipped.
        String user = System.getProperty("start.user", "");
        String password = System.getProperty("start.password", "");

        Intent next = new Intent(app, SplashActivity.class);
        // At most ten screens, so two activities that start each other cannot loop forever.
        for (int screen = 1; next != null && screen <= 10; screen++) {
            String name = next.getComponent().getShortClassName();
            Activity activity;
            try {
                // setup drives the activity through create, start, resume and visible; a failure
                // anywhere is reduced to its deepest cause and ends the walk.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                say("[" + screen + "] " + name + ": cannot be built here: " + cause);
                return;
            }
            // Waiting before the screenshot also lets the new screen's posted and delayed work
            // run, so the picture shows its effect.
            next = awaitNextScreen(3000);
            write(activity, new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName())));
            say("[" + screen + "] " + activity.getClass().getName() + "\n    " + String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>())));
            sayToastsAndDialog();
            if (activity instanceof MainActivity) {
                showTabs(activity, dir, screen);
            }
            // Only when the login screen opened nothing by itself; clearing user afterwards makes
            // this a single attempt.
            if (next == null && activity instanceof LoginActivity && !user.isEmpty()) {
                ((EditText) activity.findViewById(R.id.email)).setText(user);
                ((EditText) activity.findViewById(R.id.password)).setText(password);
                say("    logging in as " + user);
                activity.findViewById(R.id.cirLoginButton).performClick();
                user = "";
                // A longer wait than after an ordinary screen, giving the login's answer time to
                // start the next screen.
                next = awaitNextScreen(10000);
                sayToastsAndDialog();
                // If the login starts nothing, the screen's texts are printed again to show what
                // it displays now.
                if (next == null) {
                    say("    " + String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>())));
                }
            }
        }
        say("(no further screen opened)");
    }

    /** MainActivity: each bottom tab in turn, printed and drawn (the dashboard, opened first, last). */
    private void showTabs(Activity activity, File dir, int screen) throws Exception {
        BottomNavigationView tabs = activity.findViewById(R.id.nav_view);
        // The dashboard comes last so the activity ends on the tab it opened with.
        for (int id : new int[]{R.id.navigation_home, R.id.navigation_notifications, R.id.navigation_chat, R.id.navigation_dashboard}) {
            tabs.setSelectedItemId(id);
            // Idling for two seconds, not just once, lets each tab's delayed work settle before it
            // is drawn.
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String tab = activity.getResources().getResourceEntryName(id);
            write(activity, new File(dir, String.format("%02d-MainActivity-%s.png", screen, tab)));
            say("    tab " + tab + ": " + String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>())));
            sayToastsAndDialog();
        }
    }

    /** Runs the main looper until a screen of this app is started, or the time is up. */
    private Intent awaitNextScreen(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started;
            // Drains the queue of started intents and skips those without a component or aimed at
            // another package.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    return started;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static List<String> texts(View view, List<String> out) {
        // A hidden view is skipped with its whole subtree, so only visible text is collected, in
        // depth-first order.
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty EditText reports its hint instead, so blank fields still show what they are
            // for.
            CharSequence text = textView.getText().length() > 0 || !(view instanceof EditText) ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString().trim());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private void sayToastsAndDialog() {
        // Only the newest toast is printed, even when several appeared since the last call.
        if (shadowOf(app).getShownToasts().size() > toastsSeen) {
            toastsSeen = shadowOf(app).getShownToasts().size();
            say("    toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            say("    dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
            // Once dismissed, the dialog no longer shows, so a later call does not report it
            // again.
            dialog.dismiss();
        }
    }

    private static void write(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A view not yet laid out has zero size, which createBitmap rejects, hence the 1-pixel
        // minimum.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private static void say(String line) {
        // Every line, continuations included, carries the START prefix so the output can be
        // filtered.
        System.out.println("START " + line.replace("\n", "\nSTART "));
    }
}
