/*
 * Stand-in for BoomMenu's OnBMClickListener: a boom button was clicked; index is its place in
 * the order the builders were added.
 */
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {
    void onBoomButtonClick(int index);
}
