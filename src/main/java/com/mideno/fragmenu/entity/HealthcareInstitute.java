/*
 * Plain serializable bean for one search result: a name, postal address and city, plus a position
 * as primitive doubles that reads 0.0, 0.0 until set.
 */
package com.mideno.fragmenu.entity;

import java.io.Serializable;

/**
 * A health institute returned by the nearest health institute search.
 */
public class HealthcareInstitute implements Serializable
{
    private String name;
    private String address;
    private String city;
    private double lat;
    private double lon;

    public HealthcareInstitute()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * address and city have getters but no setters, so within this class they keep their null
     * default unless written straight into the private fields.
     */
    public String getAddress()
    {
        return address;
    }

    public String getCity()
    {
        return city;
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
