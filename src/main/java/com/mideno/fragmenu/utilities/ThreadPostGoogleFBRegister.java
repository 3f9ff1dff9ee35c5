/*
 * run performs one blocking POST on the thread it was started on. It writes params[1] as UTF-8 and
 * reads the reply into a string that is printed and otherwise unused. Nothing is reported back to
 * the caller, not even a failure.
 */
package com.mideno.fragmenu.utilities;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers a Google or Facebook user on its own thread. params[0] is the URL and params[1] the
 * User JSON. The answer is only printed: a user who is already registered simply logs in next.
 */
public class ThreadPostGoogleFBRegister extends Thread {

    private String[] params;
    private Activity activity;

    public ThreadPostGoogleFBRegister(Activity activity, String[] params) {
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void run() {
        StringBuilder responseStringBuilder = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(params[0]);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // setDoOutput is needed before getOutputStream, or HttpURLConnection refuses to write
            // a body.
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = params[1].getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            // For a status of 400 or more getInputStream throws, so the catch below prints the
            // error instead of a body.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    // Each line is trimmed and appended with no separator, so "a " then " b"
                    // becomes "ab".
                    responseStringBuilder.append(responseLine.trim());
                }
            }
            System.out.println("resp thread register " + responseStringBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
