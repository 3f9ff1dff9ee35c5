/*
 * Stand-in for the Facebook SDK's FacebookSdk (Facebook Login cannot sign in here). The real SDK is
 * initialised at start-up by a content provider that its manifest brings in; this one needs no
 * initialising: getApplicationContext() answers with the Application that is running.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
