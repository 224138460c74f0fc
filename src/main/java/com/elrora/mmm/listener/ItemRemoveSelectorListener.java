package com.elrora.mmm.listener;

/**
 * Implements listener for removing from ItemSelector.
 */
public interface ItemRemoveSelectorListener<T> {
    /**
     * Implements for remove the selected element
     * @param data - the selected element
     * @return false, if it is impossible to remove the item
     */
    public boolean onItemRemove(T data);
}
