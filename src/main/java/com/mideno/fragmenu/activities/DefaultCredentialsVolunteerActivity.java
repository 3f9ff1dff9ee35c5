/*
 * Runs the screen where a user who already has a stored account profile finishes it as a
 * volunteer: it pre-fills the city from the current location, validates the typed name, surname,
 * email and password, then posts the updated user. The user object, token, verified phone number
 * and terms flag are all read from default shared preferences in onCreate and reused by the
 * register click and by postResult. Network replies arrive in postResult, which tells requests
 * apart by URL. A successful update leads to an authentication request, and a successful
 * authentication stores the new token and opens the volunteer registration screen.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.AuthenticationRequest;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.services.LocationInitializer;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskResult so that both the update request and the follow-up authentication
 * request report back to postResult on this activity.
 */
public class DefaultCredentialsVolunteerActivity extends AppCompatActivity implements AsyncTaskResult {


    /**
     * Registered in onResume and unregistered in onPause, so it only listens for connectivity
     * changes while the screen is in the foreground.
     */
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();
    private ArrayList<String> genderList;
    private Spinner spinnerGender;
    /**
     * Holds the localized label of the chosen spinner item, so the gender saved on the user is the
     * string in the device's language rather than a fixed code.
     */
    private String spinnerGenderSelected;

    /**
     * Built from the "LoggedIn" preference JSON; the register click mutates this same object and
     * postResult writes it back to preferences, so its fields must be complete before the update
     * reply arrives.
     */
    private User loggedIn;

    private EditText name;
    private EditText surname;
    private EditText email;
    private EditText password;
    private EditText city;
    private CircularProgressButton registerbtn;
    private TextView goTologinTextview;
    private DatePicker picker;

    /**
     * Read from preferences with a sentinel default when none is stored, and replaced in
     * postResult by the token from a successful authentication.
     */
    private String jwt;
    private Gson gson;

    private String phoneImei;
    /**
     * Defaults to the literal "empty" when no verified number was saved; that value is copied
     * unchanged onto the user.
     */
    private String verifiedNumber;

    /**
     * Defaults to 0 when the preference is absent and is copied onto the user at registration.
     */
    private int acceptTerms = 0;
    private double lat, lon;
    /**
     * Stays null when geocoding yields no address, which the register click relies on to keep the
     * user's existing country.
     */
    private String country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_credentials_volunteer);

        name = findViewById(R.id.name);
        surname = findViewById(R.id.surname);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        city = findViewById(R.id.city);
        picker = findViewById(R.id.datePicker1);
        spinnerGender = findViewById(R.id.spinnerTypeGender);
        goTologinTextview = findViewById(R.id.goToLoginTextview);
        registerbtn = findViewById(R.id.cirRegisterButton);

        acceptTerms = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("acceptTerms",0);
        jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        gson = new Gson();

        verifiedNumber = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("phoneNumberVerified", "empty");


        // The sentinel default means no saved user, in which case loggedIn is left null.
        String loggedInCheck = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound");
        if (!loggedInCheck.equalsIgnoreCase("defaultStringIfNothingFound")) {
            this.loggedIn = gson.fromJson(loggedInCheck, User.class);
            System.out.println("USER: " + loggedIn);
        }


        // getInstance must run before the static getLocation so the shared location source exists;
        // the returned fix supplies the coordinates used for reverse geocoding.
        LocationInitializer.getInstance(getApplicationContext());
        Location location = LocationInitializer.getLocation();
        lat = location.getLatitude();
        lon = location.getLongitude();

        // The English locale makes the stored country name English regardless of device language.
        // At most one address is requested, and an IOException leaves addresses null, so the city
        // field stays empty and country stays null.
        Geocoder gcd = new Geocoder(this, Locale.ENGLISH);
        List<Address> addresses = null;
        try {
            addresses = gcd.getFromLocation(lat, lon, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (addresses != null && !addresses.isEmpty()) {
            city.setText(addresses.get(0).getLocality());
            country = addresses.get(0).getCountryName();
        }

        // The two labels come from string resources, and their order sets spinner positions 0 and
        // 1.
        genderList = new ArrayList<>();
        genderList.add(getString(R.string.type_text_male));
        genderList.add(getString(R.string.type_text_female));
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(getApplicationContext(),android.R.layout.simple_spinner_item, genderList);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderAdapter);
        spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                spinnerGenderSelected = arg0.getItemAtPosition(position).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Only prompts the user; the location was already read above, so enabling GPS here does
        // not refresh the prefilled city.
        checkGpsEnabled();
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        goTologinTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick(v);
            }
        });


        registerbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are zero-based, hence the +1, and no zero padding is applied:
                // day 5 in month index 2 becomes "5/3/" followed by the year.
                String date = picker.getDayOfMonth() + "/" + (picker.getMonth() + 1) + "/" + picker.getYear();

                String username = email.getText().toString().split("@")[0];

                String name1=name.getText().toString().trim();
                String surname1=surname.getText().toString().trim();
                String paswd=password.getText().toString();
                String email1=email.getText().toString().trim();
                String city1=city.getText().toString();

                // Writing the trimmed values back shows the user exactly what is being validated
                // and sent.
                name.setText(name1);
                surname.setText(surname1);
                email.setText(email1);

                // Every check runs even after an earlier failure, so all invalid fields get their
                // error marker in one tap.
                boolean validUser = true;
                // nameIsValid accepts an empty string because its pattern uses *, so the isEmpty
                // test is what rejects a blank name; the same holds for the surname.
                if (!nameIsValid(name1) || name.getText() == null || name.getText().toString().isEmpty()) {
                    name.setError(getString(R.string.regex1_text_register));
                    validUser = false;
                }

                if (!surnameIsValid(surname1) || surname.getText() == null || surname.getText().toString().isEmpty()) {
                    surname.setError(getString(R.string.regex2_text_register));
                    validUser = false;
                }

                if (!emailIsValid(email1) || email.getText() == null || email.getText().toString().isEmpty()) {
                    email.setError(getString(R.string.regex3_text_register));
                    validUser = false;
                }

                // The toast adds an explanation of the password rules beside the field error.
                if (!passwordIsStrong(paswd) || password.getText() == null || password.getText().toString().isEmpty()) {
                    password.setError(getString(R.string.regex4_text_register));
                    Toast.makeText(getApplicationContext(), getString(R.string.regex5_text_register), Toast.LENGTH_LONG).show();
                    validUser = false;
                }

                // On API 26 and above the time is taken in the Europe/Athens zone and the time
                // part uses the device's localized medium format. Older devices use the default
                // time zone and a fixed HH:mm:ss pattern, so the saved format can differ between
                // devices.
                String registrationDate;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ZonedDateTime zoned = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("Europe/Athens"));
                    LocalDate dateToday = zoned.toLocalDate();
                    String timeToday = zoned.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
                    String dateNow = dateToday.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                    registrationDate=dateNow + " "+timeToday;
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date today = new Date();
                    registrationDate = dateFormat.format(today);
                }

                if(validUser){
                    // Subtracts only the years, so month and day are ignored and the result is the
                    // age the user reaches during the current year.
                    int age = Calendar.getInstance().get(Calendar.YEAR) - picker.getYear();
                    loggedIn.setName(name1);
                    loggedIn.setSurname(surname1);
                    loggedIn.setEmail(email1);
                    loggedIn.setPassword(paswd);
                    loggedIn.setCity(city1);
                    // without an address found, the stored country stays
                    loggedIn.setCountry(country != null ? country : loggedIn.getCountry());
                    // Forces the volunteer role and active status 1, which matches one of the two
                    // statuses the authentication branch of postResult accepts.
                    loggedIn.setRoles("VOLUNTEER");
                    loggedIn.setUserName(loggedIn.getUsername());
                    loggedIn.setIsActive(1);
                    loggedIn.setRegistrationDate(registrationDate);
                    loggedIn.setPhoneNumber(verifiedNumber);
                    loggedIn.setAge(age);
                    loggedIn.setGender(spinnerGenderSelected);
                    loggedIn.setDateOfBirth(date);
                    loggedIn.setAcceptTerms(acceptTerms);

                    // This exact string is what postResult compares against to recognise the
                    // update reply, so the two must change together.
                    String registerURL = UtilVariables.URL + "/api/users/default/update";
                    String[] params = {registerURL, gson.toJson(loggedIn)};
                    // The request carries the token loaded from preferences; the result target is
                    // set before execute so the reply has somewhere to go.
                    LifetimeApiAsyncTask asyncTask = new LifetimeApiAsyncTask(DefaultCredentialsVolunteerActivity.this, jwt,true,"POST");
                    asyncTask.taskResult = DefaultCredentialsVolunteerActivity.this;
                    asyncTask.execute(params);
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the connectivity broadcast action by its string name.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught and logged so pausing never crashes.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static boolean emailIsValid(String email) {
        String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
        return email.matches(regex);
    }

    /**
     * The pattern has only lookaheads at the start, so find succeeds when the whole input has a
     * lowercase letter, an uppercase letter, a digit and at least 8 characters. For example
     * "Abcdefg1" passes and "abcdefg1" fails.
     */
    public static boolean passwordIsStrong(String password) {
        Pattern pattern;
        Matcher matcher;
        String PASSWORD_PATTERN = "^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.{8,})";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);
        return matcher.find();
    }

    /**
     * Allows only Latin and Greek letters, including accented Greek, with no spaces, hyphens or
     * apostrophes, so "Anna Maria" is rejected.
     */
    public static boolean nameIsValid(String name) {
        String pattern = "^[a-zA-Zα-ωΑ-Ωά-ώΆ-Ώ]*$";
        return name.matches(pattern);
    }

    public static boolean surnameIsValid(String surname) {
        String pattern = "^[a-zA-Zα-ωΑ-Ωά-ώΆ-Ώ]*$";
        return surname.matches(pattern);
    }



    /**
     * The slide animations are applied right after startActivity so that they affect this
     * transition.
     */
    public void onLoginClick(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Any exception from a provider query is treated as that provider being disabled. The dialog
     * appears only when both the GPS and network providers are off, and either button opens the
     * system location settings.
     */
    public void checkGpsEnabled() {
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = false;
        try {
            enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        boolean network_enabled = false;
        try {
            network_enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!enabled && !network_enabled) {
            // notify user
            new AlertDialog.Builder(this)
                    .setMessage("Για την λειτουργία της εφαρμογής απαιτείται η τοποθεσία σας !\nΕνεργοποιήστε την λειτουργία GPS.")
                    .setPositiveButton("Ρυθμίσεις", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Ρυθμίσεις", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .show();
        }
    }

    @Override
    public void postResult(String result, String url) {

        // Authentication reply: it only acts on status 200 with a user whose active flag is 1 or
        // 2, and any other outcome does nothing visible.
        if (url.equals(UtilVariables.URL + "/api/authenticate/android")) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String statusCode = jsonObject.getString("statusCode");

                    if (Integer.parseInt(statusCode) == 200) {
                        User user = gson.fromJson(jsonObject.getString("user"), User.class);
                        if (user.getIsActive() == 1 || user.getIsActive() == 2) {
                            // The token is kept in the field and persisted under "jwt" before the
                            // next screen starts, so RegisterVolunteerActivity can read it from
                            // preferences.
                            jwt = jsonObject.getString("message");
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("jwt", jsonObject.getString("message")).apply();
                            startActivity(new Intent(this, RegisterVolunteerActivity.class));
                            overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

            else if (url.equalsIgnoreCase(UtilVariables.URL + "/api/users/default/update")) {
                if (result !=null) {
                    try {
                        JSONObject response = new JSONObject(result);
                        ApiResponse apiResponse = new ApiResponse(Integer.parseInt(response.get("statusCode").toString()),
                                response.get("message").toString());

                        if (apiResponse.getStatusCode() == 200) {   //IF EVERYTHING WAS OK
                            // Persists the mutated loggedIn and then the username and password
                            // pair under "AuthN", so the stored credentials match what was just
                            // sent to the server.
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("LoggedIn",gson.toJson(loggedIn)).apply();
                            AuthenticationRequest payload=new AuthenticationRequest();
                            payload.setUsername(loggedIn.getUsername());
                            payload.setPassword(loggedIn.getPassword());
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("AuthN",gson.toJson(payload)).apply();

                            String authenticationURL = UtilVariables.URL + "/api/authenticate/android";
                            // The whole user JSON is posted as the authentication body with no
                            // token, and its reply comes back through the first branch of this
                            // method.
                            String[] authParams = {authenticationURL, gson.toJson(loggedIn)};
                            LifetimeApiAsyncTask asyncTask1 = new LifetimeApiAsyncTask(DefaultCredentialsVolunteerActivity.this, null,true,"POST");
                            asyncTask1.taskResult = DefaultCredentialsVolunteerActivity.this;
                            asyncTask1.execute(authParams);

                            // Shown immediately after starting authentication, so the success
                            // message does not wait for the login result.
                            Toast.makeText(this, this.getString(R.string.toast1_text_register), Toast.LENGTH_LONG).show();

                        } else if (apiResponse.getStatusCode() == 409) {
                            Toast.makeText(this, this.getString(R.string.toast2_text_register), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this,this.getString(R.string.toast3_text_register) , Toast.LENGTH_LONG).show();
                        }

                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }


}
