/*
 * Stand-in for RecordView's RecordView (com.devlomi.record_view 2.0.x), which no registry serves
 * here: a plain horizontal view (usable from XML) that shows a running timer and "Slide to cancel"
 * while its RecordButton is held, and reports to the OnRecordListener: onStart on press;
 * onFinish(elapsed ms) on release after 1 s or more, else onLessThanSecond; onCancel, then the
 * OnBasketAnimationEnd, when the finger slides 100 dp to the left or the gesture is cancelled.
 * Time is SystemClock.elapsedRealtime().
 */
package com.devlomi.record_view;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * No basket animation plays: on a cancel, onAnimationEnd is called straight after onCancel,
 * whereas the library calls it only once its basket animation has run.
 */
public class RecordView extends LinearLayout {

    private static final long ONE_SECOND = 1000;
    private static final float CANCEL_DISTANCE_DP = 100;

    private final TextView counterTime;
    private final TextView slideToCancel;
    private OnRecordListener recordListener;
    private OnBasketAnimationEnd onBasketAnimationEnd;
    private boolean recording;
    private long startTime;
    private float initialX;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showTime();
            postDelayed(this, ONE_SECOND);
        }
    };

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        counterTime = new TextView(context);
        counterTime.setTextColor(Color.RED);
        slideToCancel = new TextView(context);
        slideToCancel.setText("< Slide to cancel");
        slideToCancel.setPadding((int) (16 * getResources().getDisplayMetrics().density), 0, 0, 0);
        addView(counterTime);
        addView(slideToCancel);
        showViews(false);
    }

    public void setOnRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setOnBasketAnimationEndListener(OnBasketAnimationEnd onBasketAnimationEnd) {
        this.onBasketAnimationEnd = onBasketAnimationEnd;
    }

    void onActionDown(MotionEvent motionEvent) {
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        initialX = motionEvent.getRawX();
        tick.run();
        showViews(true);
        if (recordListener != null) {
            recordListener.onStart();
        }
    }

    void onActionMove(MotionEvent motionEvent) {
        if (recording && initialX - motionEvent.getRawX() > CANCEL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
            onActionCancel();
        }
    }

    void onActionUp() {
        if (!recording) {
            return;
        }
        stopRecording();
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        if (recordListener == null) {
            return;
        }
        // Here a hold shorter than a second always ends in onLessThanSecond, while the library
        // reports it through onFinish when setLessThanSecondAllowed(true) has been called.
        if (elapsedTime < ONE_SECOND) {
            recordListener.onLessThanSecond();
        } else {
            recordListener.onFinish(elapsedTime);
        }
    }

    void onActionCancel() {
        if (!recording) {
            return;
        }
        stopRecording();
        if (recordListener != null) {
            recordListener.onCancel();
        }
        if (onBasketAnimationEnd != null) {
            onBasketAnimationEnd.onAnimationEnd();
        }
    }

    private void stopRecording() {
        recording = false;
        removeCallbacks(tick);
        showViews(false);
    }

    private void showTime() {
        long seconds = (SystemClock.elapsedRealtime() - startTime) / ONE_SECOND;
        counterTime.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    private void showViews(boolean show) {
        counterTime.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        slideToCancel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
