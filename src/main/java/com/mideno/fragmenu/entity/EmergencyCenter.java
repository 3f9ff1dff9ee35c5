/*
 * Holds one emergency center's data as plain fields with getters and setters; Gson reads and
 * writes it as JSON. Implementing Serializable lets it travel in a Bundle or Intent extra.
 * Coordinates use boxed Double, unlike AED, so absent values stay null instead of 0.0. toString
 * prints every field, including the owner through that object's own toString.
 */
package com.mideno.fragmenu.entity;

import java.io.Serializable;

/**
 * An emergency center that volunteers belong to. photo is an absolute URL; a status of "0" keeps
 * the center out of the list.
 */
public class EmergencyCenter implements Serializable
{
    /**
     * A primitive int, so it is 0 when unset.
     */
    private int emergencyCenterId;
    private String organisationName;
    private String address;
    private String city;
    private String country;
    private String description;
    private String email;
    private String phone;
    private String website;
    private String photo;
    /**
     * A string rather than a number, so a check for "0" has to compare text.
     */
    private String status;
    /**
     * lat and lon are null when the JSON lacks them, and unboxing them to double then throws
     * NullPointerException.
     */
    private Double lat;
    private Double lon;
    /**
     * The owning user, nested as a full User object.
     */
    private User userOwner;

    public EmergencyCenter()
    {
    }

    public int getEmergencyCenterId()
    {
        return emergencyCenterId;
    }

    public void setEmergencyCenterId(int emergencyCenterId)
    {
        this.emergencyCenterId = emergencyCenterId;
    }

    public String getOrganisationName()
    {
        return organisationName;
    }

    public void setOrganisationName(String organisationName)
    {
        this.organisationName = organisationName;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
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

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getWebsite()
    {
        return website;
    }

    public void setWebsite(String website)
    {
        this.website = website;
    }

    public String getPhoto()
    {
        return photo;
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public Double getLat()
    {
        return lat;
    }

    public void setLat(Double lat)
    {
        this.lat = lat;
    }

    public Double getLon()
    {
        return lon;
    }

    public void setLon(Double lon)
    {
        this.lon = lon;
    }

    public User getUserOwner()
    {
        return userOwner;
    }

    public void setUserOwner(User userOwner)
    {
        this.userOwner = userOwner;
    }

    /**
     * Each field is joined in declaration order, and null values print as the text null.
     */
    @Override
    public String toString()
    {
        return "EmergencyCenter{" +
                "emergencyCenterId=" + emergencyCenterId +
                ", organisationName='" + organisationName + '\'' +
                ", address='" + address + '\'' +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", description='" + description + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", website='" + website + '\'' +
                ", photo='" + photo + '\'' +
                ", status='" + status + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", userOwner=" + userOwner +
                '}';
    }
}
