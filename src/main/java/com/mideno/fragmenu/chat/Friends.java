package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.entity.User;

/**
 * A friendship as the server sends it; a received request names its sender in userFrom.
 */
public class Friends {

    private User userFrom;

    public User getUserFrom() {
        return userFrom;
    }
}
