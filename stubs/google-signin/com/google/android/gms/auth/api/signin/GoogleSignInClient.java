/*
 * Stand-in for Google Sign-In's GoogleSignInClient (Google Sign-In cannot sign in here). The
 * sign-in Intent has action "com.google.android.gms.auth.GOOGLE_SIGN_IN" and the scopes asked for
 * in the String list extra "scopes"; a run or test answers it with the account (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putStringArrayListExtra("scopes", options.scopes);
    }
}
