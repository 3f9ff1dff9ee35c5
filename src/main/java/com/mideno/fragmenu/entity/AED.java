/*
 * Holds one AED's data as plain fields with getters and setters; Gson reads and writes it as JSON.
 * Implementing Serializable lets it be put into a Bundle or Intent extra. UpdateOrDeleteActivity
 * fills one from intent extras plus the form, and posts it.
 */
package com.mideno.fragmenu.entity;

import java.io.Serializable;

/**
 * An automated external defibrillator on the map. isActive is 1 once the AED is verified. photo is
 * a path on the backend.
 */
public class AED implements Serializable
{
    /**
     * 0 for an AED built with the empty constructor until it is set; an update sets it from the
     * AED_id extra.
     */
    private int aed_id;
    private String name;
    private String description;
    private String photo;
    private String available;
    private String building;
    private String floor;
    private String brand;
    private String type;
    private String city;
    private String country;
    private String address;
    private String phone;
    /**
     * lat and lon are primitive doubles, so they default to 0.0 when unset or missing from the
     * JSON, never null.
     */
    private double lat;
    private double lon;
    /**
     * Parsed from the "isActive" string extra on update; it is 0 when unset.
     */
    private int isActive;
    /**
     * The owning user; on update it is the logged-in user read from preferences.
     */
    private User user;

    /**
     * The no-argument constructor is used by new AED() before the setters fill it.
     */
    public AED()
    {
    }

    public int getAed_id()
    {
        return aed_id;
    }

    public void setAed_id(int aed_id)
    {
        this.aed_id = aed_id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPhoto()
    {
        return photo;
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }

    public String getAvailable()
    {
        return available;
    }

    public void setAvailable(String available)
    {
        this.available = available;
    }

    public String getBuilding()
    {
        return building;
    }

    public void setBuilding(String building)
    {
        this.building = building;
    }

    public String getFloor()
    {
        return floor;
    }

    public void setFloor(String floor)
    {
        this.floor = floor;
    }

    public String getBrand()
    {
        return brand;
    }

    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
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

    public int getIsActive()
    {
        return isActive;
    }

    public void setIsActive(int isActive)
    {
        this.isActive = isActive;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }
}
