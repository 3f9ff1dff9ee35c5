/*
 * Stand-in for RecordView's OnRecordListener (com.devlomi.record_view 2.0.x), which no registry
 * serves here: what a hold-to-record gesture on a RecordButton reports.
 */
package com.devlomi.record_view;

public interface OnRecordListener {

    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
