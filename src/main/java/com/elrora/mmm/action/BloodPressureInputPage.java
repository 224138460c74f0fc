/*
 * Runs the Android input page for blood pressure, where each PressureItem groups the systolic,
 * diastolic and pulse MeasurementItems recorded at one time. onCreate loads the list of blood
 * pressure types, the wheel titles and the unit suffixes. initItemSelector sets up the row
 * selector: a time touch opens a time wheel, a value touch opens a three-column value wheel, and
 * removing a row deletes each stored event. Each edit, addition or removal writes to patientDB,
 * updates measurementDataManager, checks extremes again and redraws the charts.
 * createAndStartDataLoader fills the selector in the background, and the results come back through
 * updateBloodPressureMeasurementData.
 */
package com.elrora.mmm.action;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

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
import com.elrora.mmm.business.PressureItem;
import com.elrora.mmm.dataloaders.BloodPressureInputPageDataLoader;
import com.elrora.mmm.listener.ActivityTouchListener;
import com.elrora.mmm.listener.ItemRemoveSelectorListener;
import com.elrora.mmm.listener.TimeWheelTopBorderListener;
import com.elrora.mmm.listener.TripleWheelTopBorderListener;
import com.elrora.mmm.manager.MeasurementManager;
import com.elrora.mmm.widgets.TimeWheelUpdater;
import com.elrora.mmm.widgets.TripleWheelUpdater;
import com.elrora.mmm.widgets.infoarea.MeasurementInfoArea;
import com.elrora.mmm.widgets.selector.PressureItemSelector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BloodPressureInputPage extends MeasurementInputPage {
	
	/**
	 * Row selector with one row per PressureItem; assigned in initItemSelector and used by nearly
	 * every method below.
	 */
	private PressureItemSelector prItemSelector;
	/**
	 * Blood pressure measurement types; onAddBtnClick creates one MeasurementItem per entry.
	 */
	private List<NameDataHolder> measurementGroupList;
	/**
	 * Built on the first value touch and reused afterwards, so its value lists are only computed
	 * once.
	 */
	private TripleWheelUpdater tripleWheelUpdater;
	/**
	 * Unit suffixes shown beside the wheel values; systolic and diastolic come from the stored
	 * units, while pulse always uses a fixed string resource.
	 */
	private String pulseSuffix;
	private String diastolicSuffix;
	private String systolicSuffix;
	private String systolic;
	private String diastolic;
	private String pulse;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // During logout none of these fields are set, so they stay null.
        if (!isLoggingOut()) {
        	measurementGroupList = PatientDBHelper.selectBloodPressureTypes();
        	systolic = getString(R.string.systolic);
        	diastolic = getString(R.string.diastolic);
        	pulse = getString(R.string.pulse);
        	UnitDataHolder diastolicType = patientDB.getMeasurementTypeUnit(MeasurementType.DiastolicBp);
        	diastolicSuffix = getString(diastolicType.getUnit().getResourceId());
        	UnitDataHolder systolicType = patientDB.getMeasurementTypeUnit(MeasurementType.SystolicBp);
        	systolicSuffix = getString(systolicType.getUnit().getResourceId());
        	patientDB.getMeasurementTypeUnit(MeasurementType.Pulse);
        	pulseSuffix = getString(R.string.beats_Per_Minute);
        }
	}
    
    @Override
    protected void initDBHelpers() {
    	super.initDBHelpers();
    	// Needs prItemSelector to be assigned already by initItemSelector; otherwise this line
    	// throws NullPointerException. The selector's main unit is the systolic unit, and pulse
    	// gets its own unit.
    	prItemSelector.unit = patientDB.getMeasurementTypeUnit(MeasurementType.SystolicBp);
    	prItemSelector.setPulseUnit(patientDB.getMeasurementTypeUnit(MeasurementType.Pulse));
    }
	
	@Override
	protected void initItemSelector() {
		prItemSelector = (PressureItemSelector) findViewById(R.id.itemSelector);
		prItemSelector.setTimeTouchListener(getItemTouchListener());
		prItemSelector.setItemSelectorListener(new ItemRemoveSelectorListener<PressureItem>() {

			@Override
			public boolean onItemRemove(PressureItem itemToRemove) {
				// Every measurement in the removed group loses its stored event and its chart
				// data; its value is set to -1.0 before extremes are checked again for its type.
				List<MeasurementItem> measEvents = itemToRemove.getMeasurements();
				for (MeasurementItem measItem : measEvents) {
					patientDB.deleteMeasureEvent(measItem.getMeasureEventId());
					measurementDataManager.removeValueHolderForItem(measItem);
					measItem.setValue(-1.0, measItem.getUnit());
					measurementDataManager.checkAgainstExtremums(measItem.type, null);
					updateCharts();
				}
				updateParentPage();
				// Returned only after every measurement in the group has been processed.
				return true;
			}
		});
		prItemSelector.initViews();
	}
	
	protected ActivityTouchListener getItemTouchListener() {
		
		return new ActivityTouchListener() {
			
			@Override
			public void onTimeTouch() {
				// The time wheel opens at the date of the row that is current at the moment of the
				// touch.
				PressureItem item = prItemSelector.getCurrentItem();
				initTimeWheelUpdater(item.date);
				wheelManager.showWheel(timeWheelUpdater);
			}
			
			@Override
			public void onElementTouch() {
				initTripleWheelUpdater();
				wheelManager.showWheel(tripleWheelUpdater);
			}
		};
	}
	private void initTimeWheelUpdater(Date timeToShow) {
		// The updater and its listener are created only once; later touches just reset the shown
		// time.
		if (timeWheelUpdater != null) {
			timeWheelUpdater.setTime(timeToShow);
		} else {
			timeWheelUpdater = new TimeWheelUpdater(this, timeToShow, getResources().getString(R.string.time_wheel_title));
			timeWheelUpdater.setListener(new TimeWheelTopBorderListener() {

				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
				}

				@Override
				public void onDoneBtnClick(long time) {
					// The current item is read when Done is pressed, not when the wheel opened, so
					// the new time goes to whichever row is current then.
					PressureItem currItem = prItemSelector.getCurrentItem();
					if (currItem != null) {
						currItem.date = new Date(time);
						List<MeasurementItem> measEvents = currItem.getMeasurements();
						// All measurements in the group share the item's date, so each stored
						// event gets the same new time.
						for (MeasurementItem measItem : measEvents) {
							measItem.date = currItem.date;
							patientDB.updateMeasureEventTime(measItem.getMeasureEventId(), currItem.date);
							measurementDataManager.updateData(measItem);
							measurementDataManager.checkAgainstExtremums(measItem.type, null);
							updateCharts();
						}
						// Refreshes the time shown on the current row view to match the edited
						// date.
						prItemSelector.setMetTime(prItemSelector.getCurrentView(), currItem.date);
						wheelManager.hideWheel();
					} else {
						wheelManager.hideWheel();
					}
				}
			});
		}
	}
    
	@Override
	protected void clearItemSelector() {
		prItemSelector.removeAll();
		prItemSelector.invalidate();
	}

	@Override
	protected void createAndStartDataLoader() {
		// Worked example: with 3 charts the array has 4 slots; slots 0 to 2 take the chart bars
		// and slot 3 takes the page bar.
		int chartsCount = measurementDataManager.getDataSize();
		ProgressBar[] targetProgressBars = new ProgressBar[chartsCount+1];
		// one progress bar per chart, the page's own bar goes last
		for (int i = 0; i < chartsCount; ++i) {
			MeasurementInfoArea mChart = (MeasurementInfoArea) rvs.getChildAt(i);
			// A missing child view leaves its slot null.
			if (mChart != null) {
				targetProgressBars[i] = mChart.progressBar;
			}
		}
		targetProgressBars[chartsCount] = progressBar;
		BloodPressureInputPageDataLoader loader = new BloodPressureInputPageDataLoader(this,addButton, patientDB, targetProgressBars);
		measurementsDataLoader = loader;
		// Both dates go to the loader as epoch milliseconds, together with resources and the data
		// manager that the loader fills.
		loader.execute(loader.new LoaderInputData(app.getCurrentDate().getTime(),
								app.getTodayDate().getTime(), 
								getResources(), measurementDataManager));
	}
	
	/**
	 * Rebuilds the selector from loaded data. The last row added becomes current and is expanded.
	 * An empty list passes null to both calls.
	 */
	public void updateBloodPressureMeasurementData(List<PressureItem> selectionData) {
		prItemSelector.removeAll();
        prItemSelector.invalidate();
        View toCheck = null;
        for (PressureItem item : selectionData) {
        	toCheck = prItemSelector.addRow(item);
        }
        prItemSelector.setCurrentView(toCheck);
        prItemSelector.expandRow(toCheck);
	}

	@Override
	protected int getContentViewId() {
		return R.layout.blood_pressure_input_page;
	}

	@Override
	public Module getModule() {
		return Module.BLOOD_PRESSURE;
	}

	@Override
	protected int getTopBorderTitleId() {
		return R.string.bp_input_page_title;
	}
	
	@Override
	protected int getLeftRegs(NotificationDataHolder nData) {
		return nData.getNumberOfPendingBloodPressureRegistrations();
	}

	@Override
	protected int getLeftRegsTextId() {
		return R.string.bp_reg_left;
	}

	@Override
	public void onItemSelected() {
		
	}

	@Override
	public void onAddBtnClick(View v) {
		// Wheel Done handlers act on whichever row is current; the new row becomes current below,
		// so an open wheel is closed first.
		if (wheelManager.isActive()) {
			wheelManager.hideWheel();
		}
		PressureItem newItem = new PressureItem();
		// The new item takes its day from the page's current date and its clock time from now. For
		// example, if the page shows an earlier day and the clock reads 14:25, the item is stamped
		// 14:25 on that earlier day; seconds and milliseconds also come from now.
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(app.getCurrentDate().getTime());
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(new Date());
		currentTime.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
		currentTime.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
		currentTime.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH));
		newItem.date = currentTime.getTime();
		for (NameDataHolder holder : measurementGroupList) {
			// Each type starts from the value MeasurementManager.selectLastValue returns for it
			// and is inserted into the database at once, so the row already has stored events
			// before any edit.
			double value = MeasurementManager.selectLastValue(patientDB, MeasurementType.getTypeByTagName(holder.tagName));
			MeasurementItem item = MeasurementManager.insertMeasurementData(patientDB, holder, newItem.date, value);
			newItem.add(item);
			addToData(item);
		}
		// The new row becomes current, so the next wheel touch edits it.
		View newView = prItemSelector.addRow(newItem);
		prItemSelector.setCurrentView(newView);
		updateParentPage();
	}

	@Override
	public void onElementTouch() {
		
	}
    
    private void initTripleWheelUpdater() {
    	PressureItem currentItem = prItemSelector.getCurrentItem();
        // With an existing updater only the shown values change; the value lists and listener stay
        // as first built.
        if (tripleWheelUpdater != null) {
        	setCurrentValuesToWheel(currentItem);
        } else {
        	tripleWheelUpdater = new TripleWheelUpdater(this, null, getResources().getString(R.string.bp_wheel_title));
        	// These lists are final because the Done listener keeps them; the wheel indexes it
        	// reports select entries from these same lists.
        	final List<String> leftValues = new ArrayList<String>();
        	final List<String> middleValues = new ArrayList<String>();
        	final List<String> rightValues = new ArrayList<String>();
        	// Fills each list with whole numbers from the valid range of its type.
        	initTripleWheelValues(leftValues, middleValues, rightValues);
        	tripleWheelUpdater.setLeftWheelTitle(systolic);
        	tripleWheelUpdater.setMiddleWheelTitle(diastolic);
        	tripleWheelUpdater.setRightWheelTitle(pulse);
        	tripleWheelUpdater.setLeftSuffix(systolicSuffix);
        	tripleWheelUpdater.setMiddleSuffix(diastolicSuffix);
        	tripleWheelUpdater.setRightSuffix(pulseSuffix);
        	tripleWheelUpdater.setGravity(Gravity.LEFT, Gravity.LEFT, Gravity.LEFT);
        	tripleWheelUpdater.setLeftCycle(true);
        	tripleWheelUpdater.setRightCyclic(true);
        	tripleWheelUpdater.setMiddleCyclic(true);
        	tripleWheelUpdater.setLeftValues(leftValues);
        	tripleWheelUpdater.setRightValues(rightValues);
        	tripleWheelUpdater.setMiddleValues(middleValues);
        	setCurrentValuesToWheel(currentItem);
        	tripleWheelUpdater.setListener(new TripleWheelTopBorderListener() {
				
				@Override
				public void onDoneBtnClick(int index1, int index2, int index3) {
					PressureItem currItem = prItemSelector.getCurrentItem();
					if (currItem != null) {
						// Each index picks a string that initTripleWheelValues formatted, which is
						// parsed back to a number.
						double valueLeft = Double.parseDouble(leftValues.get(index1));
						double valueRight = Double.parseDouble(rightValues.get(index3));
						double valueMiddle = Double.parseDouble(middleValues.get(index2));
 						List<MeasurementItem> measurements = currItem.getMeasurements();
						for (MeasurementItem measItem : measurements) {
							// Picks the column matching this measurement's type: left for
							// systolic, middle for diastolic, right for pulse.
							double newValue = getMeasurementValue(measItem.type, valueLeft, valueRight, valueMiddle);
							// Compared with the value the wheel was set to (cut to int), so only
							// readings the user changed are written, charted and checked again;
							// an unchanged fractional reading keeps its stored value.
							if ((int) measItem.getValue() != newValue) {
								measItem.setValue(newValue, measItem.getUnit());
								MeasurementManager.updateMeasurementItem(patientDB, BloodPressureInputPage.this, measItem);
								measurementDataManager.updateData(measItem);
								measurementDataManager.checkAgainstExtremums(measItem.type, null);
								updateCharts();
							}
						}
						// Redraws the current row from the updated item before the wheel closes.
						prItemSelector.substituteItemInCurrentView(currItem);
						wheelManager.hideWheel();
					} else {
						wheelManager.hideWheel();
					}
					
				}
				
				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
				}
			});
        }
        
    }
    
    /**
     * Maps the three wheel columns to types. Any type other than systolic, diastolic or pulse
     * throws IllegalArgumentException.
     */
    private double getMeasurementValue(MeasurementType type, double valueLeft,
    		double valueRight, double valueMiddle) {
    	switch (type) {
    	case SystolicBp:
    		return valueLeft;
    	case DiastolicBp:
    		return valueMiddle;
    	case Pulse:
    		return valueRight;
    	default:
    		throw new IllegalArgumentException("Undefined measurement type" + type.getTagName());
    	}
	}
    
    /**
     * Each value is cut to int and formatted with Utils.formatInteger, the same way the wheel
     * entries are, so for example 120.6 shows as "120". Item types outside the three throw.
     */
    protected void setCurrentValuesToWheel(PressureItem item) {
		List<MeasurementItem> measurements = item.getMeasurements();
		for (MeasurementItem measItem : measurements) {
			String itemVal = Utils.formatInteger((int) measItem.getValue());
			switch (measItem.type) {
			case SystolicBp:
				tripleWheelUpdater.setCurLeftVal(itemVal);
				break;
			case DiastolicBp:
				tripleWheelUpdater.setCurMiddleVal(itemVal);
				break;
			case Pulse:
				tripleWheelUpdater.setCurRightVal(itemVal);
				break;
			default:
				throw new IllegalArgumentException("Undefined measurement type" +measItem.type.getTagName());
			}
		}
	}
    
    /**
     * Each range is narrowed to whole numbers inside it: ceil of the min and floor of the max. For
     * example, min 39.5 and max 250.2 give entries 40 to 250 inclusive. If the rounded min is
     * above the max, the list stays empty.
     */
    private void initTripleWheelValues(List<String> left, List<String> middle, List<String> right) {
		UnitDataHolder diaUnit = patientDB.getMeasurementTypeUnit(MeasurementType.DiastolicBp);
		UnitDataHolder sysUnit = patientDB.getMeasurementTypeUnit(MeasurementType.SystolicBp);
		UnitDataHolder pulseUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Pulse);
		Utils.MinMaxValuesHolder diaRange = Utils.getValidMeasurementTypeRange(MeasurementType.DiastolicBp, diaUnit.getUnit());
		Utils.MinMaxValuesHolder sysRange = Utils.getValidMeasurementTypeRange(MeasurementType.SystolicBp, sysUnit.getUnit());
		Utils.MinMaxValuesHolder pulseRange = Utils.getValidMeasurementTypeRange(MeasurementType.Pulse, pulseUnit.getUnit());
		int leftMin = (int) Math.ceil(sysRange.getMin());
		int leftMax = (int) Math.floor(sysRange.getMax());
		int middleMin = (int) Math.ceil(diaRange.getMin());
		int middleMax = (int) Math.floor(diaRange.getMax());
		int rightMin = (int) Math.ceil(pulseRange.getMin());
		int rightMax = (int) Math.floor(pulseRange.getMax());
		for (int i = leftMin; i <= leftMax; ++i) {
			left.add(Utils.formatInteger(i));
		}
		for (int i = middleMin; i <= middleMax; ++i) {
			middle.add(Utils.formatInteger(i));
		}
		for (int i = rightMin; i <= rightMax; ++i) {
			right.add(Utils.formatInteger(i));
		}
	}
    
    /**
     * Refreshes the remaining registrations info and the ongoing notification after any change to
     * the number of rows.
     */
    protected void updateParentPage() {
    	updateRegsInfo();
		MMMNotificationManager.updateOngoingNotofication(this);	
    }

	@Override
	protected int getDayLimitation() {
		// The day limit comes from the feature matrix entry for HeartRelatedInput under the user's
		// current role.
		return FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.HeartRelatedInput, 
        		MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation();
	}
}
