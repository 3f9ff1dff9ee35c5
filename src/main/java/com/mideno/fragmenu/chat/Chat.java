/*
 * Holds the values shown for one chat entry: a display name, last message, time, image, gender,
 * online flag and the User the chat is with. Serializable lets it travel in an Intent or Bundle.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.entity.User;

import java.io.Serializable;

public class Chat implements Serializable {

    private String mName;
    private String mLastChat;
    private String mTime;
    private String mImage;
    private String gender;
    /**
     * Java serialization of a Chat also writes this User when it is set, so User must be
     * Serializable as well.
     */
    private User user;
    /**
     * Starts false until setOnline is called.
     */
    private boolean online;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getLastChat() {
        return mLastChat;
    }

    public void setLastChat(String lastChat) {
        this.mLastChat = lastChat;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        this.mTime = time;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public boolean getOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

}
