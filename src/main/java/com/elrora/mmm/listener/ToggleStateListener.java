package com.elrora.mmm.listener;

import com.elrora.mmm.widgets.ToggleButton;

/**
 * Handle toggle button state changes.
 */
public interface ToggleStateListener {
    /**
     * 
     * @param toggle
     *            Button that changed state.
     */
    void onStateChanged(ToggleButton toggle);

    /**
     * 
     * @param toggle
     *            Button that will change state.
     */
    void onStateStartChanging(ToggleButton toggle);
}
