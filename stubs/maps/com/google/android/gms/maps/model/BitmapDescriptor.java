/*
 * Stand-in for Google Play services Maps' BitmapDescriptor: a marker icon, either the default
 * marker in a hue or a drawable resource. Equal icons compare equal.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.Objects;

public final class BitmapDescriptor {

    private final float hue;
    private final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    /**
     * What the stand-in MapView draws for this icon: the resource's drawable, or a dot in the
     * hue.
     */
    public Drawable getDrawable(Context context) {
        if (resourceId != 0) {
            return context.getDrawable(resourceId);
        }
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(Color.HSVToColor(new float[]{hue, 1f, 0.85f}));
        return dot;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitmapDescriptor)) {
            return false;
        }
        BitmapDescriptor other = (BitmapDescriptor) o;
        return Float.compare(hue, other.hue) == 0 && resourceId == other.resourceId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hue, resourceId);
    }
}
