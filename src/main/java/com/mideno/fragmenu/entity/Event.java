/*
 * Holds one reported emergency as a plain serializable bean. It records where the emergency
 * happened (coordinates, postal address, doorbell and floor), who reported it and from which
 * public IP, when it was created, and the victim's condition flags. Each private field has its own
 * getter and setter. Nothing here is derived or validated, and toString joins every field,
 * including the nested User, into one line.
 */
package com.mideno.fragmenu.entity;

import java.io.Serializable;

/**
 * An emergency reported by a user. type is the characterization given later; theSameUser tells
 * that the reporter is the victim, whose age is then ageVictim.
 */
public class Event implements Serializable
{
    /**
     * A boxed Double, unlike the primitive doubles in User and HealthcareInstitute, so a missing
     * position stays null rather than 0.0. Unboxing it into a double while it is null throws
     * NullPointerException.
     */
    private Double lat;
    private Double lon;
    private String status;
    private String address;
    private String city;
    private String postalCode;
    private String country;
    private String doorbell;
    private String floor;
    private String publicIp;
    /**
     * A plain string; no date format is parsed or enforced here.
     */
    private String creationDate;
    private String type;
    /**
     * A primitive int, so an event whose count was never set reads 0, not null.
     */
    private int persons;
    /**
     * Defaults to 0 when never set, so an unset age cannot be told apart from an age of 0.
     */
    private int ageVictim;
    /**
     * The four condition flags default to false, so an unanswered question reads the same as a no.
     */
    private boolean blood;
    private boolean mind;
    private boolean breathe;
    private boolean senses;
    private boolean theSameUser;
    /**
     * The reporting account. Serializing an Event also serializes this User, which is Serializable
     * itself.
     */
    private User user;

    /**
     * Lets an empty event be built and then filled field by field through the setters.
     */
    public Event()
    {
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

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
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

    public String getPostalCode()
    {
        return postalCode;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getDoorbell()
    {
        return doorbell;
    }

    public void setDoorbell(String doorbell)
    {
        this.doorbell = doorbell;
    }

    public String getFloor()
    {
        return floor;
    }

    public void setFloor(String floor)
    {
        this.floor = floor;
    }

    public String getPublicIp()
    {
        return publicIp;
    }

    public void setPublicIp(String publicIp)
    {
        this.publicIp = publicIp;
    }

    public String getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(String creationDate)
    {
        this.creationDate = creationDate;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public int getPersons()
    {
        return persons;
    }

    public void setPersons(int persons)
    {
        this.persons = persons;
    }

    public int getAgeVictim()
    {
        return ageVictim;
    }

    public void setAgeVictim(int ageVictim)
    {
        this.ageVictim = ageVictim;
    }

    public boolean isBlood()
    {
        return blood;
    }

    public void setBlood(boolean blood)
    {
        this.blood = blood;
    }

    public boolean isMind()
    {
        return mind;
    }

    public void setMind(boolean mind)
    {
        this.mind = mind;
    }

    public boolean isBreathe()
    {
        return breathe;
    }

    public void setBreathe(boolean breathe)
    {
        this.breathe = breathe;
    }

    public boolean isSenses()
    {
        return senses;
    }

    public void setSenses(boolean senses)
    {
        this.senses = senses;
    }

    public boolean isTheSameUser()
    {
        return theSameUser;
    }

    public void setTheSameUser(boolean theSameUser)
    {
        this.theSameUser = theSameUser;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    @Override
    public String toString()
    {
        // String fields are wrapped in single quotes and numbers are not. A null status therefore
        // prints as status='null', while a null lat prints as bare lat=null. The user expands
        // through User.toString.
        return "Event{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", status='" + status + '\'' +
                ", address='" + address + '\'' +
                ", city='" + city + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", country='" + country + '\'' +
                ", doorbell='" + doorbell + '\'' +
                ", floor='" + floor + '\'' +
                ", publicIp='" + publicIp + '\'' +
                ", creationDate='" + creationDate + '\'' +
                ", type='" + type + '\'' +
                ", persons=" + persons +
                ", ageVictim=" + ageVictim +
                ", blood=" + blood +
                ", mind=" + mind +
                ", breathe=" + breathe +
                ", senses=" + senses +
                ", theSameUser=" + theSameUser +
                ", user=" + user +
                '}';
    }
}
