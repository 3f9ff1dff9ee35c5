/*
 * Stand-in for Facebook Login's LoginManager (Facebook Login cannot sign in here). Logging in opens
 * the "sign-in screen": startActivityForResult of an Intent with action "com.facebook.login.LOGIN"
 * (extra "permissions": the read permissions asked for) and request code 64206 (0xface, the real
 * SDK's login request code), which a run or test answers as the real login dialog would. The
 * activity passes the result to its CallbackManager:
 * - RESULT_OK with String extras naming the account: "id" (required), "first_name", "last_name",
 *   "email" (left out for an account without one), "gender", "birthday" (as the Graph API gives it,
 *   MM/DD/YYYY) -> that account becomes the current AccessToken (valid for 60 days, as Facebook's
 *   long-lived tokens) and the callback's onSuccess runs;
 * - RESULT_CANCELED -> onCancel; any other result -> onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();
    private static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static final String[] ACCOUNT_KEYS = {"id", "first_name", "last_name", "email", "gender", "birthday"};

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("id") == null) {
            callback.onError(new FacebookException("The sign-in result names no account"));
        } else {
            Map<String, String> account = new HashMap<>();
            for (String key : ACCOUNT_KEYS) {
                if (data.getStringExtra(key) != null) {
                    account.put(key, data.getStringExtra(key));
                }
            }
            AccessToken accessToken = new AccessToken(new JSONObject(account),
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }
}
