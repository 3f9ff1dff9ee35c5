/*
 * Stand-in for Google Play services' GoogleApiClient (Google Play services are not here). There is
 * nothing to connect to: connect() does nothing, and sign-in goes through GoogleSignInClient.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private GoogleApiClient() {
    }

    public void connect() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
