/*
 * Decides at launch which screen follows the splash by checking three kinds of saved login on a
 * background thread while the logo animates: a stored credential, a last Google account, or a
 * current Facebook token. Each login found becomes a POST to the server's android authenticate
 * endpoint through LifetimeApiAsyncTask, whose reply comes back through postResult together with
 * the URL it was sent to. postResult stores the returned token and user in default shared
 * preferences, may start a second GET for volunteer details, and opens the next screen. If no
 * login is found, or one is refused, the user gets the login screen, a blocked-account dialog or
 * an error page.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.AuthenticationRequest;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.entity.Volunteer;
import com.mideno.fragmenu.services.LocationInitializer;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.Activity_404;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements AsyncTaskResult {

    /**
     * Set only in the branch where no saved login exists.
     */
    private boolean nologin = false;
    public Animation anim,anim2,anim3,animRotate;
    public ImageView imageView;
    private ProgressBar progress;
    /**
     * Token taken from the "message" field of a successful authenticate reply, then reused to
     * authorise the volunteer lookup.
     */
    private String jwt;
    /**
     * Shared by request bodies (AuthenticationRequest) and reply parsing (User, Volunteer).
     */
    private Gson gson = new Gson();
    /**
     * Registered in onResume and unregistered in onPause, so it listens only while this screen is
     * in the foreground.
     */
    private NetworkChangeReceiverInner connectionReceiver= new NetworkChangeReceiverInner();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation);
        anim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation2);
        anim3 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.animation3);

        imageView = findViewById(R.id.imageViewLogo);

        progress=findViewById(R.id.progressBar);

        LocationInitializer.getInstance(getApplicationContext());

        // The login checks start here, right after the views are found, so `progress` is already
        // set when the thread's first line runs.
        new AnimationThread().startAnimation();

        // Set to true every time this screen is created.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("refreshAeds", true).apply();

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starts anim2 on the logo; the listener above is attached to anim, not to this animation.
        imageView.startAnimation(anim2);

    }

    /**
     * Wraps one Thread that holds the whole login decision; startAnimation starts it and
     * awaitCompletion blocks until it ends.
     */
    private final class AnimationThread{
        final Thread animator = new Thread(new Runnable() {

            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
                //fb
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // A token counts as a Facebook login only if it exists and has not expired.
                    boolean isFBLoggedIn = accessToken != null && !accessToken.isExpired();
                //google
                    //getLastSignedInAccount returns the last signed in account for the application (associated with caller's package name)
                    String user=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AuthN", "defaultStringIfNothingFound");
                    // Branches are tried in order: a stored "AuthN" credential wins, then Google
                    // only when no valid Facebook token exists, then Facebook, otherwise the login
                    // screen. Example: a Google account plus a valid Facebook token skips the
                    // Google branch and runs getFbInfo. A missing "AuthN" key yields the default
                    // sentinel and falls through.
                    if(!user.equals("defaultStringIfNothingFound")){
                    //make Post request to server to Authenticate user
                        String[] arg= {UtilVariables.URL + "/api/authenticate/android",user};

                        // The stored string is posted as the body unchanged, with a null token
                        // because no jwt exists yet; taskResult is set before execute so the reply
                        // reaches postResult.
                        LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(SplashActivity.this,null,false,"POST");
                        task.taskResult=SplashActivity.this;
                        task.execute(arg);

                        System.out.println("mpika 1");
                    }else if(GoogleSignIn.getLastSignedInAccount(getApplicationContext())!=null && !isFBLoggedIn){
                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(SplashActivity.this);

                        updateUI(account, null);
                        System.out.println("mpika 2");
                    }
                    //fb
                    else if (isFBLoggedIn) {
                        getFbInfo(null);
                    }else{
                        System.out.println("mpika 3");
                        // The flag is set just before the test, so this branch always opens
                        // LoginActivity.
                        nologin=true;
                        if (nologin) {
                            Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                            startActivity(i);
                        }
                    }

            }
        });

        public void startAnimation(){
            animator.start();
        }

        public void awaitCompletion() throws InterruptedException{
            animator.join();
        }
    }

    /**
     * Does nothing when account is null. The jwt parameter is not read; the login request is built
     * from the account's email alone.
     */
    public void updateUI(GoogleSignInAccount account, String jwt){
        if(account!=null) {
            String email = account.getEmail();
            // google auth
            String username = email.split("@")[0];
            //lifetime auth

            if (!PreferenceManager.getDefaultSharedPreferences(this).getString("login", "defaultStringIfNothingFound").equals("defaultStringIfNothingFound")) {
                AuthenticationRequest authR = new AuthenticationRequest();
                authR.setUsername(username);
                authR.setPassword("Thirdparty");

                // Same endpoint as the stored-credential path, so postResult handles both replies
                // alike.
                String[] arg2= {UtilVariables.URL + "/api/authenticate/android",gson.toJson(authR)};

                LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(SplashActivity.this,null,false,"POST");
                task.taskResult=SplashActivity.this;
                task.execute(arg2);
            }else{
                // no sign-in of this account has completed here: the login screen
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // A new filter is built on each resume, so connectivity changes are delivered again after
        // every return to this screen.
        registerReceiver(connectionReceiver,filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it turns that case into a logged stack trace instead of a crash.
        try {
            unregisterReceiver(connectionReceiver);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Requests the current Facebook profile and, from the callback, either posts a login built
     * from the email or returns to the login screen; the val parameter is not read.
     */
    private void getFbInfo(String val){
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            Log.e("LOG_TAG", "fb json object: " + object);
                            Log.e("LOG_TAG", "fb graph response: " + response);
                            // A null object means the profile request returned no data, which is
                            // sent to the login screen without a message.
                            if (object != null) {

                                // An account that does not share its email cannot be mapped to a
                                // username, so the user is sent to log in another way and told
                                // why.
                                if(object.has("email")){
                                    String email = object.getString("email");
                                    String userName= email.split("@")[0];

                                    AuthenticationRequest authR = new AuthenticationRequest();
                                    authR.setUsername(userName);
                                    authR.setPassword("Thirdparty");

                                    String[] arg2= {UtilVariables.URL + "/api/authenticate/android",gson.toJson(authR)};

                                    // Same request as the Google path, except the third
                                    // constructor argument is true here.
                                    LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(SplashActivity.this,null,true,"POST");
                                    task.taskResult=SplashActivity.this;
                                    task.execute(arg2);
                                }else{
                                    Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                                    startActivity(i);
                                    SplashActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.stay);
                                    Toast.makeText(getApplicationContext(), getString(R.string.fb_no_email), Toast.LENGTH_LONG).show();
                                }
                            }else{
                                // the profile request failed: the login screen
                                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Of these fields only email is read in the callback above.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
        request.setParameters(parameters);
        // Returns at once; onCompleted runs later with the response.
        request.executeAsync();
    }

    @Override
    public void postResult(String result, String url){
       // Replies are told apart by URL: the authenticate URL must match exactly, while volunteer
       // URLs end in a user id and are matched with contains.
       if(url.equals(UtilVariables.URL + "/api/authenticate/android")){
           // A null result leads to Activity_404 with the maintenance message rather than to the
           // login screen.
           if(result!=null) {
               System.out.println("Result from async: " + result);
               try {
                   JSONObject apiResponse = new JSONObject(result);
                   // statusCode arrives as a string field and is parsed before comparison; any
                   // value other than 200 opens the login screen.
                   int statusCode = Integer.parseInt(apiResponse.getString("statusCode"));
                   if (statusCode == 200) {
                       User user = gson.fromJson(apiResponse.getString("user"), User.class);
                       // Only isActive values 1 and 2 count as usable accounts; any other value,
                       // e.g. 0, shows the blocked-account dialog and stores nothing.
                       if(user.getIsActive()==1||user.getIsActive()==2) {

                           // The token and the user JSON are saved before any navigation, so the
                           // next screen can read "jwt" and "LoggedIn" from preferences.
                           jwt = apiResponse.getString("message");
                           PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("jwt", apiResponse.getString("message")).apply();
                           PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LoggedIn", gson.toJson(user)).apply();

                           // For volunteers the details GET is started and the next screen opens
                           // right away, without waiting for it; its reply is stored later by the
                           // branch at the end of this method.
                           if (user.getRoles().contains("VOLUNTEER")) {
                               String[] arg = {UtilVariables.URL + "/api/volunteer/user/"+user.getUserId()};

                               LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(this,jwt, false, "GET");
                               task.taskResult = this;
                               task.execute(arg);

                               // isActive 2 routes a volunteer to
                               // DefaultCredentialsVolunteerActivity; 1 goes to MainActivity with
                               // the volunteer toast.
                               if(user.getIsActive()==2) {
                                   Intent i = new Intent(this, DefaultCredentialsVolunteerActivity.class);
                                   this.overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                                   this.startActivity(i);
                               }else {
                                   Intent i = new Intent(this, MainActivity.class);
                                   this.overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                                   this.startActivity(i);
                                   Toast.makeText(getApplicationContext(), getString(R.string.logged_as_volunteer), Toast.LENGTH_LONG).show();
                               }
                           } else {
                               Intent i = new Intent(this, MainActivity.class);
                               this.overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                               this.startActivity(i);
                               Toast.makeText(getApplicationContext(), getString(R.string.logged_as_google), Toast.LENGTH_LONG).show();
                           }
                       }else{
                           // Confirming returns to the login screen; the other button offers to
                           // email support about the blocked account.
                           new AlertDialog.Builder(this)
                                   .setTitle(getString(R.string.user_blocked))
                                   .setMessage(getString(R.string.support))
                                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                   {
                                       public void onClick(DialogInterface dialog, int which) {

                                           Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                                           startActivity(i);
                                       }

                                   })
                                   .setNegativeButton(getString(R.string.contact_support), new DialogInterface.OnClickListener()
                                   {
                                       public void onClick(DialogInterface dialog, int which) {

                                           // Builds a prefilled email to the support address with
                                           // subject and body from string resources, shown through
                                           // a chooser with an empty title.
                                           Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                           emailIntent.setType("plain/text");
                                           emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@responder-hub.example" });
                                           emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.account_is_blocked));
                                           emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.describe_problem));
                                           startActivity(Intent.createChooser(emailIntent, ""));
                                       }

                                   })
                                   .setIcon(android.R.drawable.ic_dialog_alert)
                                   .show();
                       }

                   }else{
                       // the stored login was refused: the login screen
                       startActivity(new Intent(this, LoginActivity.class));
                   }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }else{
               // Null here means the authenticate call produced no reply at all.
               Intent i = new Intent(this, Activity_404.class);
               i.putExtra("msg",getString(R.string.maintenance_alert));
               this.overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
               this.startActivity(i);
           }
       }else if(url.contains(UtilVariables.URL + "/api/volunteer/user/")){
           // The reply is parsed into a Volunteer and saved again as JSON, so only fields
           // Volunteer maps are kept. A null or empty reply leaves the stored "Volunteer" value as
           // it was.
           if(result!=null && !result.isEmpty()) {

               Volunteer volunteer = gson.fromJson(result, Volunteer.class);
               PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("Volunteer", gson.toJson(volunteer)).apply();
               System.out.println("vol re " + result);
           }
        }
    }
}
