/*
 * Hosts the app's bottom-navigation shell and checks for in-app updates through the Play Core
 * update manager. onCreate wires the navigation bar to the nav host's controller with four
 * top-level destinations, starts the update check and picks the initial tab from the launching
 * intent. checkUpdate starts an immediate update flow when that type is allowed, and otherwise
 * shows a restart snackbar. The shared listener and resume() also show that snackbar once a
 * download reports DOWNLOADED, and the snackbar's action calls completeUpdate. A connectivity
 * receiver is registered only between onResume and onPause.
 */
package com.mideno.fragmenu.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;

public class MainActivity extends AppCompatActivity {
    /**
     * This request code ties the update flow started in requestUpdate to the matching branch in
     * onActivityResult.
     */
    private static final int MY_REQUEST_CODE = 17326;
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();
    /**
     * Set in checkUpdate, which onCreate calls. requestUpdate, resume and the snackbar action all
     * rely on it being set.
     */
    private AppUpdateManager appUpdateManager;
    //InAppUpdate
    InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            // Only the DOWNLOADED status triggers the snackbar; other install states are ignored.
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                Log.d("InstallDownloded", "InstallStatus sucsses");
                //inform user he can update now
                notifyUser();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications, R.id.navigation_chat)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Binds the bottom bar to the controller, so tapping an item navigates to the destination
        // with the matching ID.
        NavigationUI.setupWithNavController(navView, navController);

        //InAppUpdate
        checkUpdate();
        Intent intent= getIntent();
        System.out.println("my intent " + intent);
        System.out.println("get extra " + intent.getExtras());
        // Any extras at all skip the dashboard default. Only a "message_service" value of
        // "fragment_home_chat" then changes the tab, so other extras leave the graph's start
        // destination selected.
        if(intent.getExtras()!=null){

            if ("fragment_home_chat".equalsIgnoreCase(intent.getExtras().getString("message_service"))) {
                navView.setSelectedItemId(R.id.navigation_chat);

            }

        } else {
            // Selecting the item goes through the navigation binding, so it also navigates to the
            // dashboard.
            navView.setSelectedItemId(R.id.navigation_dashboard);
        }
    }
    @Override
    public void onBackPressed() {
        // Back closes the activity outright instead of popping the navigation back stack.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (String permission:permissions
        ) {
            // shouldShowRequestPermissionRationale is true after a plain denial. When it is false,
            // the permission is either granted or permanently denied, and the self-check in the
            // else branch tells those two apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
                Log.e("denied",permission);
                if (permission.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // The settings screen returns under request code 10101, which onActivityResult
                    // passes only to super.
                    startActivityForResult(intent, 10101);
                }
            }
            else {
                if (ActivityCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED){
                    //allowed
                    Log.e("allowed",permission);

                } else{
                    //set to never ask again
                    Log.e("set to never ask again",permission);

                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            unregisterReceiver(connectionReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void checkUpdate(){
        // The listener is registered before the update info is requested, so download progress
        // from any flow started here reaches notifyUser.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.registerListener(listener);
        //check if update is there
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                Log.d("appUpdateInfo :","packageName :"+ appUpdateInfo.packageName() +", " + "availableVersionCode :"+appUpdateInfo.availableVersionCode() + ", " + "updateAvailability :"+appUpdateInfo.updateAvailability() + ", " + "installStatus :"+appUpdateInfo.installStatus());
                // Example: an available update that allows IMMEDIATE starts the full-screen flow.
                // An available update without that type only shows the restart snackbar, and any
                // other availability just logs.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    //inform user that he can update now
                    requestUpdate(appUpdateInfo);
                    Log.d("UpdateAvailable", "update is there ");
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    Log.d("Update", "3");
                    notifyUser();
                } else {
                    System.out.println("No Update Available");
                }
            }
        });
    }
    private void requestUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            // The flow's outcome comes back through onActivityResult with MY_REQUEST_CODE.
            // resume() is called right after starting it to check for a download that has already
            // finished.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, MY_REQUEST_CODE);
            resume();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }
    private void notifyUser() {
        // The indefinite snackbar stays until the user acts on it. It is anchored to the view with
        // ID container in activity_main.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.container),
                getString(R.string.update_finish),
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.restart), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // completeUpdate installs the downloaded update and restarts the app.
                appUpdateManager.completeUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.boulder));
        snackbar.show();
    }
    private void resume() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    notifyUser();
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the update flow are examined; every other request code stops after the
        // call to super.
        if(requestCode == MY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if(resultCode != RESULT_OK) {
                    Toast.makeText(this, getString(R.string.update_ok),Toast.LENGTH_LONG).show();
                    Log.d("RESULT_OK  :","" +resultCode);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if(resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.update_caneled),Toast.LENGTH_LONG).show();
                    Log.d("RESULT_CANCELED  :","" +resultCode );
                }

            } else if (resultCode == com.google.android.play.core.install.model.ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                if(resultCode != 1 || resultCode != 10) {
                    Toast.makeText(this, getString(R.string.update_failed),Toast.LENGTH_LONG).show();
                    Log.d("RESULT_IN_APP_FAILED:","" +resultCode);
                }
            }
        }
    }
}
