package com.elrora.mmm.listener;

/**
 * Listener to create Selector.
 */
public interface SelectorListener {
    /**
     * Set the data entered or select by the user.
     *
     */
    public void onArrowButtonClick();
}
