/*
 * Stand-in for BoomMenu's HamButton (a JitPack-only library): a plain horizontal row with the
 * builder's icon, text and sub-text; a click calls the builder's listener with the button's
 * index.
 */
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds one clickable row from its Builder: a 40 dp icon, then 16 sp text and, only when set, 12
 * sp sub-text; a resource of 0 is left empty. The click reads builder.listener when clicked, so a
 * listener set after build still applies.
 */
public class HamButton extends LinearLayout {

    private HamButton(Context context, Builder builder, int index) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        ImageView image = new ImageView(context);
        if (builder.normalImageRes != 0) {
            image.setImageResource(builder.normalImageRes);
        }
        int size = Math.round(40 * context.getResources().getDisplayMetrics().density);
        addView(image, new LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        TextView text = new TextView(context);
        text.setTextSize(16);
        if (builder.normalTextRes != 0) {
            text.setText(builder.normalTextRes);
        }
        texts.addView(text);
        if (builder.subNormalTextRes != 0) {
            TextView subText = new TextView(context);
            subText.setTextSize(12);
            subText.setText(builder.subNormalTextRes);
            texts.addView(subText);
        }
        addView(texts);
        setOnClickListener(v -> {
            if (builder.listener != null) {
                builder.listener.onBoomButtonClick(index);
            }
        });
    }

    public static class Builder {

        private int normalImageRes;
        private int normalTextRes;
        private int subNormalTextRes;
        private OnBMClickListener listener;

        public Builder() {
        }

        public Builder normalImageRes(int normalImageRes) {
            this.normalImageRes = normalImageRes;
            return this;
        }

        public Builder normalTextRes(int normalTextRes) {
            this.normalTextRes = normalTextRes;
            return this;
        }

        public Builder subNormalTextRes(int subNormalTextRes) {
            this.subNormalTextRes = subNormalTextRes;
            return this;
        }

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Made by BoomMenuButton.addBuilder: the button at this index.
         */
        public HamButton build(Context context, int index) {
            return new HamButton(context, this, index);
        }
    }
}
