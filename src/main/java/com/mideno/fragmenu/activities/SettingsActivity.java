/*
 * Shows the preference screen loaded from R.xml.preferences and acts on preference changes and
 * taps. onCreate reads the stored "LoggedIn" user JSON into loggedIn, starts an in-app review
 * request, and registers a shared-preferences listener. That listener starts or stops
 * MessagingService, and it posts the three privacy flags to the server through
 * LifetimeApiAsyncTask. Click listeners on three preferences open system screens for battery
 * optimization or notification-policy access, or start NotifyNearestService for volunteers. The
 * connectivity receiver is registered in onResume and removed in onPause, so it only receives
 * broadcasts while the screen is in front.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.Privacy;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.MessagingService;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.services.NotifyNearestService;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

public class SettingsActivity extends PreferenceActivity implements AsyncTaskResult {
    private NetworkChangeReceiverInner connectionReceiver;
    private ReviewManager reviewManager;
    private User loggedIn;
    // SharedPreferences holds its listeners weakly; this field keeps the one below registered
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Gson and the receiver are created per instance before onCreate runs, so onCreate can parse
     * the stored user and onResume can register the receiver.
     */
    public SettingsActivity(){
        gson = new Gson();
        connectionReceiver = new NetworkChangeReceiverInner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The sentinel "defaultStringIfNothingFound" means no user is stored. In that case
        // loggedIn stays null: the alarm preference checks for null, while the privacy update
        // passes null to Privacy.setUser.
        String userJson=prefs.getString("LoggedIn", "defaultStringIfNothingFound");
        if(!userJson.equalsIgnoreCase("defaultStringIfNothingFound")){
            loggedIn=gson.fromJson(userJson, User.class);
            System.out.println("USER: "+loggedIn);
        }
        // reviewManager has to exist before showRateApp runs, because showRateApp uses it at once.
        // showRateApp runs each time the activity is created.
        reviewManager = ReviewManagerFactory.create(this);
        showRateApp();
        // Every change to any default preference reaches this listener. Keys are compared
        // case-insensitively, and keys that match no branch are ignored.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener = new
              SharedPreferences.OnSharedPreferenceChangeListener() {
                  @Override
                  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                      if (key.equalsIgnoreCase("messaging_notification_pref")) {
                          System.out.println("ela allaxe re");
                          // The default of true makes a missing value count as enabled, so the
                          // service is started in that case.
                          boolean isEnabled = sharedPreferences.getBoolean(key, true);
                          if(!isEnabled){
                              // Stopping goes through the activity and starting goes through the
                              // application context, but both intents name the same
                              // MessagingService component.
                              stopService(new Intent(SettingsActivity.this, MessagingService.class));
                          }
                          else {
                              Intent myIntent = new Intent(getApplicationContext(), MessagingService.class);
                              getApplicationContext().startService(myIntent);
                          }
                      } else if (key.equalsIgnoreCase("emergency_service_pref")) {
                          boolean isEnabled = sharedPreferences.getBoolean(key, true);

                      }else if (key.equalsIgnoreCase("show_email_pref") || key.equalsIgnoreCase("show_phone_pref") || key.equalsIgnoreCase("show_city_pref")) {
                          // All three flags are read again on a change to any one of them, so each
                          // request carries the full set. A flag that was never stored counts as
                          // visible.
                          boolean showEmail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_email_pref", true);
                          boolean showPhone=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_phone_pref", true);
                          boolean showCity=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_city_pref", true);
                          Privacy p=new Privacy();
                          p.setUser(loggedIn);
                          p.setVisibleCity(showCity);
                          p.setVisibleMail(showEmail);
                          p.setVisiblePhone(showPhone);
                          // With no stored token, the sentinel string itself is passed to the task
                          // as the jwt.
                          String jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
                          String url= UtilVariables.URL + "/api/privacy/update";
                          String json=gson.toJson(p);

                          LifetimeApiAsyncTask runner = new LifetimeApiAsyncTask(jwt,false,"POST");
                          // The task reports the response and the URL back through this activity's
                          // postResult.
                          runner.taskResult = SettingsActivity.this;
                          runner.execute(url, json);
                      }
                  }
              });

        // findPreference returns null when the key is missing from preferences.xml. The next call
        // would then throw, so these keys must stay in that XML.
        Preference batteryPref = findPreference(getString(R.string.disable_optimazation));
        batteryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);

                // If android Marshmallow or newer, request for exception
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    Intent intent = new Intent();

                    // If it is not ignoring battery optimizations, ask user for permission
                    if (!powerManager.isIgnoringBatteryOptimizations("com.mideno.fragmenu")) {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + "com.mideno.fragmenu"));
                        startActivity(intent);
                    }
                    // Already excluded from battery optimizations
                    else{Toast.makeText(getApplicationContext(), getString(R.string.already_excluded), Toast.LENGTH_LONG).show();}
                }
                // Returning true marks the click as handled. Below Android M the tap does nothing
                // else.
                return true;
            }
        });

        Preference doNotDisturbPref = findPreference(getString(R.string.do_not_disturb_pref));
        doNotDisturbPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The short-circuit keeps isNotificationPolicyAccessGranted, which only exists
                // from API 23, from being called on older versions, where access is treated as
                // already granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || notificationManager.isNotificationPolicyAccessGranted()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.already_excluded), Toast.LENGTH_LONG).show();
                }
                else{
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(intent);
                }

                return true;
            }


        });

        Preference aedPref = findPreference(getString(R.string.connect_alarm_pref));
        aedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Only users whose roles contain "VOLUNTEER" start NotifyNearestService. Everyone
                // else, and no stored user, gets a toast.
                if(loggedIn != null && loggedIn.getRoles().contains("VOLUNTEER")){
                    Intent myIntent = new Intent(getApplicationContext(), NotifyNearestService.class);
                    getApplicationContext().startService(myIntent);
                    Toast.makeText(getApplicationContext(), getString(R.string.connect_alarm), Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getApplicationContext(), getString(R.string.not_volunteer), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
    }


      /**
       * requestReviewFlow runs asynchronously. On success its ReviewInfo is handed to
       * launchReviewFlow with this activity; on failure the fallback dialog is shown instead.
       */
      public   void showRateApp() {
          Task<ReviewInfo> request = reviewManager.requestReviewFlow();
          request.addOnCompleteListener(task -> {
              if (task.isSuccessful()) {
                  ReviewInfo reviewInfo = task.getResult();
                  Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                  // The review flow reports no outcome, so nothing is done afterwards
                  flow.addOnCompleteListener(flowTask -> {});
              } else {
                  showRateAppFallbackDialog();
              }
          });
      }

       /**
        * All three buttons and the dismiss handler have empty bodies, so any choice only closes
        * the dialog.
        */
       private void showRateAppFallbackDialog() {
       new MaterialAlertDialogBuilder(this).setTitle(R.string.rate_app_title) .setMessage(R.string.rate_app_message).setPositiveButton(R.string.rate_btn_pos, (dialog, which) -> {}) .setNegativeButton(R.string.rate_btn_neg, (dialog, which) -> {}).setNeutralButton(R.string.rate_btn_nut, (dialog, which) -> {}) .setOnDismissListener(dialog -> {}) .show();  }


    /**
     * AsyncTaskResult callback for the privacy update started by the preference listener; the
     * response is not used here.
     */
    @Override
    public void postResult(String result, String url){

    }
    @Override
    public void onResume(){
        super.onResume();
        IntentFilter connectionFilter = new IntentFilter();
        // Registered at runtime on each resume, so it pairs with the unregister in onPause.
        connectionFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionReceiver, connectionFilter);

    }
    @Override
    protected void onPause() {
        super.onPause();
        try{
            unregisterReceiver(connectionReceiver);
        }
        catch (IllegalArgumentException e){
            e.printStackTrace();
        }

    }
    /**
     * Created in the constructor so that onCreate and the preference listener can use it.
     */
    private Gson gson;
}
