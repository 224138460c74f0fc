/*
 * Callback naming the wheel and the index of a clicked item.
 */
package com.elrora.mmm.widgets.wheel;

public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
