package com.elrora.mmm.listener;

/**
 * Wheel scrolled listener with start of scrolling notification interface. Notifies listeners
 * about scrolling state of the wheel.
 */
public interface OnWheelStopListener {
    /**
     * Wheel scrolling is started.
     */
    void onWheelStart();

    /**
     * Wheel scrolling is stopped.
     *
     * @param currentItem - the current wheel value;
     */
    void onWheelStop(int currentItem);
}
