/*
 * Stand-in for BoomMenu's BoomMenuButton (a JitPack-only library): a plain vertical list with
 * one HamButton per builder, in the order they were added. The buttons are always shown, as
 * an auto-boom menu shows them once it is on screen.
 */
package com.nightonke.boommenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.HamButton;

public class BoomMenuButton extends LinearLayout {

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addBuilder(HamButton.Builder builder) {
        addView(builder.build(getContext(), getChildCount()));
    }

    public void setAutoBoom(boolean autoBoom) {
        // the buttons are shown from the start
    }
}
