package com.mideno.fragmenu.entity;

/**
 * A named point. It is the body of the nearest health institute search and measures the distance
 * between two points.
 */
public class LocationNearest
{
    private String name;
    private double lat;
    private double lon;

    public LocationNearest()
    {
    }

    public LocationNearest(String name, double lat, double lon)
    {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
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

    /**
     * Great-circle distance in metres (haversine, mean earth radius 6371 km).
     */
    public double distanceTo(LocationNearest other)
    {
        double dLat = Math.toRadians(other.lat - lat);
        double dLon = Math.toRadians(other.lon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.lat))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double convertIntoKms(double metres)
    {
        return metres / 1000;
    }
}
