/*
 * Holds the username and password pair; the constructors and setters fill it, and Gson turns it
 * into JSON.
 */
package com.mideno.fragmenu.entity;

/**
 * Credentials posted to the authenticate endpoint and kept as JSON in the AuthN preference.
 */
public class AuthenticationRequest
{
    private String username;
    private String password;

    public AuthenticationRequest()
    {
    }

    /**
     * Sets both fields at once; neither value is checked or changed.
     */
    public AuthenticationRequest(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * toString prints both fields in quotes, and a null field shows as the text null.
     */
    @Override
    public String toString()
    {
        return "AuthenticationRequest{" +
                "username='" + username + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
