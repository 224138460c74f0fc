package com.elrora.mmm.listener;

/**
 * For click on top border elements.
 */
public interface TopBorderListener extends SimpleTopBorderListener {
    /**
     * For click on button to add for element
     */
    void onAddBtnClick();
}
