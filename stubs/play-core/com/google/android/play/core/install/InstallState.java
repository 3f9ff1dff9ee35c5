/*
 * Stand-in for Play Core's InstallState (the Play Store cannot be reached here): the state of an
 * install; none is reported here.
 */
package com.google.android.play.core.install;

public abstract class InstallState {

    public abstract int installStatus();
}
