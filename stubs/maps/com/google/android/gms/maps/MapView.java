/*
 * Stand-in for Google Play services Maps' MapView: the real map renderer cannot run here.
 * This view draws a plain background, the map's polylines, and each visible marker as its icon
 * (a dot in the marker's hue, or the icon's drawable) with its title, placed around the camera
 * target on a simple linear scale (256 dp per 360 degrees at zoom 0, as on a real map). An open
 * info window is a child view above its marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;
    private Marker infoWindowMarker;
    private View infoWindow;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E6DF);
    }

    // The lifecycle calls drive the real renderer; this view has nothing to start or stop.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /**
     * Hands this view's GoogleMap to the callback, posted on the main looper.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    void refresh() {
        requestLayout();
        invalidate();
    }

    void showInfoWindow(Marker marker, View window) {
        hideInfoWindow();
        infoWindowMarker = marker;
        infoWindow = window;
        addView(window, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow == null) {
            return;
        }
        // the window closes with its marker
        if (!map.getMarkers().contains(infoWindowMarker) || !infoWindowMarker.isVisible()) {
            removeViewInLayout(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
            return;
        }
        int x = Math.round(screenX(infoWindowMarker.getPosition()));
        int y = Math.round(screenY(infoWindowMarker.getPosition())) - iconSize();
        int width = infoWindow.getMeasuredWidth();
        int height = infoWindow.getMeasuredHeight();
        infoWindow.layout(x - width / 2, y - height, x - width / 2 + width, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline polyline : map.getPolylines()) {
            List<LatLng> points = polyline.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                if (i == 0) {
                    path.moveTo(screenX(points.get(i)), screenY(points.get(i)));
                } else {
                    path.lineTo(screenX(points.get(i)), screenY(points.get(i)));
                }
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
        int size = iconSize();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible()) {
                continue;
            }
            int x = Math.round(screenX(marker.getPosition()));
            int y = Math.round(screenY(marker.getPosition()));
            // the icon stands on the marker's point, as a map pin does
            Drawable icon = marker.getIcon().getDrawable(getContext());
            icon.setBounds(x - size / 2, y - size, x - size / 2 + size, y);
            icon.draw(canvas);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x + size / 2f + 2 * density, y - size / 2f + paint.getTextSize() / 2, paint);
            }
        }
    }

    private int iconSize() {
        return Math.round(20 * getResources().getDisplayMetrics().density);
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.getCameraPosition().zoom) / 360 * getResources().getDisplayMetrics().density;
    }

    private float screenX(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        return (float) (getWidth() / 2.0 + (point.longitude - camera.target.longitude) * pixelsPerDegree());
    }

    private float screenY(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        // a degree of latitude spans 1/cos(latitude) times a degree of longitude on the screen
        return (float) (getHeight() / 2.0 - (point.latitude - camera.target.latitude) * pixelsPerDegree() / Math.cos(Math.toRadians(camera.target.latitude)));
    }
}
