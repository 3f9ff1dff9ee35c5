/*
 * Stand-in for Google Sign-In's GoogleSignIn (Google Sign-In cannot sign in here). There is no
 * account until the result Intent of the sign-in screen (see GoogleSignInClient.getSignInIntent),
 * which a run or test supplies as the real account picker would, names one in String extras:
 * "id" (required), "email", "displayName", "givenName", "familyName", "photoUrl", and for the
 * People API "gender" (e.g. "male") and "birthday" (YYYY-MM-DD, or MM-DD without a year).
 * getSignedInAccountFromIntent then keeps that account as the last signed-in account, in the app's
 * SharedPreferences as the real library does, and the People stand-in answers from it. An Intent
 * that names no account (or none at all, as on cancel) gives a failed Task with an ApiException
 * 12501 (sign-in cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class GoogleSignIn {

    private static final String STORE = "com.google.android.gms.signin";
    private static final String STORE_ACCOUNT = "googleSignInAccount";
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final String[] ACCOUNT_KEYS = {"id", "email", "displayName", "givenName", "familyName", "photoUrl", "gender", "birthday"};

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        Map<String, String> fields = new HashMap<>();
        for (String key : ACCOUNT_KEYS) {
            if (data.getStringExtra(key) != null) {
                fields.put(key, data.getStringExtra(key));
            }
        }
        JSONObject account = new JSONObject(fields);
        currentApplication().getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString(STORE_ACCOUNT, account.toString())
                .apply();
        return Task.forResult(new GoogleSignInAccount(account));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String account = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(STORE_ACCOUNT, null);
        if (account == null) {
            return null;
        }
        try {
            return new GoogleSignInAccount(new JSONObject(account));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
