/*
 * Stand-in for Facebook Login's LoginButton (Facebook Login cannot sign in here): a plain Button.
 * A click runs the app's own click listener first, as the real button does, then opens the
 * sign-in screen through LoginManager.logInWithReadPermissions with the read permissions set.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private OnClickListener externalOnClickListener;
    private List<String> readPermissions = new ArrayList<>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) {
            setText("Continue with Facebook");
        }
        super.setOnClickListener(v -> {
            if (externalOnClickListener != null) {
                externalOnClickListener.onClick(v);
            }
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), readPermissions);
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalOnClickListener = listener;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    private Activity getActivity() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
