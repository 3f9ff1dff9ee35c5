/*
 * Stand-in for FancyAlertDialog-Android 0.3 (a JitPack-only library): a plain
 * android.app.AlertDialog with the title on a header in the background colour (with the icon
 * when visible), the message, and the positive and (when it has a listener) negative buttons
 * in their colours. A button click calls its listener with the dialog and closes it.
 */
package com.shashank.sony.fancydialoglib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Builds an AlertDialog once in the constructor and colours its buttons in show(), after
 * dialog.show(), because AlertDialog.getButton returns null until the dialog is shown;
 * colourButton skips a null button or a colour of 0. A null button text falls back to the platform
 * OK or Cancel string. isCancellable defaults to false, so without it the dialog cannot be
 * cancelled by back or an outside tap.
 */
public class FancyAlertDialog {

    private final AlertDialog dialog;
    private final int positiveBtnColor;
    private final int negativeBtnColor;

    private FancyAlertDialog(Builder builder) {
        Context context = builder.context;
        TextView header = new TextView(context);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        header.setGravity(Gravity.CENTER);
        header.setTextSize(20);
        header.setTextColor(Color.WHITE);
        header.setText(builder.title);
        if (builder.bgColor != 0) {
            header.setBackgroundColor(builder.bgColor);
        }
        if (builder.icon != 0 && builder.iconVisibility == View.VISIBLE) {
            header.setCompoundDrawablesWithIntrinsicBounds(0, builder.icon, 0, 0);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setCustomTitle(header)
                .setMessage(builder.message)
                .setCancelable(builder.cancel)
                .setPositiveButton(builder.positiveBtnText != null ? builder.positiveBtnText : context.getString(android.R.string.ok), (d, which) -> {
                    if (builder.positiveListener != null) {
                        builder.positiveListener.onClick((Dialog) d);
                    }
                });
        if (builder.negativeListener != null) {
            alert.setNegativeButton(builder.negativeBtnText != null ? builder.negativeBtnText : context.getString(android.R.string.cancel),
                    (d, which) -> builder.negativeListener.onClick((Dialog) d));
        }
        dialog = alert.create();
        positiveBtnColor = builder.positiveBtnColor;
        negativeBtnColor = builder.negativeBtnColor;
    }

    public FancyAlertDialog show() {
        dialog.show();
        colourButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE), positiveBtnColor);
        colourButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), negativeBtnColor);
        return this;
    }

    private static void colourButton(Button button, int color) {
        if (button != null && color != 0) {
            button.setBackgroundColor(color);
            button.setTextColor(Color.WHITE);
        }
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String message;
        private String positiveBtnText;
        private String negativeBtnText;
        private int bgColor;
        private int positiveBtnColor;
        private int negativeBtnColor;
        private int icon;
        private int iconVisibility;
        private boolean cancel;
        private FancyAlertDialogListener positiveListener;
        private FancyAlertDialogListener negativeListener;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder with(Context context) {
            return new Builder(context);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBackgroundColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveBtnText(String positiveBtnText) {
            this.positiveBtnText = positiveBtnText;
            return this;
        }

        public Builder setPositiveBtnBackground(int positiveBtnColor) {
            this.positiveBtnColor = positiveBtnColor;
            return this;
        }

        public Builder setNegativeBtnText(String negativeBtnText) {
            this.negativeBtnText = negativeBtnText;
            return this;
        }

        public Builder setNegativeBtnBackground(int negativeBtnColor) {
            this.negativeBtnColor = negativeBtnColor;
            return this;
        }

        public Builder setIcon(int icon, int visibility) {
            this.icon = icon;
            this.iconVisibility = visibility;
            return this;
        }

        public Builder setAnimation(Animation animation) {
            // the stand-in dialog opens without animation
            return this;
        }

        public Builder onPositiveClicked(FancyAlertDialogListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder onNegativeClicked(FancyAlertDialogListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder isCancellable(boolean cancel) {
            this.cancel = cancel;
            return this;
        }

        public FancyAlertDialog build() {
            return new FancyAlertDialog(this);
        }
    }
}
