/*
 * Serializable bean for one account. It holds identity and credentials, contact data, the role,
 * the account state, terms acceptance and the last known position. No field is validated or
 * derived here, and toString prints every field on one line.
 */
package com.mideno.fragmenu.entity;

import java.io.Serializable;

/**
 * An account of the app. roles holds one role name (GUEST, VOLUNTEER, DOCTOR or ADMIN). isActive is
 * 0 before the e-mail is confirmed, 1 when active, 2 for a volunteer still on default credentials;
 * any other value means blocked.
 */
public class User implements Serializable
{
    /**
     * A boxed Integer that stays null until set. Unlike the int fields below, it can tell "no id"
     * apart from 0.
     */
    private Integer userId;
    private String username;
    private String password;
    private String name;
    private String surname;
    private String email;
    private String city;
    private String country;
    /**
     * phone and phoneNumber are separate fields with their own accessors; setting one leaves the
     * other unchanged.
     */
    private String phone;
    private String phoneNumber;
    private String roles;
    /**
     * Like dateOfBirth, kept as an unparsed string with no format enforced here.
     */
    private String registrationDate;
    private String photo;
    private String gender;
    private String dateOfBirth;
    /**
     * Defaults to 0, so a User built without setting it reads as not yet confirmed under the
     * states above.
     */
    private int isActive;
    /**
     * Stored separately from dateOfBirth; nothing here keeps the two consistent.
     */
    private int age;
    /**
     * Stored as an int rather than a boolean, and nothing here limits it to 0 or 1.
     */
    private int acceptTerms;
    /**
     * Primitive doubles, so an unknown position reads 0.0, 0.0 rather than null.
     */
    private double lat;
    private double lon;

    public User()
    {
    }

    public Integer getUserId()
    {
        return userId;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUserName(String username)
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

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getSurname()
    {
        return surname;
    }

    public void setSurname(String surname)
    {
        this.surname = surname;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public String getRoles()
    {
        return roles;
    }

    public void setRoles(String roles)
    {
        this.roles = roles;
    }

    public String getRegistrationDate()
    {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate)
    {
        this.registrationDate = registrationDate;
    }

    public String getPhoto()
    {
        return photo;
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }

    public String getGender()
    {
        return gender;
    }

    public void setGender(String gender)
    {
        this.gender = gender;
    }

    public String getDateOfBirth()
    {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth)
    {
        this.dateOfBirth = dateOfBirth;
    }

    public int getIsActive()
    {
        return isActive;
    }

    public void setIsActive(int isActive)
    {
        this.isActive = isActive;
    }

    public int getAge()
    {
        return age;
    }

    public void setAge(int age)
    {
        this.age = age;
    }

    public int getAcceptTerms()
    {
        return acceptTerms;
    }

    public void setAcceptTerms(int acceptTerms)
    {
        this.acceptTerms = acceptTerms;
    }

    public double getLat()
    {
        return lat;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public double getLon()
    {
        return lon;
    }

    public void setLon(double lon)
    {
        this.lon = lon;
    }

    @Override
    public String toString()
    {
        // String fields are quoted and numbers are printed bare. A null email shows as
        // email='null', while a null userId shows as userId=null.
        return "User{" +
                "userId=" + userId +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", email='" + email + '\'' +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", phone='" + phone + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", roles='" + roles + '\'' +
                ", registrationDate='" + registrationDate + '\'' +
                ", photo='" + photo + '\'' +
                ", gender='" + gender + '\'' +
                ", dateOfBirth='" + dateOfBirth + '\'' +
                ", isActive=" + isActive +
                ", age=" + age +
                ", acceptTerms=" + acceptTerms +
                ", lat=" + lat +
                ", lon=" + lon +
                '}';
    }
}
