/*
 * Stand-in for Facebook Login's AccessToken (Facebook Login cannot sign in here). A token is made
 * when a sign-in result names an account (see com.facebook.login.LoginManager); it carries that
 * account, which the Graph "me" request answers from. The current token is kept in the app's
 * SharedPreferences, as the real SDK caches it, so it outlives the screen that signed in.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class AccessToken {

    private static final String CACHE = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String CACHE_ACCOUNT = "account";
    private static final String CACHE_EXPIRES = "expires";

    private final JSONObject account;
    private final Date expires;

    public AccessToken(JSONObject account, Date expires) {
        this.account = account;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return null;
        }
        SharedPreferences cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        String account = cache.getString(CACHE_ACCOUNT, null);
        if (account == null) {
            return null;
        }
        try {
            return new AccessToken(new JSONObject(account), new Date(cache.getLong(CACHE_EXPIRES, 0)));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        FacebookSdk.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
                .putString(CACHE_ACCOUNT, accessToken.account.toString())
                .putLong(CACHE_EXPIRES, accessToken.expires.getTime())
                .apply();
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    JSONObject getAccount() {
        return account;
    }
}
