/*
 * Shows the patient's medicine regime items for the day chosen in the top border, and records or
 * deletes each intake in the patient database. onCreate may set the application's current date
 * from a notification intent before the base page runs. loadViews binds the widgets and loadData
 * creates the database helper and wheel manager before the first updateData. After a day change, a
 * reload or an OK result from the insulin page, updateData rebuilds the list rows and the info
 * area from the database. The list adapter calls back into onAddItem, onRemoveItem,
 * onMedicineItemClick and onStateChanged, and comparisionDate carries a registration time from
 * updateData to onAddItem.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.MeasurementType;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.listener.MedicineModuleListener;
import com.elrora.mmm.listener.StateListener;
import com.elrora.mmm.listener.TopBorderArrowsListener;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.manager.WheelManager;
import com.elrora.mmm.view.MedicineRegimeItemRepresentation;
import com.elrora.mmm.view.MedicinesArrayAdapter;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.MedicineInfoArea;
import com.elrora.mmm.widgets.dialog.UpgradeDialog;
import com.elrora.mmm.widgets.topborder.ArrowsTopBorder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for the arrow top border, for row toggles and for medicine item events from
 * the adapter.
 */
public class MedicineInputModule extends ApplicationPage implements TopBorderArrowsListener, StateListener, MedicineModuleListener {
	protected PatientDBHelper patientDB;
	private ListView medicines;
	private MedicineInfoArea medInfoArea;
	private MMMApplication app;
	private Button bolusInsulinBtn;
	private ArrowsTopBorder topBorder;
	private WheelManager wheelManager;
	private DinamicWheelUpdater doubleWheelUpdater;
	/**
	 * Holds the registration time of the last row processed in updateData; onAddItem builds the
	 * new registration time from it.
	 */
	private Calendar comparisionDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the application is at hand when the notification date
		// is read, and that date is set before the base page's onCreate runs.
		app = (MMMApplication) getApplicationContext();

		if (isFromNotification()) {
			initCurrentDateFromIntent();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void loadViews() {
		setContentView(R.layout.medicine_module);

		topBorder = (ArrowsTopBorder) findViewById(R.id.topBorder);
		topBorder.addListener(this);
		topBorder.setTitle(getResources().getString(R.string.medicine_title));
		// The day limit of the Medicine feature for the current role is passed to the top border
		// as its maximum number of days.
		topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Medicine, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());

		medicines = (ListView) findViewById(R.id.my_medicines);

		medInfoArea = (MedicineInfoArea) findViewById(R.id.med_info_area);

		bolusInsulinBtn = (Button) findViewById(R.id.bolus_insulin);

	}

	@Override
	protected void loadData() {
		// Created before updateData, which writes each row's registration time into it.
		comparisionDate = Calendar.getInstance();

		initDBHelpers();
		updateData();

	}

	@Override
	protected void reloadData() {
		// The role may have changed since loading, so the limit is read again before the border
		// refreshes.
		topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Medicine, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());

		topBorder.refreshInfo(app);

		updateData();

	}

	@Override
	public void onLeftBtnClick() {
		// Any open dose wheel is closed before the list is rebuilt for the new day.
		wheelManager.hideWheel();

		topBorder.refreshInfo(app);
		updateData();
	}

	@Override
	public void onRightBtnClick() {
		// Same steps as the left arrow: close the wheel, refresh the border, then reload the day.
		wheelManager.hideWheel();

		topBorder.refreshInfo(app);
		updateData();
	}

	private void initDBHelpers() {
		// Must run before updateData, which reads patientDB on every call.
		patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
		wheelManager = new WheelManager();
	}

	private void updateData() {
		Calendar date = Calendar.getInstance();

		// Counts today as well: a patient created today gives daysBetween 0, so 1 day.
		int patientCreatedDaysAgo = Utils.daysBetween(patientDB.getPatientCreationTime(), ((MMMApplication) getApplicationContext()).getTodayDate()) + 1;
		Calendar now = Calendar.getInstance();
		date.setTime(app.getCurrentDate().getTime());
		// If the role allows more days than the patient has existed, the border is capped at the
		// patient's age in days; for example a limit of 30 with a patient created 5 days ago gives
		// a maximum of 6.
		if (FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Medicine, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation() > patientCreatedDaysAgo) {
			topBorder.hideArrowWhenMaxNumDaysReached = true;
			topBorder.setMaximumDays(patientCreatedDaysAgo);
		}

		// Keeps the selected day but uses the current clock time, so a past day is queried at the
		// same time of day as now.
		date.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
		date.set(Calendar.SECOND, now.get(Calendar.SECOND));

		updateInfoArea(patientDB.getNotificationData(date.getTime()));
		List<RegimeMedicineItemDataHolder> regimeList = patientDB.selectRegimeMedicineItems(date.getTime());

		// The bolus button is visible only when the selected date has at least one non-regime
		// insulin item.
		List<NonRegimeMedicineItemDataHolder> itemNonMed = patientDB.selectNonRegimeMedicineItems(date.getTime(), MedicineItemClasses.Insulin);
		List<MedicineRegimeItemRepresentation> representations = MedicinesArrayAdapter.convertMedicineObjects(regimeList);
		if (itemNonMed != null && itemNonMed.size() > 0) {
			bolusInsulinBtn.setVisibility(View.VISIBLE);
		} else {
			bolusInsulinBtn.setVisibility(View.GONE);
		}
		// Each row's registration calendar is built from the previous row's result, since date is
		// reassigned. A row is toggled when it has a non-empty performed event id, and animated
		// when its registration time is already in the past.
		for (MedicineRegimeItemRepresentation mrr : representations) {
			date = mrr.item.getCalendarForRegistration(date);
			comparisionDate.setTimeInMillis(date.getTime().getTime());
			mrr.toggled = !mrr.item.getPerformedRegisteredMeasureEventId().equals("");
			mrr.animated = (new Date().compareTo(comparisionDate.getTime()) > 0);
		}
		// The first call creates the adapter with the insulin unit; later calls keep that adapter
		// and only replace its rows.
		if (medicines.getAdapter() == null) {
			MedicinesArrayAdapter adapter = new MedicinesArrayAdapter(this, R.layout.medicinesselector_item, representations);
			UnitDataHolder insulinUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Insulin);
			medicines.setAdapter(adapter);
			adapter.setInsulinUnit(insulinUnit);
		} else {
			((MedicinesArrayAdapter) medicines.getAdapter()).clear();
			((MedicinesArrayAdapter) medicines.getAdapter()).addAll(representations);
			((MedicinesArrayAdapter) medicines.getAdapter()).notifyDataSetChanged();
		}
		((MedicinesArrayAdapter) medicines.getAdapter()).addToggleListener(this);
		((MedicinesArrayAdapter) medicines.getAdapter()).addMedicineModuleListener(this);

	}

	@Override
	public void onStateChanged() {
		// Uses the current date as stored, not with the current clock time as updateData does,
		// then rebuilds all notifications.
		updateInfoArea(patientDB.getNotificationData(app.getCurrentDate().getTime()));
		MMMNotificationManager.clearAndUpdateAllNotofications(this);
	}

	/**
	 * Shows the pending medicine registrations, the total registrations and the number of lit
	 * stars.
	 */
	private void updateInfoArea(NotificationDataHolder data) {
		int leftRegs = data.getNumberOfPendingMedicineRegistrations();
		int todayRegs = data.getTotalNumberOfRegistrations();
		int lightStarsCount = data.getNumberOfLightedStars();

		medInfoArea.updateRegsInfo(leftRegs, todayRegs, lightStarsCount);
	}

	@Override
	public void onBackPressed() {

		final Intent intent = new Intent();
		// Passes the item-editing flag from the intent that opened this page back to the caller.
		IntentManager.setItemEditing(intent, IntentManager.isItemEditing(getIntent()));
		// When the page runs inside a parent activity, the result is set on the parent.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, intent);
		} else {
			getParent().setResult(Activity.RESULT_OK, intent);
		}

		finish();
	}

	public void onBolusInsulinClick(View view) {
		// A role without the Insulin feature gets the upgrade dialog. Otherwise the insulin page
		// opens with request code 0, which onActivityResult checks.
		if (!FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Insulin, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {
			UpgradeDialog messageBox = new UpgradeDialog(this);
			messageBox.show();
		} else {
			Intent goToInsulinInputPage = new Intent();
			goToInsulinInputPage.setClass(this, InsulinInputPage.class);
			startActivityForResult(goToInsulinInputPage, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result from the insulin page reloads the border and the list.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				topBorder.refreshInfo(app);
				updateData();
			}
		}
	}

	@Override
	public void onMedicineItemClick(RegimeMedicineItemDataHolder medicicneItem, MedicinesArrayAdapter.ViewHolder view) {
		initDoubleWheelUpdater(medicicneItem, view);
		wheelManager.showWheel(doubleWheelUpdater);
	}

	private void initDoubleWheelUpdater(RegimeMedicineItemDataHolder medicicneItem, final MedicinesArrayAdapter.ViewHolder view) {
		// The wheel starts at the item's actual registrations.
		double value = medicicneItem.getActualRegistrations();
		// The wheel is built once and reused. The suffix set here is then replaced in
		// initDoubleWheelValues by the string for the Units unit.
		if (doubleWheelUpdater == null) {
			doubleWheelUpdater = new DinamicWheelUpdater(this, null, getResources().getString(R.string.medicine_wheel_title));
			doubleWheelUpdater.setSuffix(patientDB.getMeasurementTypeUnit(MeasurementType.Insulin).getName());
			initDoubleWheelValues();
		}
		doubleWheelUpdater.setCurrentVal(value);

		// The listener is replaced on every click, so its callbacks act on the row just tapped.
		// Cancel toggles that row off. Done stores the value on the row, toggles it on and redraws
		// the list.
		doubleWheelUpdater.setListener(new DinamicSingleWheelTopBorderListener() {
			@Override
			public void onCancelBtnClick() {
				((MedicinesArrayAdapter) medicines.getAdapter()).setToggleOff(view);
				wheelManager.hideWheel();
			}

			@Override
			public void onDoneBtnClick(double value) {
				((MedicinesArrayAdapter) medicines.getAdapter()).updateMedicineItemValue(value, view);
				((MedicinesArrayAdapter) medicines.getAdapter()).setToggleOn(view);
				medicines.invalidateViews();
				wheelManager.hideWheel();
			}
		});
	}

	protected void initDoubleWheelValues() {
		// The insulin range is rounded inward to whole numbers, so a range of 0.5 to 99.7 becomes
		// 1 to 99. Steps are 1, with as many decimals as the Units unit defines.
		int limitLow = (int) Math.ceil(Utils.getValidMedicineClassRange(MedicineItemClasses.Insulin).getMin());
		int limitHigh = (int) Math.floor(Utils.getValidMedicineClassRange(MedicineItemClasses.Insulin).getMax());
		UnitDataHolder unitHolder = this.patientDB.getUnit(Units.Units);
		int capacity = unitHolder.getDecimals();
		doubleWheelUpdater.initWheel(limitLow, limitHigh, 1, capacity);
		doubleWheelUpdater.setSuffix(getString(unitHolder.getUnit().getResourceId()));
	}

	@Override
	public String onAddItem(RegimeMedicineItemDataHolder item) {
		// The registration time comes from the item's registration calendar, built on
		// comparisionDate.
		java.util.Date date = (item.getCalendarForRegistration(comparisionDate)).getTime();
		// A deleted regime shows a centered long toast, but the intake is still inserted below.
		if (item.deletedRegime) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.medicine_regime_removed_text), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		String measureEventId;
		// Only insulin items store the actual dose; other classes store the time alone. The
		// returned measure event id goes back to the adapter.
		if (MedicineItemClasses.Insulin.equals(item.getMedicineItemClass())) {
			measureEventId = patientDB.insertMyMedicineData(item.getMedicineRegimeStructureId(), date, item.getActualRegistrations());
		} else {
			measureEventId = patientDB.insertMyMedicineData(item.getMedicineRegimeStructureId(), date);
		}
		return measureEventId;
	}

	@Override
	public void onRemoveItem(String mesureEventId) {
		// Deletes the measure event with the given id.
		patientDB.deleteMeasureEvent(mesureEventId);

	}
}
