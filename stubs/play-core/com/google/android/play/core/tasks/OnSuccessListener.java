/*
 * Stand-in for Play Core's OnSuccessListener (the Play Store cannot be reached here).
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {

    void onSuccess(ResultT result);
}
