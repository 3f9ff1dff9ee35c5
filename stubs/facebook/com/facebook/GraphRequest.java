/*
 * Stand-in for the Facebook SDK's GraphRequest (the Graph API cannot be reached here). The "me"
 * request answers from the account the current AccessToken carries (the account a sign-in result
 * named): "id" and each field asked for in the "fields" parameter that the account has; no token or
 * an expired one gives a null object and an error. The callback runs on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject object;
        final GraphResponse response;
        if (accessToken == null || accessToken.isExpired()) {
            object = null;
            response = new GraphResponse(null, "An active access token must be used to query information about the current user.");
        } else {
            JSONObject account = accessToken.getAccount();
            Map<String, Object> fields = new HashMap<>();
            fields.put("id", account.opt("id"));
            for (String field : parameters.getString("fields", "id").split(",")) {
                if (account.has(field.trim())) {
                    fields.put(field.trim(), account.opt(field.trim()));
                }
            }
            object = new JSONObject(fields);
            response = new GraphResponse(object, null);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(object, response));
    }
}
