/*
 * A volunteer profile that links a User to an EmergencyCenter and carries certification code and
 * expiry, about text, a notification radius, a subscription id and two certificate photo strings.
 * Besides plain getters and setters, six fields also have chainable methods that set the field and
 * return this, so an instance can be built in one expression, such as new
 * Volunteer().volunteerId(5).user(u).about(text). Only notificationRadius is a primitive, so it
 * reads 0 when unset while every other field reads null.
 */
package com.mideno.fragmenu.entity;

public class Volunteer
{

    private Integer volunteerId;
    private User user;
    private EmergencyCenter emergencyCenter;
    private String certificationCode;
    private String certificationExpiry;
    private String about;
    /**
     * Defaults to 0 rather than null. No chainable method covers it, so it is set only through
     * setNotificationRadius.
     */
    private int notificationRadius;
    private String subscriptionId;
    private String certificate1Photo;
    private String certificate2Photo;

    public Volunteer()
    {

    }

    public int getNotificationRadius() {
        return notificationRadius;
    }

    public void setNotificationRadius(int notificationRadius) {
        this.notificationRadius = notificationRadius;
    }

    public Integer getVolunteerId()
    {
        return volunteerId;
    }

    public void setVolunteerId(Integer volunteerId)
    {
        this.volunteerId = volunteerId;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public EmergencyCenter getEmergencyCenter()
    {
        return emergencyCenter;
    }

    public void setEmergencyCenter(EmergencyCenter emergencyCenter)
    {
        this.emergencyCenter = emergencyCenter;
    }

    public String getCertificationCode()
    {
        return certificationCode;
    }

    public void setCertificationCode(String certificationCode)
    {
        this.certificationCode = certificationCode;
    }

    public String getCertificationExpiry()
    {
        return certificationExpiry;
    }

    public void setCertificationExpiry(String certificationExpiry)
    {
        this.certificationExpiry = certificationExpiry;
    }

    public String getAbout()
    {
        return about;
    }

    public void setAbout(String about)
    {
        this.about = about;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getCertificate1Photo() {
        return certificate1Photo;
    }

    public void setCertificate1Photo(String certificate1Photo) {
        this.certificate1Photo = certificate1Photo;
    }

    public String getCertificate2Photo() {
        return certificate2Photo;
    }

    public void setCertificate2Photo(String certificate2Photo) {
        this.certificate2Photo = certificate2Photo;
    }

    /**
     * Takes a primitive int that is boxed into the Integer field. Unlike setVolunteerId, it cannot
     * clear the id back to null, and passing a null Integer throws NullPointerException while
     * unboxing.
     */
    public Volunteer volunteerId(int volunteerId)
    {
        this.volunteerId = volunteerId;
        return this;
    }

    /**
     * Each chainable method changes this same instance and returns it, not a copy, so every call
     * in a chain edits one object.
     */
    public Volunteer user(User user)
    {
        this.user = user;
        return this;
    }

    public Volunteer emergencyCenter(EmergencyCenter emergencyCenter)
    {
        this.emergencyCenter = emergencyCenter;
        return this;
    }

    public Volunteer certificationCode(String certificationCode)
    {
        this.certificationCode = certificationCode;
        return this;
    }

    public Volunteer certificationExpiry(String certificationExpiry)
    {
        this.certificationExpiry = certificationExpiry;
        return this;
    }

    public Volunteer about(String about)
    {
        this.about = about;
        return this;
    }

    @Override
    public String toString() {
        // All ten fields are included. The user and the emergency center are embedded through
        // their own toString output.
        return "Volunteer{" +
                "volunteerId=" + volunteerId +
                ", user=" + user +
                ", emergencyCenter=" + emergencyCenter +
                ", certificationCode='" + certificationCode + '\'' +
                ", certificationExpiry='" + certificationExpiry + '\'' +
                ", about='" + about + '\'' +
                ", notificationRadius=" + notificationRadius +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", certificate1Photo='" + certificate1Photo + '\'' +
                ", certificate2Photo='" + certificate2Photo + '\'' +
                '}';
    }
}
