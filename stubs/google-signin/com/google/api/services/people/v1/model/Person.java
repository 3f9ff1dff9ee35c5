/*
 * Stand-in for the People API's Person (Google's APIs cannot be reached here): the fields the
 * People stand-in fills from the signed-in account.
 */
package com.google.api.services.people.v1.model;

import java.util.List;

public class Person {

    private List<Gender> genders;
    private List<Birthday> birthdays;

    public List<Gender> getGenders() {
        return genders;
    }

    public Person setGenders(List<Gender> genders) {
        this.genders = genders;
        return this;
    }

    public List<Birthday> getBirthdays() {
        return birthdays;
    }

    public Person setBirthdays(List<Birthday> birthdays) {
        this.birthdays = birthdays;
        return this;
    }
}
