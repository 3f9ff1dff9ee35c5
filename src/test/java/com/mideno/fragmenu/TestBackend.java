package com.mideno.fragmenu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mideno.fragmenu.utilities.UtilVariables;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helper: talks to the running stand-in server directly (as a second user or a seed owner would)
 * and waits for the app's background work while running the main looper.
 */
public final class TestBackend {

    private TestBackend() {
    }

    /** HTTP call to the stand-in server; returns the body, or null for a status of 400 or more. */
    public static String call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(UtilVariables.URL + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("LTT", "LifeTimeToken " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 400) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Authenticates on the server; returns {statusCode, message = token, user}. */
    public static JSONObject authenticate(String username, String password) throws Exception {
        String body = new JSONObject().put("username", username).put("password", password).toString();
        return new JSONObject(call("POST", "/api/authenticate/android", body, null));
    }

    /**
     * Logs in as the app does and stores what it stores: prefs jwt, LoggedIn, AuthN and, for a
     * volunteer, Volunteer. Returns the token.
     */
    public static String login(Context context, String username, String password) throws Exception {
        JSONObject answer = authenticate(username, password);
        String token = answer.getString("message");
        JSONObject user = answer.getJSONObject("user");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("jwt", token);
        editor.putString("LoggedIn", user.toString());
        editor.putString("AuthN", new JSONObject().put("username", username).put("password", password).toString());
        if (user.optString("roles").contains("VOLUNTEER")) {
            editor.putString("Volunteer", call("GET", "/api/volunteer/user/" + user.getInt("userId"), null, token));
        }
        editor.commit();
        return token;
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 15 s");
    }
}
