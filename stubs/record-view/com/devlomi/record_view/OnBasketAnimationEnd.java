/*
 * Stand-in for RecordView's OnBasketAnimationEnd (com.devlomi.record_view 2.0.x): called when a
 * cancelled recording has been thrown away.
 */
package com.devlomi.record_view;

public interface OnBasketAnimationEnd {

    void onAnimationEnd();
}
