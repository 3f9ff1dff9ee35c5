/*
 * Runs the four static form rules of DefaultCredentialsVolunteerActivity over a fixed table of
 * accepted and rejected samples. checkRules takes the rules as predicates, so the same table works
 * with whichever methods are passed in.
 */
package com.mideno.fragmenu.activities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

/** The account form's rules (name, e-mail, password strength) that the sign-up and the volunteer's first-login screens share. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    private static void check(Predicate<String> rule, String text, boolean valid) {
        // The sample text is the assertion message, so a failure names the exact input the rule
        // judged wrongly.
        assertEquals(text, valid, rule.test(text));
    }

    private static void checkRules(Predicate<String> name, Predicate<String> surname, Predicate<String> email, Predicate<String> password) {
        // Name and surname share these samples: Latin or Greek letters pass, while a digit or an
        // inner space fails.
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
        // The accepted password has capitals, lower case and digits in nine characters. The
        // rejected ones lack lower case, capitals or a digit, or have only five characters.
        check(password, "Maria1234", true);
        check(password, "maria1234", false);
        check(password, "MARIA1234", false);
        check(password, "Mariaaaaa", false);
        check(password, "Mar1a", false);
    }

    @Test
    public void nameEmailAndPasswordRules() {
        checkRules(DefaultCredentialsVolunteerActivity::nameIsValid, DefaultCredentialsVolunteerActivity::surnameIsValid,
                DefaultCredentialsVolunteerActivity::emailIsValid, DefaultCredentialsVolunteerActivity::passwordIsStrong);
    }
}
