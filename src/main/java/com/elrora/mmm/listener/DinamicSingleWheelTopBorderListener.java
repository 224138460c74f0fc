package com.elrora.mmm.listener;

/**
 * For click on top border elements.
 */
public interface DinamicSingleWheelTopBorderListener extends SimpleTopBorderListener {
    /**
     * For double click on done button
     * @param wheelValue - value inside wheel
     */
    void onDoneBtnClick(double wheelValue);
}
