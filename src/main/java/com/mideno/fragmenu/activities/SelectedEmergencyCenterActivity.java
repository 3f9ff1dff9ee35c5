/*
 * Shows the details of the EmergencyCenter passed in the "emergencyCenter" intent extra and offers
 * ways to call or email it. onCreate fills every text view once from that object, turns the
 * website into a tappable link and loads the logo with Picasso, falling back to an error drawable.
 * The phone button places a call only when CALL_PHONE is already granted; otherwise it requests
 * that permission. The email button opens a chooser for a mailto message. A connectivity receiver
 * is registered in onResume and removed in onPause.
 */
package com.mideno.fragmenu.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.EmergencyCenter;
import com.mideno.fragmenu.services.NetworkChangeReceiverInner;
import com.squareup.picasso.Picasso;

/**Activity for the button loads all the EmergencyCenter Details,
 * Logo
 * Descirption
 *
 * */
public class SelectedEmergencyCenterActivity extends AppCompatActivity {


    private TextView phoneNumber, email, location, emergencyCenterDescription, emergencyCenterWebsite, role, selectedEmergencyCenter;

    private ImageButton phoneBtn,emailBtn;

    private ImageView emergencyCenterLogo;

    private NetworkChangeReceiverInner connectionReceiver = new NetworkChangeReceiverInner();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_emergency_center);

        phoneNumber = findViewById(R.id.phoneNumberCenter);
        email = findViewById(R.id.emailCenter);
        location = findViewById(R.id.locationCenter);
        emergencyCenterDescription = findViewById(R.id.emergencyCenterDescription);
        emergencyCenterWebsite = findViewById(R.id.emergencyCenterWebsite);
        phoneBtn = findViewById(R.id.phone_btn);
        emailBtn = findViewById(R.id.email_btn);
        selectedEmergencyCenter = findViewById(R.id.selectedEmergencyCenter);
        emergencyCenterLogo = findViewById(R.id.emergencyCenterLogo);

        Intent i = getIntent();

        // The extra is required: the rest of onCreate and both click listeners read it without a
        // check.
        EmergencyCenter eCenter = (EmergencyCenter) i.getSerializableExtra("emergencyCenter");

        selectedEmergencyCenter.setText(eCenter.getOrganisationName());
        phoneNumber.setText(eCenter.getPhone());
        email.setText(eCenter.getEmail());
        // Address, city and country are joined with ", ".
        location.setText(eCenter.getAddress() + ", " + eCenter.getCity() + ", " +eCenter.getCountry());
        emergencyCenterDescription.setText(eCenter.getDescription());
        // The website URL goes into an anchor whose visible text is a string resource;
        // LinkMovementMethod makes the link open on tap.
        emergencyCenterWebsite.setText(Html.fromHtml("<a href='" + eCenter.getWebsite() + "'>" + getString(R.string.website_click) + "</a>"));
        emergencyCenterWebsite.setClickable(true);
        emergencyCenterWebsite.setMovementMethod(LinkMovementMethod.getInstance());
        // fit() scales the image to the view's size, and ic_error is shown if the photo cannot be
        // loaded.
        Picasso.with(getApplicationContext()).
                load(eCenter.getPhoto()).error(R.drawable.ic_error).fit().into(emergencyCenterLogo);

        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + eCenter.getPhone()));

                int permissionCheck = ContextCompat.checkSelfPermission( SelectedEmergencyCenterActivity.this,
                        Manifest.permission.CALL_PHONE);

                // Without the permission, the request is made with code 10000 and no call is
                // placed; nothing in this class dials after a grant, so the user taps again.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions( SelectedEmergencyCenterActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE},10000 );
                }else {
                    startActivity(intent);
                }
            }
        });

        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mailto Uri limits the chooser to apps that handle email, addressed to the
                // center with the subject and body taken from string resources.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",eCenter.getEmail(), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.email_client)));
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered in onResume and removed in onPause.
        registerReceiver(connectionReceiver, intentFilter);
    }


    @Override
    protected void onPause() {
        super.onPause();
        try {
            // A receiver that was never registered makes unregisterReceiver throw
            // IllegalArgumentException, which is caught here.
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
