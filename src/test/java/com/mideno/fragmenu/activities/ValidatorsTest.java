package com.mideno.fragmenu.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

/** The account form's rules (name, e-mail, password strength) on the sign-up and the volunteer's first-login screens. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    private static void check(Predicate<String> rule, String text, boolean valid) {
        assertEquals(text, valid, rule.test(text));
    }

    private static void checkRules(Predicate<String> name, Predicate<String> surname, Predicate<String> email, Predicate<String> password) {
        for (Predicate<String> letters : new Predicate[]{name, surname}) {
            check(letters, "Maria", true);
            check(letters, "Μαρία", true);
            check(letters, "Maria2", false);
            check(letters, "Anna Maria", false);
        }
        check(email, "maria.k@example.com", true);
        check(email, "maria@mail.example.gr", true);
        check(email, "maria@example", false);
        check(email, "maria@example.c", false);
        check(email, "maria example@example.com", false);
        check(password, "Maria1234", true);
        check(password, "maria1234", false);
        check(password, "MARIA1234", false);
        check(password, "Mariaaaaa", false);
        check(password, "Mar1a", false);
    }

    @Test
    public void nameEmailAndPasswordRules() {
        Application app = RuntimeEnvironment.getApplication();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        checkRules(register::nameIsValid, register::surnameIsValid, register::emailIsValid, register::passwordIsStrong);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        DefaultCredentialsVolunteerActivity credentials = Robolectric.buildActivity(DefaultCredentialsVolunteerActivity.class).setup().get();
        checkRules(credentials::nameIsValid, credentials::surnameIsValid, credentials::emailIsValid, credentials::passwordIsStrong);
    }
}
