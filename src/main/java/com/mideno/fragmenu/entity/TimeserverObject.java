package com.mideno.fragmenu.entity;

/**
 * The time server's answer; datetime is ISO 8601 with the zone offset.
 */
public class TimeserverObject
{
    private String datetime;

    public TimeserverObject()
    {
    }

    public String getDatetime()
    {
        return datetime;
    }

    public void setDatetime(String datetime)
    {
        this.datetime = datetime;
    }
}
