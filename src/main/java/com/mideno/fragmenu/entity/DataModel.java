/*
 * Holds either of two row kinds in one class, depending on which constructor built it. The contact
 * constructor leaves description, city and photo null, and the AED constructor leaves phone null.
 * aed_id holds the id in both cases.
 */
package com.mideno.fragmenu.entity;

/**
 * A row of CustomAdapter: an SMS contact (name, phone) or an AED (name, description, city,
 * photo). aed_id holds the id of either.
 */
public class DataModel
{
    private String name;
    private String phone;
    private String description;
    private String city;
    private String photo;
    /**
     * The id for either kind of row, not only for AEDs.
     */
    private int aed_id;

    public DataModel()
    {
    }

    /**
     * Contact row: description, city and photo stay null.
     */
    public DataModel(String name, String phone, int aed_id)
    {
        this.name = name;
        this.phone = phone;
        this.aed_id = aed_id;
    }

    /**
     * AED row: phone stays null.
     */
    public DataModel(String name, String description, String city, String photo, int aed_id)
    {
        this.name = name;
        this.description = description;
        this.city = city;
        this.photo = photo;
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

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getPhoto()
    {
        return photo;
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }

    public int getAed_id()
    {
        return aed_id;
    }

    public void setAed_id(int aed_id)
    {
        this.aed_id = aed_id;
    }
}
