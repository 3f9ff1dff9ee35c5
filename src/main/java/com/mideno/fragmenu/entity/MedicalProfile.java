package com.mideno.fragmenu.entity;

/**
 * Medical profile of an event's victim. The app only checks that one arrives and reads none of
 * its fields.
 */
public class MedicalProfile
{
    public MedicalProfile()
    {
    }
}
