/*
 * Stand-in for AutoLabelUI (a JitPack-only library): a plain horizontal row of labels, each a
 * TextView, up to the maximum number of labels. As in the library, the settings and the text
 * colour apply to labels added after they are set; a label with a cross shows the cross icon
 * after its text and is removed when tapped. No label-click listener is offered, so
 * labelsClickables changes nothing here.
 */
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AutoLabelUI extends LinearLayout {

    private int maxLabels = -1;
    private int iconCross;
    private boolean showCross;
    private int textSize;
    private int textColor = Color.WHITE;

    public AutoLabelUI(Context context) {
        this(context, null);
    }

    public AutoLabelUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a label unless the maximum is reached; returns whether it was added.
     */
    public boolean addLabel(String textLabel) {
        if (maxLabels != -1 && getChildCount() >= maxLabels) {
            return false;
        }
        TextView label = new TextView(getContext());
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setText(textLabel);
        label.setTag(textLabel);
        label.setTextColor(textColor);
        if (textSize != 0) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (showCross && iconCross != 0) {
            label.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconCross, 0);
            label.setCompoundDrawablePadding(padding / 2);
            label.setOnClickListener(v -> removeView(v));
        }
        addView(label);
        return true;
    }

    /**
     * A colour resource, or a colour when no such resource exists.
     */
    public void setTextColor(int textColor) {
        try {
            this.textColor = getContext().getColor(textColor);
        } catch (Resources.NotFoundException e) {
            this.textColor = textColor;
        }
    }

    public void setSettings(AutoLabelUISettings autoLabelUISettings) {
        maxLabels = autoLabelUISettings.maxLabels;
        iconCross = autoLabelUISettings.iconCross;
        showCross = autoLabelUISettings.showCross;
        if (autoLabelUISettings.textSize != 0) {
            textSize = getResources().getDimensionPixelSize(autoLabelUISettings.textSize);
        }
    }
}
