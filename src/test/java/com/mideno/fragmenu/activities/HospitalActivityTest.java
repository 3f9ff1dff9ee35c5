/*
 * Builds a HospitalActivity from an intent that carries a nearest institute, its duration and
 * distance, and a list of two institutes, with no report status extra. It then checks the address
 * and duration texts, the hidden status view, the list of other institutes, and the marker and
 * route on the map. The map checks use TestBackend.waitUntil, which runs the main looper until the
 * map callback has fired and a marker is placed.
 */
package com.mideno.fragmenu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.TestBackend;
import com.mideno.fragmenu.entity.HealthcareInstitute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** HospitalActivity as the submenu opens it: no report status; here also without a known location. */
@RunWith(RobolectricTestRunner.class)
public class HospitalActivityTest {

    @Test
    public void withoutStatusOrLocationItShowsTheInstituteOnlyAndNoRoute() throws Exception {
        Gson gson = new Gson();
        ArrayList<HealthcareInstitute> institutes = new ArrayList<>();
        institutes.add(gson.fromJson("{\"name\":\"Evangelismos\",\"address\":\"Ypsilantou 45\",\"city\":\"Athens\",\"lat\":37.9766,\"lon\":23.7467}", HealthcareInstitute.class));
        institutes.add(gson.fromJson("{\"name\":\"Tzaneio\",\"address\":\"Zanni 1\",\"city\":\"Piraeus\",\"lat\":37.9446,\"lon\":23.6586}", HealthcareInstitute.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HospitalActivity.class);
        // The nearest institute is also the first element of the list passed below, so the list
        // holds it too.
        intent.putExtra("nearestHealthInstitute", institutes.get(0));
        intent.putExtra("minDuration", 150.0);
        intent.putExtra("minDistance", 2083.4);
        intent.putExtra("nearestHealthInstitutesList", institutes);

        HospitalActivity hospital = Robolectric.buildActivity(HospitalActivity.class, intent).setup().get();
        assertEquals("Ypsilantou 45, Athens", ((TextView) hospital.findViewById(R.id.hospitalAddress)).getText().toString());
        assertEquals(hospital.getString(R.string.hospital_duration, 3L), ((TextView) hospital.findViewById(R.id.hospitalDuration)).getText().toString());
        assertEquals(View.GONE, hospital.findViewById(R.id.eventStatus).getVisibility());
        ListView others = hospital.findViewById(R.id.hospitalsList);
        // Of the two institutes passed, only the one that is not the nearest is expected in the
        // list.
        assertEquals(1, others.getAdapter().getCount());
        assertTrue(others.getAdapter().getItem(0).toString().startsWith("Tzaneio"));

        // A one-element array lets the lambda store the map, because a captured local must be
        // effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) hospital.findViewById(R.id.mapViewHospital)).getMapAsync(googleMap -> map[0] = googleMap);
        TestBackend.waitUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        assertEquals("Evangelismos", map[0].getMarkers().get(0).getTitle());
        // No polyline is expected, because no location is known here to draw a route from.
        assertTrue(map[0].getPolylines().isEmpty());
    }
}
