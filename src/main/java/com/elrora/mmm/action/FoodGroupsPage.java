/*
 * Shows a page for picking a food group, or optionally one of three built-in groups, and then
 * opens FoodItemsPage for that choice. The page also offers text search over all food items
 * through the inherited search code. loadData depends on loadViews having run first, because it
 * fills foodGroupSelector and checks additionalGroupSelector for null. The built-in groups are
 * told apart by object identity: loadData creates them and stores them in fields, and the click
 * handler compares the selected object against those fields. When an item page returns RESULT_OK,
 * this page forwards the result and finishes.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.listener.SelectorListener;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.view.FoodGroupRepresentation;
import com.elrora.mmm.view.FoodItemRepresentation;
import com.elrora.mmm.view.SimpleObjectRepresentation;
import com.elrora.mmm.widgets.selector.FoodGroupSelector;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoodGroupsPage extends ItemsSearchPage<FoodItemDishMealDataHolder> implements SelectorListener{

	/**
	 * GROUP_NAME values sent to FoodItemsPage in place of SELECTED_GROUP_ID when a built-in group
	 * is chosen.
	 */
	public final static String FOOD_MOST_USED_GROUP = "FOOD_MOST_USED_GROUP";
	public final static String FOOD_MYDISH_GROUP = "FOOD_MYDISH_GROUP";
	public final static String FOOD_MACRONUTRIENTS_GROUP = "FOOD_MACRONUTRIENTS_GROUP";
	private static final Logger LOG = LoggerFactory.getLogger(FoodGroupsPage.class);

	private FoodGroupSelector foodGroupSelector;
	/**
	 * Set only when the SHOW_ADDITIONAL extra is true; otherwise it stays null, and loadData skips
	 * the built-in rows.
	 */
	private FoodGroupSelector additionalGroupSelector;
	
	/**
	 * Each get*Group call replaces these holders, so the reference comparison in the click handler
	 * only matches objects created by the latest loadData.
	 */
	private PrimaryKeyDataHolder myDishesGroup;
	private PrimaryKeyDataHolder mostUsedFoodItemsGroup;
	private PrimaryKeyDataHolder macronutrientsFoodItemsGroup;
	
	@Override
	protected void loadViews() {
		super.loadViews();
		
		boolean showAdditional = false;
		// With no extras at all, showAdditional stays false and the built-in groups are never
		// wired up.
		if(getIntent().getExtras() != null){
			showAdditional = getIntent().getExtras().getBoolean("SHOW_ADDITIONAL");
		}
		
		topBorder.setTitle(getResources().getString(R.string.page_food_input_group));
		
		foodGroupSelector = (FoodGroupSelector)findViewById(R.id.foodGroupSelector);
		foodGroupSelector.initViews();
		foodGroupSelector.setOnRowSelectedListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Copies the caller's extras to FoodItemsPage, so it gets the same context plus
				// the chosen group id.
				IntentManager.shiftExtras(getIntent(), intent);
				intent.putExtra("SELECTED_GROUP_ID", ((FoodGroupRepresentation) foodGroupSelector.getSelected()).object.id);
				intent.setClass(FoodGroupsPage.this, FoodItemsPage.class);
				startActivityForResult(intent, 0);
				
			}
		});
		
		if(showAdditional){	
			additionalGroupSelector = (FoodGroupSelector)findViewById(R.id.fig_additional_groups);
			additionalGroupSelector.initViews();
			additionalGroupSelector.setOnRowSelectedListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					IntentManager.shiftExtras(getIntent(), intent);
					
					PrimaryKeyDataHolder fg = ((FoodGroupRepresentation) additionalGroupSelector.getSelected()).object;
					// All three built-in holders have empty ids, so only reference equality tells
					// them apart. If none matches, no GROUP_NAME is added.
					if(fg == myDishesGroup)
						intent.putExtra("GROUP_NAME", FOOD_MYDISH_GROUP);
					if(fg == mostUsedFoodItemsGroup)
						intent.putExtra("GROUP_NAME", FOOD_MOST_USED_GROUP);
					if(fg == macronutrientsFoodItemsGroup)
						intent.putExtra("GROUP_NAME", FOOD_MACRONUTRIENTS_GROUP);
					intent.setClass(FoodGroupsPage.this, FoodItemsPage.class);
					startActivityForResult(intent, 0);
					
				}
			});
		}
	}

	@Override
	public SimpleObjectRepresentation<FoodItemDishMealDataHolder> createRepresentation(Context context,
			FoodItemDishMealDataHolder object) {
		return new FoodItemRepresentation(object);
	}

	@Override
	protected void showSearchResult(boolean bShow) {

		if(bShow){
			findViewById(R.id.search_result).setVisibility(View.VISIBLE);
			// The additional-groups view is looked up by id whatever SHOW_ADDITIONAL was, so it is
			// hidden and shown together with the main selector.
			findViewById(R.id.fig_additional_groups).setVisibility(View.GONE);
			findViewById(R.id.foodGroupSelector).setVisibility(View.GONE);
		}else{
			// Drops focus from the search field in the top border when returning to the group
			// lists.
			topBorder.clearFocus();
			findViewById(R.id.search_result).setVisibility(View.GONE);
			findViewById(R.id.fig_additional_groups).setVisibility(View.VISIBLE);
			findViewById(R.id.foodGroupSelector).setVisibility(View.VISIBLE);
			findViewById(R.id.search_result_no_result).setVisibility(View.GONE);
		}

	}

	@Override
	protected List<FoodItemDishMealDataHolder> getSearchedItems(String searchText, AsyncTask<?,?,?> task) {
		List<FoodItemDishMealDataHolder> result;
		try {
			result = patientDB.getAllFoodItems(searchText, task);
		} catch (Exception e) {
			LOG.error("Unable to select food items. Search term is '"+searchText+"'.", e);
			// Any query failure is logged and turned into an empty list, so the search shows no
			// hits instead of failing.
			result = new ArrayList<FoodItemDishMealDataHolder>();
		}
		return result;
	}

	@Override
	protected int getContentViewId() {
		return R.layout.food_input_group;
	}

	@Override
	protected void reloadData() {
		
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		List<PrimaryKeyDataHolder> foodGroupList = patientDB.getAllFoodGroups();
		
		for(PrimaryKeyDataHolder fg : foodGroupList){
			FoodGroupRepresentation fgr = new FoodGroupRepresentation(fg);
			// Database groups are drawn without the circle marker. The built-in rows keep their
			// default setting.
			fgr.circleVisible = false;
			foodGroupSelector.addRow(fgr);
		}
		
		if(additionalGroupSelector != null){
			additionalGroupSelector.addRow(getMyDishesGroup());
			additionalGroupSelector.addRow(getMostUsedFoodItemsGroup());
			additionalGroupSelector.addRow(getMacronutrientsFoodGroup());
		}

		
	}
	
	@Override
	public void onArrowButtonClick() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0 is the one used by both launches above.
		if(requestCode==0 && resultCode==Activity.RESULT_OK){
			// When this activity runs inside a parent, the result is set on the parent so that it
			// reaches the activity waiting for it.
			if(getParent() == null)
				setResult(resultCode, data);
			else
				getParent().setResult(resultCode, data);
			finish();
		}
	}
	
	private FoodGroupRepresentation getMyDishesGroup(){
		myDishesGroup = new PrimaryKeyDataHolder(
				"",
				getString(R.string.my_dishes),
				"");
		FoodGroupRepresentation myDishesGroupRepresentation = new FoodGroupRepresentation(myDishesGroup);
		
		// With no dishes stored, the row is disabled so that an empty group can't be opened. For
		// example, a count of 0 gives enabled false.
		if(patientDB.getAllMyDishesCount() == 0)
			myDishesGroupRepresentation.enabled = false;
		
		return myDishesGroupRepresentation; 
	}
	
	private FoodGroupRepresentation getMostUsedFoodItemsGroup(){
		mostUsedFoodItemsGroup = new PrimaryKeyDataHolder(
				"",
				getString(R.string.most_used_food_items_group),
				"");
		FoodGroupRepresentation mostUsedGroupRepresentation = new FoodGroupRepresentation(mostUsedFoodItemsGroup);
		if(patientDB.getRecentFoodItemsCount() == 0)
			mostUsedGroupRepresentation.enabled = false;
		
		return mostUsedGroupRepresentation;
	}
	
	private FoodGroupRepresentation getMacronutrientsFoodGroup(){
		macronutrientsFoodItemsGroup = new PrimaryKeyDataHolder(
				"",
				getString(R.string.macronutrients_food_items_group),
				"");
		// No count is checked here, so this row keeps whatever enabled state
		// FoodGroupRepresentation starts with.
		return new FoodGroupRepresentation(macronutrientsFoodItemsGroup);
	}
	
}
