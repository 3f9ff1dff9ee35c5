/*
 * Posts a JSON login body on a background thread, parses the JSON reply into a User and an
 * ApiResponse, and stores parts of it in the default shared preferences. It then either opens
 * MainActivity or shows a blocked-account dialog. params[0] is the endpoint URL and params[1] the
 * request body, and both must be set before start is called. The optional progress animation is
 * started by the constructor and dismissed at the end of run, whether the request succeeded or
 * failed. Dialogs and toasts go through runOnUiThread because run executes off the main thread.
 */
package com.mideno.fragmenu.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.activities.LoginActivity;
import com.mideno.fragmenu.activities.MainActivity;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.MyProgressDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ThreadPostLogin extends Thread {


    /**
     * Index 0 holds the endpoint URL and index 1 the JSON request body, which is sent as UTF-8.
     */
    private String[] params;
    private Activity activity;
    /**
     * Null unless the three-argument constructor was called with showProgress true; run checks for
     * null before dismissing it.
     */
    private MyProgressDialog pd ;

    /**
     * No progress animation is created, so run skips the dismissal at its end.
     */
    public ThreadPostLogin(Activity activity, String[] params) {
        this.activity=activity;
        this.params = params;
    }
    /**
     * With showProgress true, the progress animation starts here on the caller's thread, before run
     * begins.
     */
    public ThreadPostLogin(Activity activity, String[] params,boolean showProgress) {
        this.activity=activity;
        this.params = params;
        if (showProgress){
            pd=new MyProgressDialog(activity);
            pd.startAnimation();
        }
    }


    @Override
    public void run() {
        // Collects the response lines, each trimmed and joined without line breaks; JSON still
        // parses because whitespace between tokens isn't needed.
        StringBuilder  responseStringBuilder= new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(params[0]);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // Required before getOutputStream can be used for the request body.
            conn.setDoOutput(true);

            try(OutputStream os = conn.getOutputStream()) {
                byte[] input = params[1].getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            try(BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    responseStringBuilder.append(responseLine.trim());

                }
            }

            // The reply must be an object with the keys user, statusCode and message; a missing
            // key makes JSONObject throw, which lands in the catch block.
            JSONObject object=new JSONObject(responseStringBuilder.toString());

            Gson gson = new Gson();
            // The user value is read as a string and deserialized by Gson into User.
            User logged=gson.fromJson( object.getString("user"),User.class);
            // statusCode goes through toString and then parseInt, so both a JSON number 200 and a
            // string "200" give 200.
            ApiResponse apiResponse = new ApiResponse( Integer.parseInt(object.get("statusCode").toString()), object.get("message").toString(), logged );


            System.out.println("resp thread login"+apiResponse.getStatusCode());
            // The token and the serialized user are stored before statusCode is checked, so they
            // are written for every reply that parses, whatever its status; the message field is
            // what is stored under jwt.
            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString("jwt",apiResponse.getMessage()).apply();
            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString("LoggedIn",  gson.toJson(logged)).apply();
            // Only a 200 status leads on; any other parsed status stores the preferences above and
            // shows nothing.
            if(apiResponse.getStatusCode()==200){
                // An isActive value of 1 counts as active; any other value takes the
                // blocked-account branch.
                if(logged.getIsActive() == 1){
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString("login", logged.getUsername()).apply();
                        Intent intent = new Intent (activity, MainActivity.class);
                        // Sets the transition animation for the activity start that follows.
                        activity.overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                        activity.startActivity(intent);

                }else{

                    // The AlertDialog has to be built and shown on the UI thread, so it is posted
                    // there from this worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setTitle("User "+logged.getUsername()+" is permanently blocked")
                                    .setMessage("If you believe this is a mistake, please contact support")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        // Confirming sends the user back to LoginActivity.
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(activity, LoginActivity.class);
                                            activity.startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("Contact Support", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens a chooser for an email with the support
                                            // address, subject and body already filled in.
                                            Intent email = new Intent(Intent.ACTION_SEND);
                                            email.setType("plain/text");
                                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                                            email.putExtra(Intent.EXTRA_SUBJECT, "Account is blocked");
                                            email.putExtra(Intent.EXTRA_TEXT, "Describe your situation here");
                                            activity.startActivity(Intent.createChooser(email, ""));
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    });
                }


            }

        }
        catch (Exception e) {
            // Network errors, HTTP statuses of 400 or more (getInputStream throws on these),
            // missing keys and a non-numeric statusCode all end here, and the user is told.
            e.printStackTrace();
            // Toasts also need the UI thread; the text shown comes from the string resource
            // toast3_text_register.
            activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.toast3_text_register), Toast.LENGTH_LONG).show());
        }
        finally {
            // Releases the connection whether the request succeeded or threw.
            if (conn != null) {
                conn.disconnect();
            }

        }
        // Placed after the try statement, so the animation ends on both the success path and the
        // error path.
        if(pd!=null)
        pd.dismissAnimation();
    }
}
