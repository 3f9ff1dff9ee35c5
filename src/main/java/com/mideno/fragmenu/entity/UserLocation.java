/*
 * Bean for one username with its latitude and longitude as primitive doubles, which read 0.0 until
 * set. It does not implement Serializable.
 */
package com.mideno.fragmenu.entity;

/**
 * A user's position as sent on the location stream.
 */
public class UserLocation
{
    private String username;
    private double lat;
    private double lon;

    public UserLocation()
    {
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public double getLat()
    {
        return lat;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public double getLon()
    {
        return lon;
    }

    public void setLon(double lon)
    {
        this.lon = lon;
    }
}
