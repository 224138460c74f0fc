package com.elrora.mmm.listener;

/**
 * For click on top border elements.
 */
public interface TripleWheelTopBorderListener extends SimpleTopBorderListener {
    /**
     * For double click on done button
     * @param hours - chosen time from first wheel
     * @param minutes - chosen time from second wheel
     * @param seconds - chosen time from third wheel
     */
    void onDoneBtnClick(int hours, int minutes, int seconds);
}
