/*
 * Per-user presence and privacy settings tied to one User: an online flag, a last-login string,
 * and flags for whether phone, mail and city are visible. Every boolean has both an is-style and a
 * get-style accessor returning the same field, so callers using either naming convention read the
 * same value. After the no-arg constructor the id is 0 and all flags are false, since they are
 * primitives. The class does not implement Serializable, unlike the take-up records.
 */
package com.mideno.fragmenu.entity;

public class Privacy
{
    private int privacyId;
    private boolean isOnline;
    private String lastLogin;
    private boolean visiblePhone;
    private boolean visibleMail;
    private boolean visibleCity;
    private User user;

    public Privacy()
    {
    }

    public int getPrivacyId()
    {
        return privacyId;
    }

    public void setPrivacyId(int privacyId)
    {
        this.privacyId = privacyId;
    }


    /**
     * The doubled prefix comes from the field being named isOnline. This method and getIsOnline
     * return the same value, and setIsOnline is the only writer.
     */
    public boolean isIsOnline()
    {
        return isOnline;
    }

    public boolean getIsOnline()
    {
        return isOnline;
    }

    public void setIsOnline(boolean online)
    {
        isOnline = online;
    }

    public String getLastLogin()
    {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin)
    {
        this.lastLogin = lastLogin;
    }

    public boolean isVisiblePhone()
    {
        return visiblePhone;
    }

    public boolean getVisiblePhone()
    {
        return visiblePhone;
    }

    public void setVisiblePhone(boolean visiblePhone)
    {
        this.visiblePhone = visiblePhone;
    }

    public boolean isVisibleMail()
    {
        return visibleMail;
    }

    public boolean getVisibleMail()
    {
        return visibleMail;
    }

    public void setVisibleMail(boolean visibleMail)
    {
        this.visibleMail = visibleMail;
    }

    public boolean isVisibleCity()
    {
        return visibleCity;
    }

    public boolean getVisibleCity()
    {
        return visibleCity;
    }

    public void setVisibleCity(boolean visibleCity)
    {
        this.visibleCity = visibleCity;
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
        // Every value is wrapped in quotes, including the id and the booleans. The user is
        // embedded through its own toString.
        return "{ " +
                "privacyId='" + privacyId + '\'' +
                ", isOnline='" + isOnline + '\'' +
                ", lastLogin='" + lastLogin + '\'' +
                ", visiblePhone='" + visiblePhone + '\'' +
                ", visibleMail='" + visibleMail + '\'' +
                ", visibleCity='" + visibleCity + '\'' +
                ", user='" + user + '\'' +
                '}';
    }

}
