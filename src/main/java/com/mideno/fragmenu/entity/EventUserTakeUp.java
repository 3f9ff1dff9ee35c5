/*
 * Holds one record tying an Event to the User who took it up, with the take-up and finish dates
 * kept as plain strings and never parsed. It is a mutable bean with a no-arg constructor and a
 * getter and setter per field, with no validation, so every field stays null until set. It
 * implements Serializable, so Java serialization of an instance also needs the referenced Event
 * and User objects to be serializable.
 */
package com.mideno.fragmenu.entity;

import java.io.Serializable;

public class EventUserTakeUp implements Serializable
{
    private Integer eventUserTakeUpId;
    private Event event;
    private User eventUserTakeUp;
    private String takeUpDate;
    private String finishDate;

    public EventUserTakeUp()
    {}

    public Integer getEventUserTakeUpId()
    {
        return eventUserTakeUpId;
    }

    public void setEventUserTakeUpId(Integer eventUserTakeUpId)
    {
        this.eventUserTakeUpId = eventUserTakeUpId;
    }

    public Event getEvent()
    {
        return event;
    }

    public void setEvent(Event event)
    {
        this.event = event;
    }

    public User getEventUserTakeUp()
    {
        return eventUserTakeUp;
    }

    public void setEventUserTakeUp(User eventUserTakeUp)
    {
        this.eventUserTakeUp = eventUserTakeUp;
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
        // Only the two date strings are quoted; the id, the event and the user are printed through
        // their own toString output, and an unset field prints as null.
        return "EventUserTakeUp{" +
                "eventUserTakeUpId=" + eventUserTakeUpId +
                ", event=" + event +
                ", eventUserTakeUp=" + eventUserTakeUp +
                ", takeUpDate='" + takeUpDate + '\'' +
                ", finishDate='" + finishDate + '\'' +
                '}';
    }
}
