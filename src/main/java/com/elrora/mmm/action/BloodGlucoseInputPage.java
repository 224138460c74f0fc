/*
 * Blood glucose version of MeasurementInputPage: it supplies the module, title, layout,
 * pending-registration count and day limitation the base page asks for, and sets the selector's
 * unit from the non-specified blood glucose type. The add button closes any open wheel and feeds a
 * fasting blood glucose item through onActivityResult as if a picker had returned it. Touching an
 * element opens a two-part wheel, built once and then reused, whose first part picks the blood
 * glucose type and second the value. On Done, a changed type moves the item to a new data slot
 * before the value is set and onItemUpdate runs.
 */
package com.elrora.mmm.action;

import android.content.Intent;
import android.view.View;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.listener.DinamicDoubleWheelTopBorderListener;
import com.elrora.mmm.widgets.DinamicWheelUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class BloodGlucoseInputPage.
 */
public class BloodGlucoseInputPage extends MeasurementInputPage {

	/** The double wheel updater. */
	private DinamicWheelUpdater doubleWheelUpdater;
	
	/** The measurement group list. */
	private List<NameDataHolder> measurementGroupList;
	
	@Override
	protected void initDBHelpers() {
		super.initDBHelpers();
		// Runs after the base setup so the selector's unit is set last.
		itemSelector.unit = patientDB.getMeasurementTypeUnit(MeasurementType.NonspecifiedBG);
	}

	@Override
	public Module getModule() {
		return Module.BLOOD_GLUCOSE;
	}

	@Override
	protected int getTopBorderTitleId() {
		return R.string.bg_input_page_title;
	}

	@Override
	protected int getContentViewId() {
		return R.layout.blood_glucose_input_page;
	}

	/**
	 * Selecting an item needs no extra work on this page.
	 */
	@Override
	public void onItemSelected() {
		
	}

	@Override
	protected int getLeftRegs(NotificationDataHolder nData) {
		return nData.getNumberOfPendingBloodGlucoseRegistrations();
	}

	@Override
	protected int getLeftRegsTextId() {
		return R.string.bg_reg_left;
	}
	
	@Override
	public void onAddBtnClick(View view) {
		if (wheelManager.isActive()){
			wheelManager.hideWheel();
		}
		// New items always start as fasting blood glucose; the type can be changed afterwards with
		// the wheel.
		NameDataHolder item = new NameDataHolder(getResources().getString(MeasurementType.FastingBG.getResourceId()), MeasurementType.FastingBG.getTagName());
		Intent data = new Intent();
		data.putExtra ("SELECTED_ITEM", item);
		// The item goes through the same onActivityResult handling as a picked item, using the
		// SELECTED_ITEM extra key.
		onActivityResult(0, RESULT_OK, data);
	}

	@Override
	public void onElementTouch() {
		final MeasurementItem currentItem = (MeasurementItem)itemSelector.getCurrentItem();
		
		initDoubleWheelUpdater(currentItem.name, currentItem.getValue());
		wheelManager.showWheel(doubleWheelUpdater);
	}
	
	
	/**
	 * Inits the double wheel updater.
	 *
	 * @param currentTextVal the current text value
	 * @param currentSubVal the current sub value
	 */
	private void initDoubleWheelUpdater(String currentTextVal, double currentSubVal){
		// The wheel and its type list are built only on the first touch; later touches only move
		// its current values.
		if (doubleWheelUpdater == null){
			//The list of names
			measurementGroupList = PatientDBHelper.selectBloodGlucoseTypes();
			
			//Translate to name
			final List<String> firstVal = new ArrayList<String>();
			// The unit and limits come from the first type in the list and are used for every type
			// on the wheel.
			MeasurementType measurementType = MeasurementType.getTypeByTagName(measurementGroupList.get(0).tagName);
			UnitDataHolder unitHolder = patientDB.getMeasurementTypeUnit(measurementType);
			// Both limits are rounded up, so a valid range of 1.1 to 33.3 would give a wheel from
			// 2 to 34.
			int limitLow = (int)Math.ceil(Utils.getValidMeasurementTypeRange(measurementType, patientDB.getMeasurementTypeUnit(measurementType).getUnit()).getMin());
			int limitHigh = (int)Math.ceil(Utils.getValidMeasurementTypeRange(measurementType, patientDB.getMeasurementTypeUnit(measurementType).getUnit()).getMax());
			// Names are added in the same order as measurementGroupList, so one wheel index
			// selects the matching entry in both lists.
			for (NameDataHolder mg : measurementGroupList){
				firstVal.add(getResources().getString(MeasurementType.getTypeByTagName(mg.tagName).getResourceId()));
			}

			doubleWheelUpdater = new DinamicWheelUpdater(this, null, getResources().getString(R.string.bg_wheel_title));
			doubleWheelUpdater.setSuffix(unitHolder.getName());
			doubleWheelUpdater.initWheel(limitLow, limitHigh, 1, unitHolder.getDecimals());
			doubleWheelUpdater.setTextValues(firstVal);
			doubleWheelUpdater.setCurrentTextVal(currentTextVal);
			doubleWheelUpdater.setCurrentVal(currentSubVal);
			doubleWheelUpdater.setListener(new DinamicDoubleWheelTopBorderListener() {
				
				@Override
				public void onDoneBtnClick(int doubleResult, double value) {
					MeasurementItem currentItem = (MeasurementItem)itemSelector.getCurrentItem();
					
					// With no current item there is nothing to update, so the wheel just closes.
					if (currentItem == null){
						wheelManager.hideWheel();
						return;
					}
					
					final String newName=firstVal.get(doubleResult);
					// A type change removes the item's value holder before its type changes,
					// re-adds it under the new type and then refreshes its limits and goals.
					if (!currentItem.name.equals(newName)){
						measurementDataManager.removeValueHolderForItem(currentItem);
						currentItem.type = MeasurementType.getTypeByTagName(measurementGroupList.get(doubleResult).tagName);						
						currentItem.name = getResources().getString(MeasurementType.getTypeByTagName(measurementGroupList.get(doubleResult).tagName).getResourceId());
						measurementDataManager.addToData(currentItem);
						measurementDataManager.flushMinsAndMaxesIfNeeded(currentItem);
						measurementDataManager.updateGoalsOnItem(currentItem);
					}
					
					// The value is stored in the item's own unit, whether or not its type changed.
					currentItem.setValue(value, currentItem.getUnit());
					wheelManager.hideWheel();
					onItemUpdate(currentItem);
				}
				
				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
				}
			});
			
		}else{
			// Reopening only moves the wheel to the touched item's current name and value.
			doubleWheelUpdater.setCurrentTextVal(currentTextVal);
			doubleWheelUpdater.setCurrentVal(currentSubVal);
		}
		
	}

	@Override
	protected int getDayLimitation() {
		return FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.BloodGlucoseInput,MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation();
	}

}
