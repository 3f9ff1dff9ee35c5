package com.mideno.fragmenu.chat;

import com.mideno.fragmenu.entity.User;

/**
 * A stored chat message as the server sends it. The timestamp reads "dd/MM/yyyy HH:mm:ss".
 */
public class ChatMessage {

    private User userFrom;
    private User userTo;
    private String message;
    private String timestamp;

    public User getUserFrom() {
        return userFrom;
    }

    public User getUserTo() {
        return userTo;
    }

    public String getMessage() {
        return message;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
