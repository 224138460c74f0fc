/*
 * Callback with a wheel and its previous and new item indices.
 */
package com.elrora.mmm.widgets.wheel;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
