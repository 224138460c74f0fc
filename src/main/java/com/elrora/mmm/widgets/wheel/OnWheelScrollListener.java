/*
 * Callbacks marking when a wheel's scrolling starts and when it finishes.
 */
package com.elrora.mmm.widgets.wheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    void onScrollingFinished(WheelView wheel);
}
