package com.mideno.fragmenu.lists;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A map cluster item at a position. It carries no title or snippet.
 */
public class MyItem implements ClusterItem
{
    private final LatLng mPosition;

    public MyItem(double lat, double lon)
    {
        mPosition = new LatLng(lat, lon);
    }

    @Override
    public LatLng getPosition()
    {
        return mPosition;
    }

    @Override
    public String getTitle()
    {
        return null;
    }

    @Override
    public String getSnippet()
    {
        return null;
    }
}
