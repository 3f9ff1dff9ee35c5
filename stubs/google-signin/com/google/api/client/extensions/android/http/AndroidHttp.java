/*
 * Stand-in for the Google HTTP client's AndroidHttp (Google's APIs cannot be reached here): hands
 * out the transport the People stand-in is built with.
 */
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

public final class AndroidHttp {

    private AndroidHttp() {
    }

    public static HttpTransport newCompatibleTransport() {
        return new HttpTransport();
    }
}
