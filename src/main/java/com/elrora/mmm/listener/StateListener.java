package com.elrora.mmm.listener;

/**
 * Interface that handle changes during module state changes.
 */
public interface StateListener {
    /**
     * Method that should be called in case of state changes.
     */
    void onStateChanged();
}
