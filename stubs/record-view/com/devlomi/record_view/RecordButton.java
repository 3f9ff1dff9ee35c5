/*
 * Stand-in for RecordView's RecordButton (com.devlomi.record_view 2.0.x), which no registry serves
 * here: a plain image button (usable from XML; a microphone icon unless android:src gives one).
 * While it listens for recording, its touches drive the RecordView: press starts, release finishes,
 * a slide to the left or a cancelled gesture cancels. Otherwise a tap calls the
 * OnRecordClickListener.
 */
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class RecordButton extends AppCompatImageView implements View.OnTouchListener, View.OnClickListener {

    private RecordView recordView;
    private boolean listenForRecord = true;
    private OnRecordClickListener onRecordClickListener;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(android.R.drawable.ic_btn_speak_now);
        }
        setOnTouchListener(this);
        setOnClickListener(this);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setListenForRecord(boolean listenForRecord) {
        this.listenForRecord = listenForRecord;
    }

    public void setOnRecordClickListener(OnRecordClickListener onRecordClickListener) {
        this.onRecordClickListener = onRecordClickListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!listenForRecord || recordView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                recordView.onActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                recordView.onActionUp();
                break;
            case MotionEvent.ACTION_CANCEL:
                recordView.onActionCancel();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (onRecordClickListener != null) {
            onRecordClickListener.onClick(v);
        }
    }
}
