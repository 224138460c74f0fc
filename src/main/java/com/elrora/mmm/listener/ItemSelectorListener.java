package com.elrora.mmm.listener;

import com.elrora.mmm.business.Module;

/**
 * Listener to create ItemSelector
 */
public interface ItemSelectorListener<T> extends ItemRemoveSelectorListener<T> {
    /**
     * Get module class.
     *
     * @return module.
     */
    public Module getModule();
    
    /**
     * Get class of the group page activity.
     *
     * @return class of the group page activity.
     */
    public Class<?> getGroupPageClass();
    
    /**
     * Set the click on the selector.
     */
    public void onItemClick();
    
    /**
     * Set data selected by the user.
     */
    public void onItemSelected();
    
    /**
     * Set data entered by the user.
     *
     */
    public void onItemUpdate(T newData);
    
    /**
     * Implement if recalculation of the energy is needed.
     *
     */
    public void onRecalculationEnergy(double newEnergy);
}
