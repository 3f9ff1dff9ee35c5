/*
 * onPreExecute, on the UI thread, shows a dialog only when progress is set and a host activity can
 * be found. doInBackground does the request on a worker thread and records the URL. onPostExecute,
 * back on the UI thread, dismisses that dialog and hands result and URL to taskResult. Each task
 * instance can run only once.
 */
package com.mideno.fragmenu.utilities;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.mideno.fragmenu.services.MyProgressDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the backend with the given method. params[0] is the URL and, for POST, params[1] the JSON
 * body. The token goes in the LTT header. The body of the answer, or null on a network error or an
 * HTTP status of 400 or more, is handed to taskResult on the UI thread together with params[0].
 * Tasks run one after another (AsyncTask's serial execute).
 */
public class LifetimeApiAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Read only in onPostExecute; when it is null the answer is dropped.
     */
    public AsyncTaskResult taskResult;
    private Activity activity;
    private Fragment fragment;
    private String jwt;
    private boolean progress;
    private String method;
    private MyProgressDialog pd;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible to
     * the UI thread.
     */
    private String url;

    public LifetimeApiAsyncTask(Activity activity, String jwt, boolean progress, String method) {
        this.activity = activity;
        this.jwt = jwt;
        this.progress = progress;
        this.method = method;
    }

    public LifetimeApiAsyncTask(Fragment fragment, String jwt, boolean progress, String method) {
        this.fragment = fragment;
        this.jwt = jwt;
        this.progress = progress;
        this.method = method;
    }

    /**
     * With no activity or fragment, no dialog is shown even when progress is true.
     */
    public LifetimeApiAsyncTask(String jwt, boolean progress, String method) {
        this.jwt = jwt;
        this.progress = progress;
        this.method = method;
    }

    @Override
    protected void onPreExecute() {
        // A fragment not attached to an activity gives null here, so no dialog is shown.
        Activity host = activity != null ? activity : (fragment != null ? fragment.getActivity() : null);
        if (progress && host != null) {
            pd = new MyProgressDialog(host);
            pd.startAnimation();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        url = params[0];
        StringBuilder responseStringBuilder = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            // The preferences sentinel for a missing token means the request goes out without the
            // LTT header.
            if (jwt != null && !jwt.equals("defaultStringIfNothingFound")) {
                conn.setRequestProperty("LTT", "LifeTimeToken " + jwt);
            }
            // A POST without params[1] is sent with no body.
            if (method.equals("POST") && params.length > 1) {
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = params[1].getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
            }
            // Any status of 400 or more yields null, without reading the error body.
            if (conn.getResponseCode() >= 400) {
                return null;
            }
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                String responseLine;
                // Lines are joined with "\n" and get no trailing newline; an empty body gives ""
                // rather than null.
                String separator = "";
                while ((responseLine = br.readLine()) != null) {
                    responseStringBuilder.append(separator).append(responseLine);
                    separator = "\n";
                }
            }
            return responseStringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (pd != null) {
            pd.dismissAnimation();
        }
        if (taskResult != null) {
            taskResult.postResult(result, url);
        }
    }
}
