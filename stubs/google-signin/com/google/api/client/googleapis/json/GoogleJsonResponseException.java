/*
 * Stand-in for the Google API client's GoogleJsonResponseException (Google's APIs cannot be reached
 * here): an error answer of the People stand-in.
 */
package com.google.api.client.googleapis.json;

import java.io.IOException;

public class GoogleJsonResponseException extends IOException {

    public GoogleJsonResponseException(String message) {
        super(message);
    }
}
