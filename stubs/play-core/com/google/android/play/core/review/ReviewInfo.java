/*
 * Stand-in for Play Core's ReviewInfo (the Play Store cannot be reached here): what a successful
 * review request gives; none is made here.
 */
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
