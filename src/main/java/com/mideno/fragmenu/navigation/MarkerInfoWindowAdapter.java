/*
 * Builds the contents of a map marker's info window from a layout. It shows the marker's title and
 * snippet and, when the marker's tag holds an AED id, that AED's type and brand. The AED list is
 * read again from the cached "aeds" preference on every call, so it reflects the latest list
 * HomeFragment stored.
 */
package com.mideno.fragmenu.navigation;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.AED;

import java.util.ArrayList;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Application context, used only to obtain the layout inflater.
     */
    private Context context;
    private ArrayList<AED> aeds = new ArrayList<>();
    private String jwt;
    private Gson gson = new Gson();

    public MarkerInfoWindowAdapter(Context context) {
        this.context = context.getApplicationContext();

    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the default window frame; the Maps API then asks getInfoContents
        // for the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // The "[]" default gives an empty list when nothing is cached, and markers then show only
        // their title and snippet.
        String aedsString = PreferenceManager
                .getDefaultSharedPreferences(FacebookSdk.getApplicationContext())
                .getString("aeds", "[]");
        aeds = gson.fromJson(aedsString, new TypeToken<ArrayList<AED>>() {
        }.getType());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoContentsView = inflater.inflate(R.layout.marker_info_window, null);
        TextView textViewName = infoContentsView.findViewById(R.id.textViewName);
        TextView textViewDescription = infoContentsView.findViewById(R.id.textViewDescription);
        TextView textViewType = infoContentsView.findViewById(R.id.textViewType);
        TextView textViewBrand = infoContentsView.findViewById(R.id.textViewBrand);

        textViewName.setText(marker.getTitle());
        textViewDescription.setText(marker.getSnippet());
        AED info = null;
        // Untagged markers, such as the one being placed, get no AED lookup.
        if (marker.getTag() != null) {
            info = getAedById((int) marker.getTag());
        }

        if (info != null) {
            textViewType.setText(info.getType());
            textViewBrand.setText(info.getBrand());
        }


        return infoContentsView;
    }

    /**
     * Linear scan that returns the first AED with the given id, or null when none matches.
     */
    public AED getAedById(int id){
        for (AED aed: aeds) {
            if(aed.getAed_id() == id){
                return aed;
            }
        }
        return null;
    }



}
