/*
 * Stand-in for FancyAlertDialog-Android's Animation: the opening animation asked for. The
 * stand-in dialog opens without animation.
 */
package com.shashank.sony.fancydialoglib;

public enum Animation {
    POP
}
