/*
 * Stand-in for the People API's Birthday (Google's APIs cannot be reached here).
 */
package com.google.api.services.people.v1.model;

public class Birthday {

    private Date date;

    public Date getDate() {
        return date;
    }

    public Birthday setDate(Date date) {
        this.date = date;
        return this;
    }
}
