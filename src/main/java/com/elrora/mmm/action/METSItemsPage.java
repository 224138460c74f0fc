package com.elrora.mmm.action;

import android.content.Context;

import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.view.METItemRepresentation;

import java.util.Collection;

/**
 * Lists the activities of one group, or the most used ones when no group id is given
 * (METSGroupsPage).
 */
public class METSItemsPage extends ItemsPage<MetsItemDataDataHolder, METItemRepresentation> {

	@Override
	protected Collection<MetsItemDataDataHolder> getGroupItems(String groupId) {
		if (groupId != null) {
			return patientDB.selectMetsItems(groupId);
		} else {
			return patientDB.selectFrequentlyUsedMetsItems();
		}
	}

	@Override
	public METItemRepresentation createRepresentation(Context context, MetsItemDataDataHolder item) {
		return new METItemRepresentation(item);
	}

	@Override
	protected int getTitleRecourseId() {
		return R.string.met_component_page_title;
	}
}
