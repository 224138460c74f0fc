package com.elrora.mmm.listener;

/**
 * For click on top border elements.
 */
public interface SimpleTopBorderListener {
    /**
     * For cancel changes
     */
    void onCancelBtnClick();
}
