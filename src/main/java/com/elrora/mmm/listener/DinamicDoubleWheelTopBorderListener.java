package com.elrora.mmm.listener;

/**
 * For click on top border elements.
 */
public interface DinamicDoubleWheelTopBorderListener extends SimpleTopBorderListener {
    /**
     * For click done button in custom dialog
     * @param firstWheelValue - value inside the first wheel;
     * @param secondWheelValue - value inside the second wheel.
     */
    void onDoneBtnClick(int firstWheelValue, double secondWheelValue);
}
