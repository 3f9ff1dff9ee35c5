/*
 * Edits the logged-in volunteer's profile. onCreate reads the stored jwt and user, then asks the
 * server for the volunteer by user id, and postResult fills the fields when that answer arrives.
 * Saving builds a new Volunteer from the fields plus the loaded volunteer's id and emergency
 * center. It stores that Volunteer under "Volunteer" in preferences and posts it. postResult tells
 * the two answers apart by their URL. Until the load answer has arrived, or after a failed load, a
 * tap on update does nothing.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.entity.Volunteer;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;

/**
 * The volunteer's own data (emergency center, certification code and expiry, about, alert
 * radius), loaded from the server and saved back as RegisterVolunteerActivity saves it.
 */
public class MyProfileSettingsVolunteer extends AppCompatActivity implements AsyncTaskResult {
    private Gson gson = new Gson();
    private String jwt;
    private User loggedIn;
    private Volunteer volunteerSaved;
    private EditText certification_code, about_me, emergencyCenterText;
    private DatePicker picker;
    private SeekBar radiusSeekbar;
    private TextView radiusTextview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_settings_volunteer);

        certification_code = findViewById(R.id.certification_code);
        about_me = findViewById(R.id.about_me);
        emergencyCenterText = findViewById(R.id.emergencyCenter);
        picker = findViewById(R.id.datePicker1);
        radiusSeekbar = findViewById(R.id.radiusSeekbar);
        radiusTextview = findViewById(R.id.textViewRadius);
        CircularProgressButton button = findViewById(R.id.cirUpdateButton);

        // the emergency center is shown, not chosen here
        emergencyCenterText.setFocusable(false);
        emergencyCenterText.setEnabled(false);

        jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        loggedIn = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn", "defaultStringIfNothingFound"), User.class);

        LifetimeApiAsyncTask lifetimeApiAsyncTask = new LifetimeApiAsyncTask(this, jwt, false, "GET");
        lifetimeApiAsyncTask.taskResult = this;
        // postResult rebuilds this same URL to recognise the answer, so the two strings must stay
        // identical.
        lifetimeApiAsyncTask.execute(UtilVariables.URL + "/api/volunteer/user/" + loggedIn.getUserId());

        radiusSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the alert radius in whole kilometres; this also fires when
                // postResult sets the progress from the loaded volunteer.
                radiusTextview.setText(progress + " km");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saving needs the loaded volunteer (its id and emergency center)
                if (volunteerSaved == null) {
                    return;
                }
                // DatePicker months are zero-based, so 1 is added to store the usual month number,
                // and postResult subtracts it again when reading; March is index 2 and is stored
                // as 3.
                String date = picker.getDayOfMonth() + "/" + (picker.getMonth() + 1) + "/" + picker.getYear();
                Volunteer volunteer = new Volunteer();
                volunteer.setVolunteerId(volunteerSaved.getVolunteerId());
                volunteer.setAbout(about_me.getText().toString());
                volunteer.setCertificationCode(certification_code.getText().toString());
                volunteer.setEmergencyCenter(volunteerSaved.getEmergencyCenter());
                volunteer.setCertificationExpiry(date);
                volunteer.setUser(loggedIn);
                volunteer.setNotificationRadius(radiusSeekbar.getProgress());
                // This local copy is written before the server answers, whatever the answer turns
                // out to be.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("Volunteer", gson.toJson(volunteer)).apply();

                LifetimeApiAsyncTask updateTask = new LifetimeApiAsyncTask(MyProfileSettingsVolunteer.this, jwt, true, "POST");
                updateTask.taskResult = MyProfileSettingsVolunteer.this;
                // The body is the volunteer JSON; this URL, with its trailing slash, must match
                // the one compared in postResult.
                updateTask.execute(UtilVariables.URL + "/api/volunteers/update/", gson.toJson(volunteer));
            }
        });
    }

    @Override
    public void postResult(String result, String url) {
        // A failed request changes nothing: the fields keep what they show, and saving stays
        // blocked if this was the load.
        if (result == null) {
            return;
        }
        if (url.equals(UtilVariables.URL + "/api/volunteer/user/" + loggedIn.getUserId())) {
            volunteerSaved = gson.fromJson(result, Volunteer.class);
            emergencyCenterText.setText(volunteerSaved.getEmergencyCenter().getOrganisationName());
            certification_code.setText(volunteerSaved.getCertificationCode());
            about_me.setText(volunteerSaved.getAbout());
            radiusSeekbar.setProgress(volunteerSaved.getNotificationRadius());
            radiusTextview.setText(volunteerSaved.getNotificationRadius() + " km");
            // the expiry is kept as day/month/year
            String expiry = volunteerSaved.getCertificationExpiry();
            // Only a value with exactly three parts is applied: tokens[2] is the year, tokens[1]
            // minus 1 the zero-based month and tokens[0] the day; otherwise the picker keeps its
            // current date.
            if (expiry != null && expiry.split("/").length == 3) {
                String[] tokens = expiry.split("/");
                picker.updateDate(Integer.parseInt(tokens[2]), Integer.parseInt(tokens[1]) - 1, Integer.parseInt(tokens[0]));
            }
        } else if (url.equals(UtilVariables.URL + "/api/volunteers/update/")) {
            // Status 200 closes the screen; any other code keeps it open with a toast, so the data
            // can be sent again.
            ApiResponse apiResponse = gson.fromJson(result, ApiResponse.class);
            if (apiResponse.getStatusCode() == 200) {
                Toast.makeText(getApplicationContext(), getString(R.string.volunteer_add_success), Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.toast3_text_register), Toast.LENGTH_LONG).show();
            }
        }
    }
}
