package com.mideno.fragmenu.services;

import android.app.Activity;
import android.app.ProgressDialog;

import com.mideno.fragmenu.R;

/**
 * Blocking wait dialog over an Activity. Both calls may come from any thread; the dialog is shown
 * and dismissed on the activity's UI thread.
 */
public class MyProgressDialog {

    private final Activity activity;
    private ProgressDialog dialog;

    public MyProgressDialog(Activity activity) {
        this.activity = activity;
    }

    public void startAnimation() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || (dialog != null && dialog.isShowing())) {
                    return;
                }
                dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(R.string.please_wait));
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public void dismissAnimation() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        });
    }
}
