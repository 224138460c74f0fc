package com.elrora.mmm.listener;

/**
 * Listener button on page
 */
public interface ActivityTouchListener {
   /**
     * Implement if onClick on element page is needed
     */
    void onElementTouch();

    /**
     * Implement if onClick on time button on page element is needed
     */
    void onTimeTouch();
}
