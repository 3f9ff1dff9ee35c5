/*
 * Stand-in for the People API's Gender (Google's APIs cannot be reached here).
 */
package com.google.api.services.people.v1.model;

public class Gender {

    private String value;

    public String getValue() {
        return value;
    }

    public Gender setValue(String value) {
        this.value = value;
        return this;
    }
}
