/*
 * Data for one intro slide: a title, a description and screenImg. IntroViewPagerAdapter passes
 * screenImg to setImageResource, so it must be a drawable resource id. All three fields can be
 * changed through setters after construction.
 */
package com.mideno.fragmenu.intro;

public class ScreenItem {

    String title;
    String description;
    int screenImg;

    public ScreenItem(String title, String description, int screenImg) {
        this.title = title;
        this.description = description;
        this.screenImg = screenImg;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setScreenImg(int screenImg) {
        this.screenImg = screenImg;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getScreenImg() {
        return screenImg;
    }
}
