package com.mideno.fragmenu.intro;

/**
 * One intro page. screenImg is a drawable resource id passed to setImageResource.
 */
public class ScreenItem {

    String Title;
    String Description;
    int ScreenImg;

    /**
     * No checks here, so null title or description reach setText unchanged.
     */
    public ScreenItem(String title, String description, int screenImg) {
        this.Title = title;
        this.Description = description;
        this.ScreenImg = screenImg;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setScreenImg(int screenImg) {
        ScreenImg = screenImg;
    }

    public String getTitle() {
        return Title;
    }

    public String getDescription() {
        return Description;
    }

    public int getScreenImg() {
        return ScreenImg;
    }
}
