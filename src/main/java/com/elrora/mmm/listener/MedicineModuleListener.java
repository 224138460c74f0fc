/*
 * Callbacks for a medicine list: item clicks carry the adapter's view holder, adding an item
 * returns a String, and removing an item takes a String id.
 */
package com.elrora.mmm.listener;

import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.mmm.view.MedicinesArrayAdapter;

public interface MedicineModuleListener {
    void onMedicineItemClick(RegimeMedicineItemDataHolder item, MedicinesArrayAdapter.ViewHolder holder);

    String onAddItem(RegimeMedicineItemDataHolder item);

    void onRemoveItem(String id);
}
