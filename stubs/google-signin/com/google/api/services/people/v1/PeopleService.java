/*
 * Stand-in for the Google People API v1 client (Google's APIs cannot be reached here).
 * people().get("people/me").setPersonFields(..).execute() answers from the account that signed in
 * through the Google Sign-In stand-in (the last signed-in account that GoogleSignIn keeps), when it
 * is the credential's selected account: "genders" from its "gender", "birthdays" from its "birthday"
 * (YYYY-MM-DD, or MM-DD without a year). Another account: UserRecoverableAuthIOException; another
 * person than "people/me": GoogleJsonResponseException (404).
 */
package com.google.api.services.people.v1;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.people.v1.model.Birthday;
import com.google.api.services.people.v1.model.Date;
import com.google.api.services.people.v1.model.Gender;
import com.google.api.services.people.v1.model.Person;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PeopleService {

    private static final String SIGN_IN_STORE = "com.google.android.gms.signin";
    private static final String SIGN_IN_STORE_ACCOUNT = "googleSignInAccount";

    private final GoogleAccountCredential credential;

    private PeopleService(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    public People people() {
        return new People();
    }

    public class People {

        public Get get(String resourceName) {
            return new Get(resourceName);
        }

        public class Get {

            private final String resourceName;
            private String personFields = "";

            Get(String resourceName) {
                this.resourceName = resourceName;
            }

            public Get setPersonFields(String personFields) {
                this.personFields = personFields;
                return this;
            }

            /**
             * No request is sent: the answer comes from the stored sign-in account, and only
             * people/me is found, whereas the real API also accepts other people's resource names.
             */
            public Person execute() throws IOException {
                if (!"people/me".equals(resourceName)) {
                    throw new GoogleJsonResponseException("404 Not Found: " + resourceName);
                }
                JSONObject account = signedInAccount();
                if (account == null || !account.optString("email").equals(credential.getSelectedAccountName())) {
                    throw new UserRecoverableAuthIOException("Not signed in: " + credential.getSelectedAccountName());
                }
                // An empty field mask gives an empty Person here, whereas the real service rejects
                // a request without personFields.
                List<String> fields = Arrays.asList(personFields.split(","));
                Person person = new Person();
                if (fields.contains("genders") && account.has("gender")) {
                    person.setGenders(Collections.singletonList(new Gender().setValue(account.optString("gender"))));
                }
                Date date = fields.contains("birthdays") ? parseDate(account.optString("birthday")) : null;
                if (date != null) {
                    person.setBirthdays(Collections.singletonList(new Birthday().setDate(date)));
                }
                return person;
            }
        }
    }

    private JSONObject signedInAccount() {
        String account = credential.getContext().getSharedPreferences(SIGN_IN_STORE, Context.MODE_PRIVATE)
                .getString(SIGN_IN_STORE_ACCOUNT, null);
        try {
            return account == null ? null : new JSONObject(account);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Date parseDate(String birthday) {
        String[] parts = birthday.split("-");
        try {
            if (parts.length == 3) {
                return new Date().setYear(Integer.valueOf(parts[0])).setMonth(Integer.valueOf(parts[1])).setDay(Integer.valueOf(parts[2]));
            } else if (parts.length == 2) {
                return new Date().setMonth(Integer.valueOf(parts[0])).setDay(Integer.valueOf(parts[1]));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    public static final class Builder {

        private final GoogleAccountCredential credential;

        /**
         * The transport and JSON factory are ignored, unlike the library, which sends its requests
         * through them.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        /**
         * The name is ignored here, whereas the library sends it with its requests.
         */
        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public PeopleService build() {
            return new PeopleService(credential);
        }
    }
}
