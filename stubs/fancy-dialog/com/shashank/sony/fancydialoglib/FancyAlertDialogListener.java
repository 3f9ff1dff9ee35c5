/*
 * Stand-in for FancyAlertDialog-Android's FancyAlertDialogListener: a button of the dialog was
 * clicked.
 */
package com.shashank.sony.fancydialoglib;

import android.app.Dialog;

public interface FancyAlertDialogListener {
    void onClick(Dialog dialog);
}
