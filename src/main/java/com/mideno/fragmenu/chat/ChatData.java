package com.mideno.fragmenu.chat;

/**
 * One row of a conversation. The type says which row it is: "0" date, "1" partner text, "2" own
 * text, "3" partner voice message, "4" own voice message (its text is the "/voice_messages/..."
 * path).
 */
public class ChatData {

    private String type;
    private String text;
    private String time;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
