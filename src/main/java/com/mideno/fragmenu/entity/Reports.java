/*
 * Plain bean linking the reporting User and the AED concerned with a free-text comment and a
 * status. Unlike Event and User, it does not implement Serializable.
 */
package com.mideno.fragmenu.entity;

/**
 * A problem reported about an AED.
 */
public class Reports
{
    private User user;
    private AED aed;
    private String comment;
    /**
     * A free string; no set of allowed values is checked here.
     */
    private String status;

    public Reports()
    {
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public AED getAed()
    {
        return aed;
    }

    public void setAed(AED aed)
    {
        this.aed = aed;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }
}
