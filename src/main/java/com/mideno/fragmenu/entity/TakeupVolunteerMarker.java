/*
 * Pairs a Volunteer with a Google Maps Marker in one mutable holder. Both references start null
 * and are set through setters, with no check that the marker and the volunteer belong together.
 */
package com.mideno.fragmenu.entity;

import com.google.android.gms.maps.model.Marker;

public class TakeupVolunteerMarker
{
    private Volunteer volunteerTakeup;
    private Marker markerVolunteer;

    public TakeupVolunteerMarker()
    {
    }

    public Volunteer getVolunteerTakeup()
    {
        return volunteerTakeup;
    }

    public void setVolunteerTakeup(Volunteer volunteerTakeup)
    {
        this.volunteerTakeup = volunteerTakeup;
    }

    public Marker getMarkerVolunteer()
    {
        return markerVolunteer;
    }

    public void setMarkerVolunteer(Marker markerVolunteer)
    {
        this.markerVolunteer = markerVolunteer;
    }

    @Override
    public String toString()
    {
        return "TakeupVoluntterMarker{" +
                "volunteerTakeup=" + volunteerTakeup +
                ", markerVolunteer=" + markerVolunteer +
                '}';
    }
}
