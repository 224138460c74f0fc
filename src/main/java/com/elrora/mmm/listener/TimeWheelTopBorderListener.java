package com.elrora.mmm.listener;

/**
 * For click on top border elements.
 */
public interface TimeWheelTopBorderListener extends SimpleTopBorderListener {
    /**
     * For double click on done button
     * @param timeinMs - chosen time in Milliseconds
     */
    void onDoneBtnClick(long timeinMs);
}
