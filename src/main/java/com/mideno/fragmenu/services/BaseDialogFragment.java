/*
 * Dialog fragment base that, once its activity is created, attaches a key listener to its dialog
 * which logs each key event it receives.
 */
package com.mideno.fragmenu.services;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatDialogFragment;

public class BaseDialogFragment extends AppCompatDialogFragment {
    @Override
    public void onActivityCreated(final  Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener(){

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                Log.e("Key", "Something happened");
                // Returning false leaves the event unconsumed, so back and other keys keep their
                // normal dialog handling.
                return false;
            }

        });
    }
}
