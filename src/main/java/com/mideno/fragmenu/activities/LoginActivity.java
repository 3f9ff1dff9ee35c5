/*
 * Signs a user in by one of three paths: an email and password form, Facebook login or Google
 * Sign-In. The form path and a server-time lookup both go through LifetimeApiAsyncTask, which
 * calls back into postResult; postResult then stores the token and user in shared preferences and
 * opens the next screen. The two third-party paths build a User from the profile, the device
 * location and the server time, register it if no "login" preference exists, and then authenticate
 * on background threads. onCreate fills fullDate, city, country, lat and lon, which later
 * registrations read.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Birthday;
import com.google.api.services.people.v1.model.Date;
import com.google.api.services.people.v1.model.Gender;
import com.google.api.services.people.v1.model.Person;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.AuthenticationRequest;
import com.mideno.fragmenu.entity.TimeserverObject;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.entity.Volunteer;
import com.mideno.fragmenu.services.LocationInitializer;
import com.mideno.fragmenu.services.MyProgressDialog;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.Activity_404;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.mideno.fragmenu.utilities.ThreadPostGoogleFBRegister;
import com.mideno.fragmenu.utilities.ThreadPostLogin;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskResult so that each LifetimeApiAsyncTask started here reports back through
 * postResult, which branches on the request URL.
 */
public class LoginActivity extends AppCompatActivity implements AsyncTaskResult {


    private ZonedDateTime now = null;
    /**
     * Set by postResult from the time-server reply, or from the device clock as a fallback, in the
     * pattern dd/MM/yyyy HH:mm:ss. It stays null until that reply arrives. Registration reads it
     * as the registration date, and saveAdvanced parses its year.
     */
    private String fullDate = null;
    private EditText email;
    private EditText password;
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();
    private Gson gson;
    private int acceptTerms;
    /**
     * The request from the last form login. postResult saves it as JSON under "AuthN" after a
     * successful authentication.
     */
    private AuthenticationRequest auth;
    /**
     * Static, and assigned only when the Google button is clicked, just before signIn reads it to
     * get the sign-in intent.
     */
    public static GoogleSignInClient mGoogleSignInClient;
    public static GoogleApiClient mGoogleApiClient;
    private static final int RC_SIGN_IN = 1;
    private static final String TAG = "CHECK GEOCODING: ";
    /**
     * Counts back presses. It is never reset, so every press after the first opens the leave
     * dialog.
     */
    private int counterLeave = 0;
    /**
     * Stay 0.0 when onCreate gets no location. They are copied into every User this activity
     * registers.
     */
    private double lat, lon;
    /**
     * Filled from the first geocoded address. They stay null if there is no location, geocoding
     * throws, or no address comes back.
     */
    private String city, country;
    private GoogleSignInAccount account;
    /**
     * Read from preferences with "empty" as the default. It is sent as the phone number of
     * third-party registrations.
     */
    private String verifiedNumber;
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    private String phoneImei;

    private static final String EMAIL = "email";


    /**
     * Order matters here. Views are bound first, location permission is requested with code 1,
     * preferences are read, location and geocoding run, and then the server-time request starts so
     * that fullDate is set before a third-party registration needs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        //Get Objects
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        Button cirLoginButton = findViewById(R.id.cirLoginButton);
        SignInButton signInButton = findViewById(R.id.sign_in_button);

        loginButton = findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList(EMAIL));


        // Request code 1 marks the location request. When it is granted,
        // onRequestPermissionsResult goes on to ask for the phone-state permission.
        ActivityCompat.requestPermissions(LoginActivity.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                1);

        gson = new Gson();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both values come from the default preferences and go into third-party registrations.
        // acceptTerms falls back to 0 when it is missing.
        verifiedNumber = sharedPref.getString("phoneNumberVerified", "empty");
        acceptTerms = sharedPref.getInt("acceptTerms", 0);


        // Sets up the LocationInitializer singleton with this activity before getLocation is read.
        // Any null it returns skips the block below.
        LocationInitializer.getInstance(LoginActivity.this);
        Location currentLocation = LocationInitializer.getLocation();
        if(currentLocation!=null){
            lat = currentLocation.getLatitude();
            lon = currentLocation.getLongitude();

            // Locale.ENGLISH makes the city and country names come back in English whatever the
            // device language.
            Geocoder geocoder = new Geocoder(LoginActivity.this, Locale.ENGLISH);
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(lat, lon, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only the first of at most one result is used. A null list, left after an
            // IOException, or an empty list leaves city and country unchanged.
            if (addresses != null && !addresses.isEmpty()) {
                String address = addresses.get(0).getAddressLine(0);
                city = addresses.get(0).getLocality();
                country = addresses.get(0).getCountryName();
            }

            Log.e("THIRD","THIRD");
        }


        // The form login sends the trimmed email and password as an AuthenticationRequest to the
        // authentication endpoint. The answer reaches postResult.
        cirLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    //Login Action if not empty
                    String emailStr = email.getText().toString().trim();
                    String passStr = password.getText().toString().trim();
                    // Both fields must be non-empty after trimming. Otherwise a toast asks the
                    // user to fill in the form.
                    if (!emailStr.isEmpty() && !passStr.isEmpty() && !emailStr.equals("") && !passStr.equals("")) {
                        // Trimming removes only leading and trailing spaces, so this rejects a
                        // password with a space inside it. The activity then shows a toast and
                        // closes.
                        if (!passStr.contains(" ")) {
                            auth = new AuthenticationRequest(emailStr, passStr);
                            // LifetimeApiAsyncTask takes the target URL as the first element and
                            // the JSON body as the second.
                            String[] params = new String[]{UtilVariables.URL + "/api/authenticate/android", gson.toJson(auth)};
                            // No token is passed here, while the volunteer lookup in postResult
                            // passes the jwt in this position.
                            LifetimeApiAsyncTask loginTask = new LifetimeApiAsyncTask(LoginActivity.this, null, true, "POST");
                            loginTask.taskResult = LoginActivity.this;
                            loginTask.execute(params);
                        } else {
                            Toast.makeText(getApplicationContext(), "Malicious Attempt Detected", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.fill_form_login), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        //get time
        String[] params = new String[]{"http://worldtimeapi.org/api/timezone/Europe/Athens"};
        // Gets the current time for the Europe/Athens zone from the world time service. postResult
        // matches this exact URL to set fullDate.
        LifetimeApiAsyncTask timeTask = new LifetimeApiAsyncTask(LoginActivity.this, null, false, "GET");
        timeTask.taskResult = LoginActivity.this;
        timeTask.execute(params);


        // Each click makes a new CallbackManager and registers it with the LoginManager.
        // onActivityResult forwards any result that is not Google's request code 0 to this
        // callback manager.
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callbackManager = CallbackManager.Factory.create();
                LoginManager loginManager = LoginManager.getInstance();


                loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // On success the profile is fetched with the current access token. Cancel
                        // and error do nothing.
                        getFbInfo(null);


                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });

            }
        });

        // Each click rebuilds the sign-in options and clients, so the requested birthday scope,
        // profile and email are in place before the intent starts.
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Scope birthday = new Scope("https://www.googleapis.com/auth/user.birthday.read");
                Scope plus = new Scope("https://www.googleapis.com/auth/plus.me");
                Scope profile = new Scope("profile");

                // The birthday scope is requested so that the People API call in
                // handleSignInResult can read birthdays along with the profile.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(birthday,plus)
                        .requestEmail()
                        .requestProfile()
                        .build();
                mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
                mGoogleApiClient.connect();
                // Assigned to the static field, which signIn reads straight after.
                mGoogleSignInClient = GoogleSignIn.getClient(LoginActivity.this, gso);
                signIn();

            }
        });


    }

    /**
     * Asks the Graph API for the fields set below and turns the answer into a User. That user is
     * registered if needed and then logged in with the fixed third-party password. The val
     * argument is not read.
     */
    private void getFbInfo(final String val) {

        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response) {
                        try {

                            Log.e("LOG_TAG", "fb json object: " + object);
                            Log.e("LOG_TAG", "fb graph response: " + response);

                            if (object != null) {

                                // getString throws JSONException when first_name or last_name is
                                // missing. The catch at the end then skips the whole login.
                                String given_name = object.getString("first_name");
                                String family_name = object.getString("last_name");
                                String email = object.has("email") ? object.getString("email") : null;
                                String id = object.has("id") ? object.getString("id") : null;

                                // Email and id are optional in the reply. With no email the user
                                // is asked for one, and if none results a toast explains that
                                // Facebook gave no email.
                                if (email == null) {
                                    email = showPopUp();
                                }


                                if (email != null) {


                                    // The user name is the part of the email before the first "@".
                                    // For example, name@host gives name.
                                    String userName = email.split("@")[0];

                                    User loggedInUser = new User();
                                    loggedInUser.setName(given_name);
                                    loggedInUser.setSurname(family_name);
                                    loggedInUser.setEmail(email);
                                    // Every third-party account shares this password. The login
                                    // below sends it with the user name.
                                    loggedInUser.setPassword("Thirdparty");
                                    loggedInUser.setCity(city);
                                    loggedInUser.setCountry(country);
                                    loggedInUser.setPhone(phoneImei);
                                    loggedInUser.setRoles("GUEST");
                                    loggedInUser.setUserName(userName);
                                    loggedInUser.setIsActive(1);
                                    loggedInUser.setRegistrationDate(fullDate);

                                    // The profile picture is requested by the Facebook id in large
                                    // size.
                                    String myFbImage = "https://graph.facebook.com/" + id + "/picture?type=large";

                                    loggedInUser.setPhoto(myFbImage);
                                    loggedInUser.setPhoneNumber(verifiedNumber);
                                    loggedInUser.setLat(lat);
                                    loggedInUser.setLon(lon);
                                    loggedInUser.setAge(0);
                                    loggedInUser.setGender("male");
                                    loggedInUser.setDateOfBirth("-");
                                    loggedInUser.setAcceptTerms(acceptTerms);
                                    SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    String loggedValue = mSharedPreference.getString("login", "defaultStringIfNothingFound");
                                    // When the "login" preference is missing, the user is
                                    // registered first. When it exists, only authentication runs.
                                    if (loggedValue.equals("defaultStringIfNothingFound")) {
                                        String[] params = new String[]{UtilVariables.URL + "/api/users/register", gson.toJson(loggedInUser)};
                                        // join() waits for registration to end before the login
                                        // thread starts, so the authenticate call sees the new
                                        // account.
                                        ThreadPostGoogleFBRegister tpgr = new ThreadPostGoogleFBRegister(LoginActivity.this, params);
                                        tpgr.start();
                                        try {
                                            tpgr.join();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // Authentication uses the user name taken from the email,
                                        // not the email itself.
                                        AuthenticationRequest authenticationRequest = new AuthenticationRequest(userName, "Thirdparty");
                                        System.out.println("lege " + authenticationRequest.toString());

                                        String[] paramsnew = new String[]{UtilVariables.URL + "/api/authenticate/android", gson.toJson(authenticationRequest)};
                                        ThreadPostLogin tpl = new ThreadPostLogin(LoginActivity.this, paramsnew);
                                        tpl.start();
                                        try {
                                            tpl.join();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }


                                    } else {
                                        // A known device skips registration and runs only the
                                        // login thread, again waiting for it with join().
                                        AuthenticationRequest authenticationRequest = new AuthenticationRequest(userName, "Thirdparty");
                                        System.out.println("lege " + authenticationRequest.toString());
                                        String[] paramsnew = new String[]{UtilVariables.URL + "/api/authenticate/android", gson.toJson(authenticationRequest)};
                                        ThreadPostLogin tpl = new ThreadPostLogin(LoginActivity.this, paramsnew);
                                        tpl.start();
                                        try {
                                            tpl.join();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }


                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.fb_no_email), Toast.LENGTH_LONG).show();
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // gender and birthday are requested but never read. The callback uses only id, first_name,
        // last_name and email.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Listens for connectivity changes while the activity is resumed. onStart registers the same
     * receiver too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionReceiver, intentFilter);

    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That exception is caught and logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

        }
    }

    /**
     * Starts Google sign-in with request code 0, which onActivityResult uses to tell it apart from
     * Facebook results.
     */
    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Code 0 is the Google sign-in. Every other code goes to callbackManager, which is only
        // set once the Facebook button has been clicked.
        if (requestCode == 0) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            handleSignInResult(task);
        } else {
            // Pass the activity result to the login button.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs the Google follow-up on a new thread. It reads the account, fetches gender and
     * birthdays from the People API, saves them, and then calls updateUI. The progress animation
     * is started and dismissed on the UI thread.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        final MyProgressDialog pd = new MyProgressDialog(LoginActivity.this);

        new Thread() {
            public void run() {

                // Dialog animation must run on the UI thread, so it is posted there from this
                // worker thread.
                LoginActivity.this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                pd.startAnimation();
                            }
                        }
                );
                try {
                    System.out.println("Trying to get account");
                    // Any failure, such as an ApiException wrapped by getResult, is only logged,
                    // and account keeps its earlier value.
                    account = completedTask.getResult();
                    System.out.println(account);

                } catch (Exception e) {
                    e.printStackTrace();

                }

                // The credential uses the signed-in email as a "com.google" account with the
                // profile scope. The People service then sends its requests as that account.
                GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                        LoginActivity.this,
                        Collections.singleton(Scopes.PROFILE));
                mCredential.setSelectedAccount(new Account(account.getEmail(), "com.google"));
                com.google.api.client.http.HttpTransport transport = AndroidHttp.newCompatibleTransport();
                com.google.api.client.json.JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                PeopleService mService = new PeopleService.Builder(transport, jsonFactory, mCredential)
                        .setApplicationName("Google Sign In Quickstart")
                        .build();


                Person me = null;

                try {
                    // Only names, genders and birthdays are requested. An IOException leaves me
                    // null, and saving is then skipped.
                    me = mService.people().get("people/me").setPersonFields("names,genders,birthdays").execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // saveAdvanced must run before updateUI, because updateUI reads googleAge,
                // googleGender and googleDob from the default preferences.
                if (me != null) {
                    saveAdvanced(me);
                    printAdvanced();
                }


                // Called on this worker thread. Its register and login threads are joined here, so
                // the animation stays until both end.
                updateUI(account);
                LoginActivity.this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                pd.dismissAnimation();
                            }
                        }
                );


            }
        }.start();
    }


    /**
     * Opens registration with a slide-in animation. The activity stays on the back stack.
     */
    public void onLoginClick(View v) {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
    }


    /**
     * Builds a User from the Google account plus the age, gender and date of birth that
     * saveAdvanced stored. It then registers the user, if the "login" preference is missing, and
     * logs in, as in getFbInfo. A null account shows an error dialog instead.
     */
    public void updateUI(GoogleSignInAccount acct) {
        System.out.println("in updae ui " + acct);


        if (acct != null) {
            String personName = acct.getGivenName();
            String personLastname = acct.getFamilyName();
            String personEmail = acct.getEmail();
            Uri personPhoto = acct.getPhotoUrl();
            System.out.println("URI PHOTO" +  personPhoto);
            // For example, name@host gives the user name name. The same rule in getFbInfo keeps
            // both providers consistent.
            String userName = personEmail.split("@")[0];
            JSONObject googleInfo = new JSONObject();
            //get age, gender and dob
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The defaults are 0 for age and "-" for gender and date of birth, used when
            // saveAdvanced stored nothing.
            int age = sharedPref.getInt("googleAge", 0);

            String gender = sharedPref.getString("googleGender", "-");

            String dob = sharedPref.getString("googleDob", "-");

            Log.e("googleAge",Integer.toString(age));
            Log.e("googleGender",gender);

            User loggedInUser = new User();
            loggedInUser.setName(personName);
            loggedInUser.setSurname(personLastname);
            loggedInUser.setEmail(personEmail);
            loggedInUser.setPassword("Thirdparty");
            loggedInUser.setCity(city);
            loggedInUser.setCountry(country);
            loggedInUser.setPhone(phoneImei);
            loggedInUser.setRoles("GUEST");
            loggedInUser.setUserName(userName);
            loggedInUser.setIsActive(1);
            loggedInUser.setRegistrationDate(fullDate);
            // The photo is set only when the account has one, so the User keeps whatever default
            // it has otherwise.
            if (personPhoto != null)
                loggedInUser.setPhoto(personPhoto.toString());

            loggedInUser.setPhoneNumber(verifiedNumber);
            loggedInUser.setLat(lat);
            loggedInUser.setLon(lon);
            loggedInUser.setAge(age);
            loggedInUser.setGender(gender);
            loggedInUser.setDateOfBirth(dob);
            loggedInUser.setAcceptTerms(acceptTerms);

            System.out.println("google log in " + loggedInUser.toString());
            SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
            String loggedValue = mSharedPreference.getString("login", "defaultStringIfNothingFound");
            // The same rule as getFbInfo: register and join, then log in and join. A device that
            // already has "login" only logs in.
            if(loggedValue.equals("defaultStringIfNothingFound")) {
                String[] params = new String[]{UtilVariables.URL + "/api/users/register", gson.toJson(loggedInUser)};
                ThreadPostGoogleFBRegister tpgr = new ThreadPostGoogleFBRegister(this, params);

                tpgr.start();
                try {
                    tpgr.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The password is the shared third-party value that registration stored above.
                AuthenticationRequest authenticationRequest = new AuthenticationRequest(userName, "Thirdparty");
                System.out.println("lege " + authenticationRequest.toString());

                        String[] paramsnew = new String[]{UtilVariables.URL + "/api/authenticate/android", gson.toJson(authenticationRequest)};
                        ThreadPostLogin tpl = new ThreadPostLogin(this, paramsnew);
                        tpl.start();
                        try {
                            tpl.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }


            }else
            {
                // Already-known device: only the login thread runs, and this thread waits for it.
                AuthenticationRequest authenticationRequest = new AuthenticationRequest(userName, "Thirdparty");

                System.out.println("lege " + authenticationRequest.toString());

                        String[] paramsnew = new String[]{UtilVariables.URL + "/api/authenticate/android", gson.toJson(authenticationRequest)};
                        ThreadPostLogin tpl = new ThreadPostLogin(this, paramsnew);
                        tpl.start();
                        try {
                            tpl.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
            }



        } else {
            // Reached when acct is null, for example when getResult failed in handleSignInResult
            // and account was never set.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Something went wrong, please try again")
                    .setTitle("Can not sign in")
                    .setCancelable(true)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                        }
                    });
            builder.create().show();
        }

    }

    /**
     * Handles request code 1, for location, and code 2, for phone state. For each permission it
     * asks again, moves to the next request, or opens the error screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (String permission : permissions) {
            // True means the user denied it without "never ask again". The location pair is
            // requested again with code 1, and phone state with code 2.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                //denied
                Log.e("denied", permission);
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);
                } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {


                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            2);


                }
            } else {
                // Granted. Only a reply to the location request, code 1, goes on to request phone
                // state, so the two dialogs never overlap.
                if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    //allowed
                    Log.e("allowed", permission);

                    //permit other permission requests when needed only after the first permission is approved
                    if (requestCode == 1) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                2);
                    }

                } else {
                    //set to never ask again
                    Log.e("set to never ask again", permission);
                    // Denied with "never ask again". Only fine location and phone state open
                    // Activity_404 with a message for that permission. Coarse location is only
                    // logged.
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Intent errorActivity = new Intent(this, Activity_404.class);
                        errorActivity.putExtra("msg", "Άρνηση Άδειας Τοποθεσίας\n");
                        startActivity(errorActivity);
                    } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                        Intent errorActivity = new Intent(this, Activity_404.class);
                        errorActivity.putExtra("msg", "Άρνηση Άδειας Τηλεφώνου\n");
                        startActivity(errorActivity);
                    }
                }
            }
        }
    }

    /**
     * Logs the fields of the last signed-in Google account, including its ID token, under TAG, and
     * also stores that account in the field.
     */
    private void printBasic() {
        account = GoogleSignIn.getLastSignedInAccount(LoginActivity.this);
        if (account != null) {
            Log.d(TAG, "latest sign in: \n\tPhoto url:" + account.getPhotoUrl() + "\n\tEmail:" + account.getEmail() + "\n\tDisplay name:" + account.getDisplayName() + "\n\tFamily(last) name:" + account.getFamilyName() + "\n\tGiven(first) name:" + account.getGivenName() + "\n\tId:" + account.getId() + "\n\tIdToken:" + account.getIdToken());
        } else {
            Log.w(TAG, "basic info is null");
        }
    }

    /**
     * Writes the People API result to two stores. A preferences file named by the account id gets
     * genderGoogle, bday, bmonth and byear, committed at the end. The default preferences get
     * googleGender, googleDob and googleAge, which updateUI reads.
     */
    private void saveAdvanced(Person p) {
        account = GoogleSignIn.getLastSignedInAccount(LoginActivity.this);
        if (account != null) {
            // Mode 0 is MODE_PRIVATE. Each Google account id gets its own file.
            SharedPreferences.Editor editor = getSharedPreferences(account.getId(), 0).edit();

            List<Gender> genders = p.getGenders();
            // Only the first gender is kept. With none, for example when it is private, an empty
            // genderGoogle is stored and googleGender is left as it was.
            if (genders != null && genders.size() > 0) {
                String gender = genders.get(0).getValue();
                Log.e(TAG, "onPostExecute gender: " + gender);
                editor.putString("genderGoogle", gender);
                System.out.println("mygender " + gender);
                //create a shared preference with only google gender
                //of the current user logged in
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // googleGender goes to the default preferences so that updateUI can read it
                // without knowing the account id.
                SharedPreferences.Editor editor1 = sharedPref.edit();
                editor1.putString("googleGender", gender);
                editor1.apply();


            } else {
                Log.d(TAG, "onPostExecute no gender if set to private ");
                editor.putString("genderGoogle", "");
            }
            List<Birthday> birthdays = p.getBirthdays();
            if (birthdays != null && birthdays.size() > 0) {
                // Each birthday that has a date overwrites the same keys, so the last dated entry
                // in the list wins.
                for (Birthday birthday : birthdays) {
                    final Date b = birthday.getDate();
                    if (b != null) {

                        // Missing parts become empty strings. A birthday with no year gives, for
                        // example, day 12 and month 5 with an empty year.
                        String day = b.getDay() != null ? b.getDay().toString() : "";
                        String month = b.getMonth() != null ? b.getMonth().toString() : "";
                        String year = b.getYear() != null ? b.getYear().toString() : "";


                        editor.putString("bday", day);
                        editor.putString("bmonth", month);
                        editor.putString("byear", year);

                        if (fullDate != null) {
                            Log.e("full date", fullDate);
                        } else {
                            Log.e("full date", "null");
                        }

                        // The stored date is day/month/year without zero padding, so 12, 5 and an
                        // empty year give "12/5/".
                        String googleDob = "";
                        googleDob = day + "/" + month + "/" + year;

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        SharedPreferences.Editor editor1 = sharedPref.edit();
                        editor1.putString("googleDob", googleDob);
                        editor1.apply();

                        int age;
                        // With no year the age is 0. Otherwise the age is the year of fullDate
                        // minus the birth year, ignoring day and month.
                        if (!year.isEmpty()) {

                            try {
                                // The third slash-separated part of "dd/MM/yyyy HH:mm:ss" starts
                                // with the year before the space. With a current year of 2020 and
                                // a birth year of 1990, the age is 30. A null fullDate throws
                                // NullPointerException, and the age becomes 0.
                                String[] splitDate = fullDate.split("/");
                                age = Integer.parseInt(splitDate[2].split(" ")[0]) - Integer.parseInt(year);
                            } catch (NullPointerException npe) {
                                Log.e("Null Pointer Age", "Couldn't parse age");
                                age = 0;
                            }


                        } else {
                            age = 0;

                        }

                        // A fresh editor writes googleAge after googleDob has already been
                        // applied.
                        editor1 = sharedPref.edit();
                        editor1.putInt("googleAge", age);
                        editor1.apply();

                    }
                }
            } else {
                Log.w(TAG, "saveAdvanced no birthday");
            }
            // commit() writes the per-account file at once, while the default-preferences edits
            // above use apply().
            editor.commit();
        } else {
            Log.w(TAG, "saveAdvanced no acc");
        }
    }
    /**
     * Reads back the per-account file that saveAdvanced wrote and logs gender and birthday. The
     * birthday is logged only when genderGoogle exists.
     */
    private void printAdvanced() {
        account = GoogleSignIn.getLastSignedInAccount(LoginActivity.this);
        if (account != null) {
            SharedPreferences pref = getSharedPreferences(account.getId(), 0);
            if (pref.contains("genderGoogle")) {
                String gender = pref.getString("genderGoogle", "");
                Log.d(TAG, "gender: " + gender);

                if (pref.contains("bday")) {
                    String day = pref.getString("bday", "");
                    String month = pref.getString("bmonth", "");
                    String year = pref.getString("byear", "");
                    Log.e(TAG, "birthday : " + day + "/" + month + "/" + year);
                } else {
                    Log.e(TAG, "failed ot get birthday from pref");
                }

                String given_name = pref.getString("givenName", "");
                String family_name = pref.getString("familyName", "");
                String id = pref.getString("id", "");
            } else {
                Log.e(TAG, "failed ot get data from pref -2");
            }

        } else {
            Log.e(TAG, "failed ot get data from pref -1");
        }
    }

    /**
     * Receives every LifetimeApiAsyncTask result and tells them apart by URL: authentication,
     * server time, or volunteer lookup. A null authentication result is shown as wrong
     * credentials.
     */
    @Override
    public void postResult(String result, String url) {


        // Matches the form login started in onCreate. Its JSON carries statusCode, user and
        // message, and message holds the jwt.
        if (url.equals(UtilVariables.URL + "/api/authenticate/android")) {
            System.out.println("Result from async: " + result);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Any status other than 200 does nothing. A missing key throws JSONException,
                    // which is caught and logged.
                    if (Integer.parseInt(jsonObject.getString("statusCode")) == 200) {
                        User loggedInUser = gson.fromJson(jsonObject.getString("user"), User.class);
                        String jwt = jsonObject.getString("message");
                        // isActive 1 and 2 may enter. 0 means the email is not yet confirmed, and
                        // any other value is shown as blocked.
                        if (loggedInUser.getIsActive() == 1 || loggedInUser.getIsActive() == 2) {
                            SharedPreferences read = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor edit = read.edit();
                            edit.putString("jwt", jsonObject.getString("message"));
                            edit.apply();

                            SharedPreferences.Editor edit1 = read.edit();
                            edit1.putString("LoggedIn", gson.toJson(loggedInUser));
                            edit1.apply();

//                            Volunteers: the Volunteer pref first, then the next screen
                            if(loggedInUser.getRoles().contains("VOLUNTEER")){
                                // Volunteers get their Volunteer record with the jwt first. The
                                // volunteer branch of postResult then chooses the next screen, so
                                // no activity starts here for them.
                                String[] params2 = new String[]{UtilVariables.URL + "/api/volunteer/user/" + loggedInUser.getUserId()};
                                LifetimeApiAsyncTask volunteerTask = new LifetimeApiAsyncTask(LoginActivity.this, jwt, false, "GET");
                                volunteerTask.taskResult = LoginActivity.this;
                                volunteerTask.execute(params2);
                            }else{
                                Intent homeIntent = new Intent(LoginActivity.this, MainActivity.class);
                                overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                                startActivity(homeIntent);
                            }

                            // These flags are written for both volunteers and other users once
                            // authentication succeeds.
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("NormalLogin", "OK");
                            editor.apply();

                            // AuthN holds the JSON of auth, the request from the form login.
                            editor = sharedPref.edit();
                            editor.putString("AuthN", gson.toJson(auth));
                            editor.apply();

                        } else if (loggedInUser.getIsActive() == 0) {
                            // The text view shows the confirm-email message. The user stays on
                            // this screen.
                            TextView tv = findViewById(R.id.wrongCred);
                            tv.setText(getString(R.string.confirm_email));
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            // Every isActive value other than 0, 1 or 2 ends here.
                            TextView tv = findViewById(R.id.wrongCred);
                            tv.setText(getString(R.string.user_blocked));
                            tv.setVisibility(View.VISIBLE);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A null result means the request gave no body, and the user sees the
                // wrong-credentials message.
                TextView tv = findViewById(R.id.wrongCred);
                tv.setText(getString(R.string.wrong_credentials));
                tv.setVisibility(View.VISIBLE);
            }

        } else if (url.equals("http://worldtimeapi.org/api/timezone/Europe/Athens")) {
            DateTimeFormatter formatter;

            String ft = "dd/MM/yyyy HH:mm:ss";
            // Server time is used only on API 26 or later, where java.time exists. Otherwise, or
            // when the request failed, the device clock is formatted in the same pattern.
            if (result != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TimeserverObject tobj = gson.fromJson(result, TimeserverObject.class);

                // The datetime field is cut at the first "+" to drop the UTC offset.
                // LocalDateTime.parse then reads the rest, fractional seconds included.
                LocalDateTime ldt = LocalDateTime.parse(tobj.getDatetime().split("\\+")[0]);
                formatter = DateTimeFormatter.ofPattern(ft);
                fullDate = formatter.format(ldt);
            } else {
                // SimpleDateFormat without a locale uses the device default locale, with the same
                // dd/MM/yyyy HH:mm:ss pattern.
                DateFormat dateFormat = new SimpleDateFormat(ft);
                java.util.Date date = new java.util.Date();
                fullDate = dateFormat.format(date);
            }


            System.out.println("my full " + fullDate);
        } else if (url.contains(UtilVariables.URL + "/api/volunteer/user/")) {
            // An empty or null reply leaves the user on this screen. Otherwise the Volunteer is
            // saved under "Volunteer" and the user read back from "LoggedIn", which was saved just
            // before this request, picks the next activity.
            if (result != null && !result.isEmpty()) {
                Volunteer volunteer = gson.fromJson(result, Volunteer.class);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("Volunteer", gson.toJson(volunteer));
                editor.apply();
                System.out.println("vol re " + result);
                // Only a volunteer on default credentials (isActive 2) sets up the account first.
                User loggedInUser = gson.fromJson(sharedPref.getString("LoggedIn", "defaultStringIfNothingFound"), User.class);
                Intent volunteerIntent = new Intent(LoginActivity.this, loggedInUser.getIsActive() == 2 ? DefaultCredentialsVolunteerActivity.class : MainActivity.class);
                overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                startActivity(volunteerIntent);
            }
        }


    }

    /**
     * The first back press only shows a toast. Every later press opens a dialog, and choosing yes
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        counterLeave++;
        if (counterLeave == 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.leave), Toast.LENGTH_SHORT).show();
        } else {
            // No and cancel only close the dialog, and counterLeave is kept, so the next press
            // opens the dialog again.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.leave_app))
                    .setTitle(getString(R.string.leave))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            finish();
                        }
                    }
                    )
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int id) {

                        }
                    });

            builder.create().show();
        }
    }


    /**
     * An AsyncTask version of the Google follow-up in handleSignInResult. It fetches the People
     * API profile in the background, saves it with saveAdvanced, and shows a ProgressDialog from
     * before execution until completion. It does not call updateUI.
     */
    private class GetGoogleDetails extends AsyncTask<String, Void, String> {
        private Task<GoogleSignInAccount> completedTask;
        ProgressDialog progressDialog;

        /**
         * Keeps the completed sign-in task so that doInBackground can read the account from it off
         * the UI thread.
         */
        public GetGoogleDetails(Task<GoogleSignInAccount> completedTask) {
            this.completedTask = completedTask;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread in onPreExecute and dismissed in onPostExecute after the
            // background work ends.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Completing Google Login");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            GoogleSignInAccount account = null;
            try {
                // getResult(ApiException.class) rethrows a sign-in failure as ApiException, which
                // is logged, and account stays null.
                account = completedTask.getResult(ApiException.class);
            } catch (ApiException e) {
                e.printStackTrace();
            }

            GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(),
                    Collections.singleton(Scopes.PROFILE));
            mCredential.setSelectedAccount(new Account(account.getEmail(), "com.google"));
            com.google.api.client.http.HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            PeopleService mService = new PeopleService.Builder(transport, jsonFactory, mCredential)
                    .setApplicationName("Google Sign In Quickstart")
                    .build();
            Person me = null;
            try {
                me = mService.people().get("people/me").setPersonFields("names,genders,birthdays").execute();
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Like handleSignInResult: the profile is saved only when the request returned a
            // Person. doInBackground always returns null.
            if (me != null) {
                saveAdvanced(me);
                printAdvanced();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
        }
    }


    /**
     * Registers the connectivity receiver, the same one onResume registers and onPause
     * unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionReceiver, filter);
    }

    /**
     * Builds a dialog with a text field. OK copies the text into mail[0], and cancel closes the
     * dialog. The method returns the content of mail[0].
     */
    public String showPopUp() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.input_mail));

// Set up the input
        final String[] mail = {null};
        // One-element arrays let the anonymous listeners, which can only capture effectively final
        // locals, read the field and store the text.
        final EditText[] input = {new EditText(this)};
// Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
        input[0].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input[0]);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs on the UI thread when OK is pressed, and writes the typed text into the
                // shared array.
                mail[0] = input[0].getText().toString();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
        return mail[0];
    }

}
