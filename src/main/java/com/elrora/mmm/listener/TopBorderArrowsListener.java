package com.elrora.mmm.listener;

/**
 * For click on top border arrows. Need for TopBorderWithTitle.class
 */
public interface TopBorderArrowsListener {
    /**
     * To get the user click on the left arrow.
     */
    public void onLeftBtnClick();

    /**
     * To get the user click on the Right arrow.
     */
    public void onRightBtnClick();
}
