/*
 * Records a Volunteer taking up an Event, with take-up and finish dates held as strings and never
 * parsed. It is a mutable bean with a no-arg constructor and one getter and setter per field, none
 * of which checks its input, so every field stays null until set. Serializable applies here as
 * well, which means the referenced Event and Volunteer must also be serializable for an instance
 * to serialize.
 */
package com.mideno.fragmenu.entity;

import java.io.Serializable;

public class EventVolunteerTakeUp implements Serializable
{
    private Integer eventVolunteerTakeUpId;
    private Event event;
    private Volunteer volunteerEventTakeUp;
    private String takeUpDate;
    private String finishDate;

    public EventVolunteerTakeUp()
    {

    }

    /**
     * Null while the id is still unset, as it is after the no-arg constructor.
     */
    public Integer getEventVolunteerTakeUpId()
    {
        return eventVolunteerTakeUpId;
    }

    public void setEventVolunteerTakeUpId(Integer eventVolunteerTakeUpId)
    {
        this.eventVolunteerTakeUpId = eventVolunteerTakeUpId;
    }

    public Event getEvent()
    {
        return event;
    }

    public void setEvent(Event event)
    {
        this.event = event;
    }

    public Volunteer getVolunteerEventTakeUp()
    {
        return volunteerEventTakeUp;
    }

    public void setVolunteerEventTakeUp(Volunteer volunteerEventTakeUp)
    {
        this.volunteerEventTakeUp = volunteerEventTakeUp;
    }

    public String getTakeUpDate()
    {
        return takeUpDate;
    }

    public void setTakeUpDate(String takeUpDate)
    {
        this.takeUpDate = takeUpDate;
    }

    public String getFinishDate()
    {
        return finishDate;
    }

    public void setFinishDate(String finishDate)
    {
        this.finishDate = finishDate;
    }

    @Override
    public String toString()
    {
        // The id and the class name are left out of this text, unlike EventUserTakeUp. The nested
        // event and volunteer print through their own toString inside quotes.
        return "{ event='" + event + '\'' +
                ", volunteerEventTakeUp='" + volunteerEventTakeUp + '\'' +
                ", takeUpDate='" + takeUpDate + '\'' +
                ", finishDate='" + finishDate + '\'' +
                '}';
    }
}
