package com.elrora.mmm.listener;

/**
 * For click on top border elements.
 */
public interface DoubleWheelTopBorderListener extends SimpleTopBorderListener {
    /**
     * For double click on done button
     * @param minutes - chosen time from first wheel
     * @param seconds - chosen time from second wheel
     */
      void onDoneBtnClick(int minutes, int seconds);
}
