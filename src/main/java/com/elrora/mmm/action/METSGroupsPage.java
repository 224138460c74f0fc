/*
 * Fills two selectors for picking an activity. loadViews sets the layout and click handlers, and
 * loadData then adds one row per activity group from the database plus, when the extra is set, one
 * most-used row; loadData relies on the selectors created in loadViews. Every click opens
 * METSItemsPage with request code 0 and this page's extras passed on. onActivityResult hands an OK
 * result to this page's caller, or to its parent activity when embedded, and closes the page.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.view.ActivityGroupRepresentation;
import com.elrora.mmm.widgets.SimpleTopBorder;
import com.elrora.mmm.widgets.selector.ActivityGroupSelector;

import java.util.List;

/**
 * Lists the activity groups, plus the most used activities when SHOW_ADDITIONAL is set. Each
 * opens METSItemsPage, and a pick there is returned from this page.
 */
public class METSGroupsPage extends ApplicationPage {

	private PatientDBHelper patientDB;
	private SimpleTopBorder topBorder;
	private ActivityGroupSelector activityGroupSelector;
	private ActivityGroupSelector additionalGroupSelector;

	@Override
	protected void loadViews() {
		setContentView(R.layout.activity_group);

		boolean showAdditional = false;
		// getExtras is null when the page was started without extras; showAdditional then stays
		// false and additionalGroupSelector stays null.
		if(getIntent().getExtras() != null){
			showAdditional = getIntent().getExtras().getBoolean("SHOW_ADDITIONAL");
		}

		topBorder = (SimpleTopBorder)findViewById(R.id.activityGroupTopBorder);
		topBorder.setTitle(getResources().getString(R.string.met_group_page_title));

		activityGroupSelector = (ActivityGroupSelector)findViewById(R.id.activityGroupSelector);
		activityGroupSelector.initViews();
		activityGroupSelector.setOnRowSelectedListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The extras this page received are carried on to METSItemsPage before the group
				// id is added.
				IntentManager.shiftExtras(getIntent(), intent);
				// The selected row's group id tells METSItemsPage which group to list.
				intent.putExtra("SELECTED_GROUP_ID", activityGroupSelector.getSelected().object.id);
				intent.setClass(METSGroupsPage.this, METSItemsPage.class);
				startActivityForResult(intent, 0);
			}
		});

		if(showAdditional){
			additionalGroupSelector = (ActivityGroupSelector)findViewById(R.id.activity_additional_groups);
			additionalGroupSelector.initViews();
			additionalGroupSelector.setOnRowSelectedListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The only extra group is the most used one; without a group id METSItemsPage
					// lists those.
					Intent intent = new Intent();
					IntentManager.shiftExtras(getIntent(), intent);
					intent.setClass(METSGroupsPage.this, METSItemsPage.class);
					startActivityForResult(intent, 0);
				}
			});
		}
	}

	@Override
	protected void loadData() {
		patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
		List<PrimaryKeyDataHolder> groups = patientDB.selectActivityGroups();

		for(PrimaryKeyDataHolder group : groups){
			ActivityGroupRepresentation agr = new ActivityGroupRepresentation(this, group);
			agr.circleVisible = false;
			activityGroupSelector.addRow(agr);
		}

		// Null unless the SHOW_ADDITIONAL extra was true.
		if(additionalGroupSelector != null){
			// Only the label is shown; the empty id is never sent, because this row's click
			// handler adds no group id.
			PrimaryKeyDataHolder mostUsedGroup = new PrimaryKeyDataHolder(
					"",
					getString(R.string.met_most_used_used),
					"");
			ActivityGroupRepresentation mostUsed = new ActivityGroupRepresentation(this, mostUsedGroup);
			// Disabled while no activity has been logged.
			if(patientDB.selectFrequentlyUsedMetsItems().isEmpty())
				mostUsed.enabled = false;
			additionalGroupSelector.addRow(mostUsed);
		}
	}

	/**
	 * Does nothing; rows are added only once, in loadData.
	 */
	@Override
	protected void reloadData() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An OK result from METSItemsPage carries the picked activity; it is handed on unchanged.
		if(requestCode==0 && resultCode==Activity.RESULT_OK){
			// When the page runs inside a parent activity, only the parent's result reaches the
			// caller, so the result is set there.
			if(getParent() == null)
				setResult(resultCode, data);
			else
				getParent().setResult(resultCode, data);
			finish();
		}
	}
}
