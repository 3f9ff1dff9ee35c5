/*
 * Collects a volunteer's certification details and up to two certificate photos, then sends them
 * to the server as an update to the volunteer record already linked to the logged-in user.
 * onCreate reads the jwt and the logged-in user from the default shared preferences and starts a
 * GET for that user's volunteer record. postResult stores the reply in volunteerSaved and shows
 * its emergency center. Tapping either image view opens a picker, and onActivityResult uses
 * request code 1 or 2 to fill bitmap1 or bitmap2. The register button does nothing until
 * volunteerSaved is set; after that it builds a Volunteer, saves it in preferences, starts the
 * photo uploads and POSTs the JSON, and postResult opens MainActivity on status 200.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.ApiResponse;
import com.mideno.fragmenu.entity.EmergencyCenter;
import com.mideno.fragmenu.entity.User;
import com.mideno.fragmenu.entity.Volunteer;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.mideno.fragmenu.utilities.UploadPhoto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Activity to register a new Volunteer after the registration of the updated  User
 * Takes from the user the information about his experiece as a Volunteer ( carte de munca, certificate, about me)
 * */
public class RegisterVolunteerActivity extends AppCompatActivity implements  AsyncTaskResult {
    private Gson gson = new Gson();

    private SeekBar radiusSeekbar;

    /**
     * Last progress reported by the radius seek bar, sent as the notification radius; it stays 0
     * until the first progress change arrives.
     */
    private int seekbarvalue;

    private DatePicker picker;

    /**
     * Token read from preferences and handed to every API task and upload started here.
     */
    private String jwt;

    private TextView radiusTextview;

    private ImageView certificatesPhoto1,certificatesPhoto2;

    private User loggedIn;

    /**
     * Decoded picks from the two image pickers; a null bitmap means that certificate is skipped on
     * register.
     */
    private Bitmap bitmap1,bitmap2;

    /**
     * Listens for connectivity broadcasts only while the activity is resumed; see onResume and
     * onPause.
     */
    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();

    private EditText certification_code, about_me, emergencyCenterText;

    private int spinnerEmergencySelectedPosition;

    /**
     * Taken from the fetched volunteer and copied unchanged into the update, so the user cannot
     * change it here.
     */
    private EmergencyCenter emergencyCenter;

    /**
     * Null until the GET reply arrives; the register click needs its id, so it ignores taps until
     * this is set.
     */
    private Volunteer volunteerSaved;

    private CircularProgressButton registerbtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_volunteer);

        //Get the layout items
        certification_code = findViewById(R.id.certification_code);
        about_me = findViewById(R.id.about_me);
        picker = findViewById(R.id.datePicker1);
        emergencyCenterText = findViewById(R.id.emergencyCenter);
        registerbtn = findViewById(R.id.cirRegisterButton);
        radiusTextview = findViewById(R.id.textViewRadius);
        radiusSeekbar = findViewById(R.id.radiusSeekbar);
        certificatesPhoto1 = findViewById(R.id.certificate_image1);
        certificatesPhoto2 = findViewById(R.id.certificate_image2);

        //Setting the EmergencyCenter TextView
        emergencyCenterText.setFocusable(false);
        // Display only: the text is filled from the fetched volunteer's center in postResult.
        emergencyCenterText.setEnabled(false);

        //Setting the reference to Gson Parser
        gson = new Gson();

        //Getting the jwt token From the SharedPreferences
        jwt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("jwt", "defaultStringIfNothingFound");
        //Network Check
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        //Getting the logged in User From the SharedPreferences
        String userJson = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LoggedIn","defaultStringIfNothingFound");
        // The same fallback marks a missing user, in which case loggedIn stays unset.
        if(!userJson.equalsIgnoreCase("defaultStringIfNothingFound")) {
            loggedIn = gson.fromJson(userJson,User.class);
        }
        //Getting the Volunteer by the Loggedin User
        String volunteerAPI_Call = UtilVariables.URL + "/api/volunteer/user/" +loggedIn.getUserId();

        // The reply comes back through postResult, which routes it by comparing the URL with the
        // one built just above, so both must be built the same way.
        LifetimeApiAsyncTask  lifetimeApiAsyncTask = new LifetimeApiAsyncTask(this, jwt, false,"GET");
        lifetimeApiAsyncTask.taskResult = this;
        lifetimeApiAsyncTask.execute(volunteerAPI_Call);

        certificatesPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                // Request code 1 makes onActivityResult store the pick in bitmap1 and show it in
                // the first image view.
                startActivityForResult(Intent.createChooser(intent,  getString(R.string.choosephoto_toast_certificates_btn)), 1);
            }
        });

        certificatesPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                // Request code 2 routes the pick to bitmap2 and the second image view.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.choosephoto_toast_certificates_btn)), 2);
            }
        });

        //Listener to show the radius selected as a bubble on top of the tumb
        radiusSeekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a pixel offset along the track, excluding the thumb offset at
                // each end; for example, progress 25, width 1000, thumb offset 20 and max 50 give
                // 25*960/50 = 480 in integer arithmetic.
                int val = (progress * (seekBar.getWidth() - 2 * seekBar.getThumbOffset())) / seekBar.getMax();
                radiusTextview.setText(progress + " km");
                // Places the label above the thumb: for the example above, the seek bar's x plus
                // 480 plus half the thumb offset, which is 10.
                radiusTextview.setX(seekBar.getX() + val + seekBar.getThumbOffset()/2);
                // Keeps the raw progress in km for the register click; the label text is only
                // shown.
                seekbarvalue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Register Button Clicklistener
        //Packing the data as a Volunteer
        //Sending the volunteer to the EndPoint as a JSON
        registerbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int day = picker.getDayOfMonth();
                // DatePicker months are 0-based, so picker month 0 becomes 1 here.
                int month = picker.getMonth() + 1;
                int year = picker.getYear();
                // Formatted as day/month/year with no zero padding, so day 5 of picker month 2
                // gives "5/3/" followed by the year.
                String date = String.valueOf(day) + "/" + String.valueOf(month) + "/" + String.valueOf(year);

                // Without the fetched record there is no volunteer id to update.
                if (volunteerSaved == null) {
                    return;
                }
                Volunteer volunteer = new Volunteer();
                volunteer.setVolunteerId(volunteerSaved.getVolunteerId());
                volunteer.setAbout(about_me.getText().toString());
                volunteer.setCertificationCode(certification_code.getText().toString());
                volunteer.setEmergencyCenter(emergencyCenter);
                volunteer.setCertificationExpiry(date);
                volunteer.setUser(loggedIn);
                volunteer.setNotificationRadius(seekbarvalue);
                // The volunteer is stored under "Volunteer" before any upload or request is
                // started, so it is saved whatever the server later answers.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("Volunteer",gson.toJson(volunteer)).apply();

                // first certificate send
                if (bitmap1 != null) {
                    // The bitmap is first written to the media store to get a content Uri, and
                    // then resolved to a file path that UploadPhoto can read.
                    Uri uri = getImageUri(getApplicationContext(),bitmap1);
                    File certificateFile = new File(getRealPathFromURI(uri));
                    String userId = String.valueOf(loggedIn.getUserId());
                    //Upload the photo
                    String[] volunteer_details = {UtilVariables.URL + "/api/certificates/upload",certificateFile.getPath(),userId};
                    // Each upload gets the certificates endpoint, the file path and the user id as
                    // strings, plus the jwt.
                    UploadPhoto uploadPhoto = new UploadPhoto(volunteer_details,jwt, getParent());
                    uploadPhoto.start();
                }
                try {
                    // Pauses the current thread for one second between starting the first upload
                    // and starting the second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // second certificate send
                if (bitmap2 != null) {
                    Uri uri = getImageUri(getApplicationContext(),bitmap2);
                    File certificateFile = new File(getRealPathFromURI(uri));
                    String userId = String.valueOf(loggedIn.getUserId());
                    //Upload the photo
                    String[] volunteer_details = {UtilVariables.URL + "/api/certificates/upload",certificateFile.getPath(),userId};
                    UploadPhoto uploadPhoto = new UploadPhoto(volunteer_details,jwt, getParent());
                    uploadPhoto.start();
                }

                // Json send
                String volunteer_api_url = UtilVariables.URL + "/api/volunteers/update/";
                // The array holds the URL and the JSON body; postResult recognises this reply by
                // the same URL.
                String[] call = {volunteer_api_url,gson.toJson(volunteer)};
                LifetimeApiAsyncTask lifetimeApiAsyncTask1 = new LifetimeApiAsyncTask(RegisterVolunteerActivity.this, jwt, false, "POST");
                lifetimeApiAsyncTask1.taskResult = RegisterVolunteerActivity.this;
                // The uploads and this POST are started independently; nothing here waits for the
                // uploads to finish.
                lifetimeApiAsyncTask1.execute(call);
            }
        })
        ;
    }


    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered in onResume and removed in onPause.
        registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is caught and printed.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void postResult(String result, String url) {

            // Replies are routed by their URL, compared case-insensitively with the two endpoints
            // this activity calls; any other URL is ignored.
            if (url.equalsIgnoreCase(UtilVariables.URL + "/api/volunteer/user/" + loggedIn.getUserId())) {
                if(result != null) {
                    System.out.println("async "+result);
                    // A null result leaves volunteerSaved null, so the register button stays
                    // inert.
                    volunteerSaved = gson.fromJson(result,Volunteer.class);
                    // Shows the center's name and keeps the object itself for the update sent on
                    // register.
                    emergencyCenterText.setText(volunteerSaved.getEmergencyCenter().getOrganisationName());
                    emergencyCenter = volunteerSaved.getEmergencyCenter();
                }
            } else if (url.equalsIgnoreCase(UtilVariables.URL + "/api/volunteers/update/")) {
                if (result != null) {
                ApiResponse apiResponse = gson.fromJson(result, ApiResponse.class);
                // Only status 200 leads on to MainActivity; other statuses or a null result leave
                // the user on this screen with no message.
                if (apiResponse.getStatusCode() == 200) {
                    //Successfully added
                    Toast.makeText(getApplicationContext(), getString(R.string.volunteer_add_success), Toast.LENGTH_LONG).show();
                    Intent mainActivity = new Intent(this,MainActivity.class);
                    overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
                    startActivity(mainActivity);
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled picker returns no intent, so the previous bitmap and image stay as they
        // were.
        if (requestCode == 1 && imageReturnedIntent != null) {
            try {
                final Uri imageUri = imageReturnedIntent.getData();
                final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                // The picked image is decoded at full size, and the same bitmap is shown and later
                // uploaded.
                bitmap1 = BitmapFactory.decodeStream(imageStream);

                certificatesPhoto1.setImageBitmap(bitmap1);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }

        if (requestCode == 2 && imageReturnedIntent != null) {
            try {
                final Uri imageUri = imageReturnedIntent.getData();
                final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                bitmap2 = BitmapFactory.decodeStream(imageStream);

                certificatesPhoto2.setImageBitmap(bitmap2);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /* From a Bitmap received from the Gallery
    * We call this method to received the Uri of this Image
    * */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Each call inserts a new image into the media store with the title "Title" and returns
        // the content Uri as a string, which is parsed here.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**Getting the Real Path from the Uri of this image
     *
     * */
    public String getRealPathFromURI(Uri uri) {
        // Reads the first row of the query and returns its DATA column, the file path of the
        // stored image.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }
}
