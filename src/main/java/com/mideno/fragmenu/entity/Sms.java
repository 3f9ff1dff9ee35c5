/*
 * Bean for one SMS contact: an id, a phone number and a display name, optionally tied to the User
 * who owns it.
 */
package com.mideno.fragmenu.entity;

/**
 * A contact that gets an SMS when the user reports an emergency.
 */
public class Sms
{
    /**
     * A primitive int, so a contact made with the no-argument constructor has id 0.
     */
    private int idsms;
    private String phone;
    private String name;
    private User user;

    public Sms()
    {
    }

    /**
     * Leaves user null; call setUser separately when the owner is needed.
     */
    public Sms(int idsms, String phone, String name)
    {
        this.idsms = idsms;
        this.phone = phone;
        this.name = name;
    }

    public int getIdsms()
    {
        return idsms;
    }

    public void setIdsms(int idsms)
    {
        this.idsms = idsms;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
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
