/*
 * Stand-in for RecordView's OnRecordClickListener (com.devlomi.record_view 2.0.x): a click on a
 * RecordButton that does not listen for recording.
 */
package com.devlomi.record_view;

import android.view.View;

public interface OnRecordClickListener {

    void onClick(View v);
}
