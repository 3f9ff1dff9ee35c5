/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (Google Sign-In cannot sign in here): the
 * account a sign-in result named (see GoogleSignIn), answering from its fields.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import org.json.JSONObject;

public class GoogleSignInAccount {

    private final JSONObject account;

    GoogleSignInAccount(JSONObject account) {
        this.account = account;
    }

    public String getId() {
        return account.optString("id", null);
    }

    public String getEmail() {
        return account.optString("email", null);
    }

    public String getDisplayName() {
        return account.optString("displayName", null);
    }

    public String getGivenName() {
        return account.optString("givenName", null);
    }

    public String getFamilyName() {
        return account.optString("familyName", null);
    }

    public Uri getPhotoUrl() {
        return account.has("photoUrl") ? Uri.parse(account.optString("photoUrl")) : null;
    }

    /**
     * No ID token is issued: the options never ask for one (requestIdToken).
     */
    public String getIdToken() {
        return null;
    }
}
