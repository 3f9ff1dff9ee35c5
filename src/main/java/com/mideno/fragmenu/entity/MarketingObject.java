/*
 * Serializable bean that pairs a message title with the EmergencyCenter sending it. toString
 * quotes the title and expands the center through its own toString.
 */
package com.mideno.fragmenu.entity;

import java.io.Serializable;

/**
 * A message an emergency center sends to its volunteers.
 */
public class MarketingObject implements Serializable
{
    private String title;
    /**
     * Java serialization of this object also writes the center, so writing fails with
     * NotSerializableException unless EmergencyCenter is Serializable too.
     */
    private EmergencyCenter emergencyCenter;

    public MarketingObject()
    {
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public EmergencyCenter getEmergencyCenter()
    {
        return emergencyCenter;
    }

    public void setEmergencyCenter(EmergencyCenter emergencyCenter)
    {
        this.emergencyCenter = emergencyCenter;
    }

    @Override
    public String toString()
    {
        return "MarketingObject{" +
                "title='" + title + '\'' +
                ", emergencyCenter=" + emergencyCenter +
                '}';
    }
}
