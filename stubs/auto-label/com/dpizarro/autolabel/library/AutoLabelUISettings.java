/*
 * Stand-in for AutoLabelUI's AutoLabelUISettings (a JitPack-only library): the label settings
 * that AutoLabelUI.setSettings applies to the labels added after it.
 */
package com.dpizarro.autolabel.library;

/**
 * Copies the Builder's values into final fields once, so later Builder calls leave built settings
 * unchanged; defaults are no limit (-1), cross shown, no icon or size (0).
 */
public class AutoLabelUISettings {

    final int maxLabels;
    final int iconCross;
    final boolean labelsClickables;
    final boolean showCross;
    final int textSize;

    private AutoLabelUISettings(Builder builder) {
        maxLabels = builder.maxLabels;
        iconCross = builder.iconCross;
        labelsClickables = builder.labelsClickables;
        showCross = builder.showCross;
        textSize = builder.textSize;
    }

    public static final class Builder {

        private int maxLabels = -1;
        private int iconCross;
        private boolean labelsClickables;
        private boolean showCross = true;
        private int textSize;

        public Builder() {
        }

        /**
         * -1 (the default): no limit.
         */
        public Builder withMaxLabels(int maxLabels) {
            this.maxLabels = maxLabels;
            return this;
        }

        /**
         * A drawable resource.
         */
        public Builder withIconCross(int iconCross) {
            this.iconCross = iconCross;
            return this;
        }

        public Builder withLabelsClickables(boolean labelsClickables) {
            this.labelsClickables = labelsClickables;
            return this;
        }

        public Builder withShowCross(boolean showCross) {
            this.showCross = showCross;
            return this;
        }

        /**
         * A dimension resource.
         */
        public Builder withTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public AutoLabelUISettings build() {
            return new AutoLabelUISettings(this);
        }
    }
}
