/*
 * Displays the nearest AED passed in the intent with the distance and driving time found earlier,
 * then maps it. The device position comes from LocationInitializer when the screen opens. Once the
 * map is ready, the AED marker is added, the camera moves to the device, and an OSRM route from
 * the device to the AED is requested. The answer reaches postResult, which draws it with
 * HospitalActivity.drawRoute on the map kept in onMapReady. The request starts only after that map
 * is set.
 */
package com.mideno.fragmenu.activities;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.AED;
import com.mideno.fragmenu.services.LocationInitializer;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;



/**
 * Shows the nearest AED that the submenu found: its details, the distance and the driving time
 * from the routing table, and the way there on the map.
 */
public class NearestAedActivity extends AppCompatActivity implements AsyncTaskResult {
    private GoogleMap googleMap;
    private String routeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearest_aed);

        final AED nearestAed = (AED) getIntent().getSerializableExtra("nearestAed");
        // These are the chosen AED's entries from the routing table: 1540 m shows as 1540 / 1000 =
        // 1.54, and 754 s as 754 / 60 = 12.57, rounded to 13 minutes.
        double minDuration = getIntent().getDoubleExtra("minDuration", 0);
        double minDistance = getIntent().getDoubleExtra("minDistance", 0);

        ((TextView) findViewById(R.id.aedNearestName)).setText(nearestAed.getName());
        ((TextView) findViewById(R.id.aedNearestDescription)).setText(nearestAed.getDescription());
        ((TextView) findViewById(R.id.aedNearestAddress)).setText(nearestAed.getAddress() + ", " + nearestAed.getCity());
        // the routing table gives metres and seconds
        ((TextView) findViewById(R.id.aedNearestDistance)).setText(getString(R.string.submenu_distance, minDistance / 1000));
        ((TextView) findViewById(R.id.aedNearestDuration)).setText(getString(R.string.submenu_duration, Math.round(minDuration / 60)));

        // The location is read once, as it is when the screen opens; both the camera target and
        // the route start use this one fix.
        Location location = LocationInitializer.getLocation();
        final LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        final LatLng aedPosition = new LatLng(nearestAed.getLat(), nearestAed.getLon());

        MapView mMapView = findViewById(R.id.mapViewNearestAed);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                // 0 is PackageManager.PERMISSION_GRANTED, so the device's own location layer is
                // enabled only when fine location is granted.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                    googleMap.setMyLocationEnabled(true);
                }
                // An AED with getIsActive() == 1 gets the green marker, and any other value gets
                // the red one.
                googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(nearestAed.getIsActive() == 1 ? R.drawable.aed_marker_green : R.drawable.aed_marker_red))
                        .position(aedPosition).title(nearestAed.getName()).snippet(nearestAed.getDescription()));
                // The camera centers on the device, not on the AED.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(15).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                // Points are longitude,latitude pairs joined by ';', from the device to the AED,
                // as OSRM expects.
                routeUrl = UtilVariables.OSRMURL + "/route/v1/driving/" + position.longitude + "," + position.latitude + ";" + aedPosition.longitude + "," + aedPosition.latitude + "?steps=true";
                LifetimeApiAsyncTask routeTask = new LifetimeApiAsyncTask(NearestAedActivity.this, null, false, "GET");
                routeTask.taskResult = NearestAedActivity.this;
                routeTask.execute(routeUrl);
            }
        });
    }

    /**
     * The route answer, drawn as HospitalActivity draws its own.
     */
    @Override
    public void postResult(String result, String url) {
        // Other answers, and null results from failed requests, are ignored.
        if (url.equals(routeUrl) && result != null) {
            HospitalActivity.drawRoute(googleMap, result);
        }
    }
}
