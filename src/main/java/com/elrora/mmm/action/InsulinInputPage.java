/*
 * Activity that lists the bolus insulin entries for the current date and charts daily insulin
 * totals over a range of days. loadViews wires the top border, the MeasurementItemSelector and the
 * info area, which must exist before loadData sets the unit and starts an
 * InsulinInputPageDataLoader. Adding, editing, removing or retiming an entry writes to the patient
 * database first and then calls updateData(false), which refreshes totals and the chart without
 * rebuilding the list; the top border arrows reload everything. A time wheel and a combined
 * type-and-dose wheel are shown through the shared WheelManager to edit the current item.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.MeasurementType;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.dataloaders.InsulinInputPageDataLoader;
import com.elrora.mmm.listener.ActivityTouchListener;
import com.elrora.mmm.listener.DinamicDoubleWheelTopBorderListener;
import com.elrora.mmm.listener.TimeWheelTopBorderListener;
import com.elrora.mmm.listener.TopBorderArrowsListener;
import com.elrora.mmm.manager.MeasurementManager;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.TimeWheelUpdater;
import com.elrora.mmm.widgets.infoarea.InsulinInfoArea;
import com.elrora.mmm.widgets.selector.MeasurementItemSelector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InsulinInputPage extends InputPage<MeasurementItem>
    implements ActivityTouchListener, TopBorderArrowsListener, DataChartProvider,
    InfoCloudDataProvider {
  protected MMMApplication app;
  private InsulinInputPageDataLoader dataLoader = null;
  private List<ValueDataHolder> dailySums;
  private UnitDataHolder insulinUnit;
  private Pair<Double, Double> minAndMax;
  private TimeWheelUpdater timeWheelUpdater;
  private DinamicWheelUpdater tripleWheelUpdater;
  /**
   * Chart length used by getNumDays when the role has no day limitation.
   */
  private static final int DefaultNumDaysToLoad = 30;
  private ProgressBar progressBar = null;

  private InsulinInfoArea insulinInfoArea;

  @Override
  protected int getContentViewId() {
    return R.layout.insulin_input_page;
  }

  @Override
  protected void loadViews() {
    super.loadViews();
    this.topBorder.addListener(this);
    this.topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().
            getFeatureInformation(SystemFeature.Insulin, MMMApplication.
                    getConfiguration().getCurrentRole(getApplicationContext()))
            .getDayLimitation());

    this.itemSelector = (MeasurementItemSelector) findViewById(R.id.itemSelector);
    ((MeasurementItemSelector) this.itemSelector).setTimeTouchListener(this);
    this.itemSelector.setItemSelectorListener(this);
    this.itemSelector.initViews();

    progressBar = (ProgressBar) findViewById(R.id.ip_progress_bar);

    this.insulinInfoArea = (InsulinInfoArea) findViewById(R.id.insulin_infoarea);
    this.insulinInfoArea.setProvider(this);
    this.insulinInfoArea.setCloudDataProvider(this);
  }

  @Override
  protected void loadData() {
    super.loadData();
    app = (MMMApplication) getApplicationContext();
    updateData(true);
  }

  /**
   * Any running loader is cancelled first so that only one loader at a time updates the page.
   */
  private void updateData(boolean loadMeasurementData) {
    cancelDataLoader();
    // Counts the creation day itself, so if daysBetween gives 3 the patient has 4 days of data.
    int patientCreatedDaysAgo = Utils.daysBetween(this.patientDB.getPatientCreationTime(),
        ((MMMApplication) this.getApplicationContext()).getTodayDate()) + 1;
    if (FeatureRoleMatrix.getInstance().
            getFeatureInformation(SystemFeature.Insulin, MMMApplication.getConfiguration().
                    getCurrentRole(getApplicationContext())).getDayLimitation() > patientCreatedDaysAgo) {
      // The role limit is capped at the patient's age in days; with a limit of 30 and an age of 4
      // days the arrows stop at 4 and the arrow is hidden there.
      this.topBorder.hideArrowWhenMaxNumDaysReached = true;
      this.topBorder.setMaximumDays(patientCreatedDaysAgo);
    }
    dataLoader = new InsulinInputPageDataLoader(this, this.addButton, patientDB, this.progressBar,
        this.insulinInfoArea.progressBar);
    // The flag travels with the input so the output tells updateData whether to rebuild the item
    // list.
    dataLoader.execute(dataLoader.new LoaderInputData(app.getCurrentDate().getTime(),
        app.getTodayDate().getTime(), getNumDays(), loadMeasurementData));
  }

  public void updateData(InsulinInputPageDataLoader.LoaderOutputData data) {
    // History and totals are always refreshed; the row list is only rebuilt when the request asked
    // for measurement data.
    loadHistoryData(data.dailySums, data.minAndMax, data.currentDay);
    if (data.loadMeasurementData) {
      loadMeasurementData(data.items);
    }
    this.insulinInfoArea.setInsulinValue(data.totalUnits);
    this.insulinInfoArea.getDataChart().forceWidget();
    this.insulinInfoArea.getDataChart().invalidate();
    this.insulinInfoArea.invalidate();
  }

  @Override
  protected void initDBHelpers() {
    super.initDBHelpers();
    // The unit must be loaded before any rounding or labels, since unitDecimals and unitString
    // read it.
    this.insulinUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Insulin);
    this.insulinInfoArea.updateUnitText();
    this.insulinInfoArea.setInsulinValue(0.0d);
    this.itemSelector.unit = this.insulinUnit;
  }

  private boolean cancelDataLoader() {
    boolean cancelled = false;
    if (dataLoader != null) {
      // The loader's progress indicators are hidden even when cancel returns false.
      cancelled = dataLoader.cancel(true);
      dataLoader.hideProgressIndicator();
      dataLoader = null;
    }
    return cancelled;
  }

  private void loadMeasurementData(List<MeasurementItem> list) {
    itemSelector.removeAll();
    itemSelector.invalidate(0, 0, itemSelector.getWidth(), itemSelector.getHeight());
    View last = null;
    for (MeasurementItem glucoseItem : list) {
      // Rows are added in list order, so the last item ends up current and expanded; with an empty
      // list null is passed on as the current view.
      last = itemSelector.addRow(glucoseItem);
    }
    itemSelector.setCurrentView(last);
    itemSelector.expandRow(last);
  }

  private void loadHistoryData(List<ValueDataHolder> dailySums, Pair<Double, Double> minAndMax,
      int currentDay) {
    this.dailySums = dailySums;
    this.minAndMax = minAndMax;
    this.insulinInfoArea.getDataChart().setDaysNumber(getNumDays());
    // The chart's day numbers start at 1, as dataByDayNumber shows by reading index dayNumber - 1.
    this.insulinInfoArea.getDataChart().setCurrentDay(currentDay + 1);
    this.insulinInfoArea.getDataChart().forceWidget();
    this.insulinInfoArea.getDataChart().invalidate();
  }

  @Override
  protected void initTopBorderTitle() {
    this.topBorder.setTitle(getResources().getString(R.string.bolus_insulin_title));
  }

  /**
   * Does not call the base version, so no group page is started; the entry is created directly in
   * the database at the current date.
   */
  @Override
  public void onAddBtnClick(View view) {
    if (wheelManager.isActive()) {
      wheelManager.hideWheel();
    }
    MeasurementItem measurementItem =
      MeasurementManager.insertInsulin(this.patientDB, this.app.getCurrentDate().getTime());
    addToSelector(measurementItem);
    // false keeps the rows just built, so the new row stays expanded while totals and chart are
    // recalculated.
    updateData(false);
  }

  @Override
  protected void reloadData() {
    // The role limit is restored before updateData, which may cap it again at the patient's age.
    this.topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().
            getFeatureInformation(SystemFeature.Insulin, MMMApplication.
            getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());
    this.topBorder.refreshInfo(this.app);
    updateData(true);
  }

  @Override
  public void onItemUpdate(MeasurementItem item) {
    // The database is written before the row is replaced and totals are reloaded, so the refreshed
    // sums include the new value.
    patientDB.updateNonRegimeMyMedicineData(item.getMeasureEventId(), item.getValue());
    itemSelector.substituteItemInCurrentView(item);
    updateData(false);
  }

  @Override
  public void onRecalculationEnergy(double energy) {
  }

  @Override
  public Class<?> getGroupPageClass() {
    return null;
  }

  @Override
  public void onItemSelected() {
  }

  @Override
  public Module getModule() {
    return Module.INSULIN;
  }

  @Override
  public boolean onItemRemove(MeasurementItem item) {
    // Returning true reports the removal as handled after the event is deleted and the totals are
    // reloaded.
    patientDB.deleteMeasureEvent(item.getMeasureEventId());
    updateData(false);
    return true;
  }

  @Override
  public Pair<Double, Double> goalsBounds() {
    return null;
  }

  @Override
  public double dataByDayNumber(int dayNumber) {
    double d = -1;
    // Day 1 reads dailySums.get(0); a missing day and a zero sum both give -1.
    if (dailySums != null && dayNumber - 1 < dailySums.size()) {
      float energy = (float) dailySums.get(dayNumber - 1).value;
      // The sum goes through float before rounding to the insulin unit's number of decimals.
      d = (energy == 0 ? -1 : Utils.roundMeasurementValue(energy, this.unitDecimals()));
    }
    return d;
  }

  @Override
  public String dateByDayNumber(int dayNumber) {
    return null;
  }

  @Override
  public String unitString() {
    return this.insulinUnit.getName();
  }

  @Override
  public int unitDecimals() {
    return this.insulinUnit.getDecimals();
  }

  @Override
  public Pair<Double, Double> getMinAndMaxValues() {
    return minAndMax;
  }

  @Override
  public List<Double> filteredData() {
    return null;
  }

  @Override
  public String getChartTitle() {
    // The number of days comes from getNumDays, so the title matches the chart length, for example
    // 30.
    return TextUtils.expandTemplate(getResources().getText(R.string.ins_30_days),
        Utils.formatInteger(getNumDays())).toString();
  }

  @Override
  public CharSequence[] getDataForCloud(String... inputs) {
    // Expects at least two inputs: inputs[0] is the value and inputs[1] the unit.
    CharSequence[] ret = {
        TextUtils.expandTemplate(getResources().getText(R.string.bc_info_cloud_vale), inputs[0]),
        TextUtils.expandTemplate(getResources().getText(R.string.bc_info_cloud_unit), inputs[1]) };
    return ret;
  }

  @Override
  public void onLeftBtnClick() {
    reloadData();
  }

  @Override
  public void onRightBtnClick() {
    reloadData();
  }

  @Override
  public void onBackPressed() {
    Intent intent = new Intent();

    if (getParent() == null) {
      setResult(Activity.RESULT_OK, intent);
    } else {
      getParent().setResult(Activity.RESULT_OK, intent);
    }
    finish();
  }

  // ------------------------------------------------------------------------
  // Time management

  @Override
  public void onTimeTouch() {
    MeasurementItem currentItem = itemSelector.getCurrentItem();
    // The wheel opens at the current item's stored time.
    initTimeWheelUpdater(currentItem.date);
    wheelManager.showWheel(timeWheelUpdater);
  }

  private void initTimeWheelUpdater(Date timeToShow) {
    // A fresh time wheel is built on every touch, so its listener always works on whatever item is
    // current when Done is pressed.
    timeWheelUpdater = new TimeWheelUpdater(this, timeToShow, getResources().
        getString(R.string.time_wheel_title));
    timeWheelUpdater.setListener(new TimeWheelTopBorderListener() {
        @Override
        public void onCancelBtnClick() {
          wheelManager.hideWheel();
        }

        @Override
        public void onDoneBtnClick(long time) {
          MeasurementItem currentItem = itemSelector.getCurrentItem();
          if (currentItem != null) {
            currentItem.date = new Date(time);
            // The new time goes to the item, then the database, then the visible row.
            patientDB.updateMeasureEventTime(currentItem.getMeasureEventId(), currentItem.date);
            ((MeasurementItemSelector) itemSelector).setMetTime(itemSelector.getCurrentView(),
                currentItem.date);
          }
          wheelManager.hideWheel();
        }
     });
  }

  // ------------------------------------------------------------------------
  // MedicineItem list management

  @Override
  public void onElementTouch() {
    initTripleWheelUpdater();
    wheelManager.showWheel(tripleWheelUpdater);
  }

  private void initTripleWheelUpdater() {
    final MeasurementItem currentItem = itemSelector.getCurrentItem();
    // The wheel and its list of insulin types are built only once; later touches only load the
    // current item's name and dose into it.
    if (tripleWheelUpdater != null) {
      setCurrentValuesToWheel(currentItem);
    } else {
      tripleWheelUpdater = new DinamicWheelUpdater(this, null, getResources().
          getString(R.string.bolus_insulin_wheel_title));
      tripleWheelUpdater.setSuffix(this.unitString());

      List<String> leftValues = new ArrayList<String>();
      final List<NonRegimeMedicineItemDataHolder> insulinTypes = initTripleWheelValues(leftValues);
      tripleWheelUpdater.setTextValues(leftValues);
      setCurrentValuesToWheel(currentItem);
      tripleWheelUpdater.setListener(new DinamicDoubleWheelTopBorderListener() {
        @Override
        public void onCancelBtnClick() {
          wheelManager.hideWheel();
        }

        @Override
        public void onDoneBtnClick(int leftIndex, double measureVal) {
          MeasurementItem currentItem = itemSelector.getCurrentItem();
          if (currentItem == null) {
            wheelManager.hideWheel();
          } else {
            // -1 means no type was picked, so the name and stored type stay unchanged.
            if (leftIndex != -1) {
              currentItem.name = leftValues.get(leftIndex);
              // Indexes in leftValues and insulinTypes line up because initTripleWheelValues fills
              // the names in list order.
              patientDB.updateNonRegimeMyMedicineData(currentItem.getMeasureEventId(),
                  insulinTypes.get(leftIndex).id);
            }
            // The dose is replaced while the item keeps its current unit; onItemUpdate then stores
            // the value and refreshes totals.
            currentItem.setValue(measureVal, currentItem.getUnit());
            wheelManager.hideWheel();
            onItemUpdate(currentItem);
            wheelManager.hideWheel();
          }
        }
      });
    }
  }

  protected void setCurrentValuesToWheel(MeasurementItem currentItem) {
    tripleWheelUpdater.setCurrentTextVal(currentItem.name);
    tripleWheelUpdater.setCurrentVal(currentItem.getValue());
  }

  private List<NonRegimeMedicineItemDataHolder> initTripleWheelValues(List<String> leftVal) {
    List<NonRegimeMedicineItemDataHolder> nonRegimeMedicineItems =
      patientDB.selectNonRegimeMedicineItems(app.getCurrentDate().getTime(),
          MedicineItemClasses.Insulin);

    // Names are added in the same order as the returned items, which keeps wheel positions matched
    // to type ids.
    for (NonRegimeMedicineItemDataHolder nonMedicineRegimeItem : nonRegimeMedicineItems) {
      leftVal.add(nonMedicineRegimeItem.name);
    }

    // Rounds the valid range inward to whole numbers, so a range of 0.5 to 99.5 gives a wheel from
    // 1 to 99.
    int limitLow = (int) Math.ceil(Utils.getValidMedicineClassRange(MedicineItemClasses.Insulin)
        .getMin());
    int limitHigh = (int) Math.floor(Utils.getValidMedicineClassRange(MedicineItemClasses.Insulin)
        .getMax());
    // The step is 1 and the fractional part follows the insulin unit's decimals.
    tripleWheelUpdater.initWheel(limitLow, limitHigh, 1, this.unitDecimals());
    return nonRegimeMedicineItems;
  }

  @Override
  public boolean dataAvailable() {
    // An empty list counts as no data, the same as a list not yet loaded.
    return dailySums != null && dailySums.size() > 0;
  }

  private int getNumDays() {
    /*
     * an unlimited day limitation falls back to the default number of days
     */
    int dayLimitation = FeatureRoleMatrix.
            getInstance().getFeatureInformation(SystemFeature.Insulin,
            MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).
            getDayLimitation();
    if (dayLimitation == Integer.MAX_VALUE)
      return InsulinInputPage.DefaultNumDaysToLoad;
    // A limited role charts exactly its limit, for example 7 days.
    return dayLimitation;
  }
}
