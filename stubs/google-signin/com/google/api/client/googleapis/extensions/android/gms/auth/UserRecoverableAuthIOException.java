/*
 * Stand-in for the Google API client's UserRecoverableAuthIOException (Google Sign-In cannot sign
 * in here): the account asked about has not signed in, so the user would have to grant access.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

    public UserRecoverableAuthIOException(String message) {
        super(message);
    }
}
