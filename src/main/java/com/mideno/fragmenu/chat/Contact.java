package com.mideno.fragmenu.chat;

/**
 * A contact row: a name and a drawable resource id for the picture.
 */
public class Contact {

    private String name;
    private int image;

    public Contact(String name, int image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }
}
