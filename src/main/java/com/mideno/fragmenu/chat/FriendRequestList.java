/*
 * Holds the display data for one received friend request: name, last-chat caption, image and the
 * sender User. The setters fill it and the getters read it back. The time and gender setters have
 * no matching getters here.
 */
package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.entity.User;

/**
 * One row of the received friend requests: the sender, with name, photo and caption.
 */
public class FriendRequestList {

    private String mName;
    private String mLastChat;
    private String mTime;
    private String mImage;
    private String gender;
    /**
     * The full sender object, kept next to the display strings so the row can act on that user.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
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

    public void setTime(String time) {
        this.mTime = time;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }
}
