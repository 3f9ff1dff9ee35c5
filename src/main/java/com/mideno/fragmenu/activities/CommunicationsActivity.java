/*
 * Shows the title of the MarketingObject passed in the intent and the organisation name of its
 * emergency center; everything comes from the serialized extra, and nothing is loaded from the
 * network.
 */
package com.mideno.fragmenu.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.MarketingObject;

/**
 * Shows a message of the volunteer's emergency center, opened from MarketingService's notification
 * with the "marketingObject" extra.
 */
public class CommunicationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communications);
        TextView emergencyCenter = findViewById(R.id.communicationEmergencyCenter);
        TextView title = findViewById(R.id.communicationTitle);

        // The extra must be present and hold a MarketingObject, since its emergency center and
        // title are read at once.
        MarketingObject marketingObject = (MarketingObject) getIntent().getSerializableExtra("marketingObject");
        emergencyCenter.setText(marketingObject.getEmergencyCenter().getOrganisationName());
        title.setText(marketingObject.getTitle());
    }
}
