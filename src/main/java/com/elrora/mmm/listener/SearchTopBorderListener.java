package com.elrora.mmm.listener;

/**
 * Listener to TopBorderWithSearch.
 */
public interface SearchTopBorderListener {
    /**
     * Set the text changing.
     *
     * @param newText text to find.
     */
    void onAfterTextChanged(String newText);

    /**
     * Set the focus changing.
     *
     */
    void onFocusChange(boolean hasFocus);
}
