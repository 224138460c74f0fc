/*
 * Keeps chart data for a module's measurement types over a window of daysToLoad days. Measurement
 * data loaded through MeasurementManager is regrouped per type into day buckets keyed by each
 * day's start time. Each type's min/max range and a filtered series of daily values are then
 * derived from the latest reading of each day. processData drives this after init or
 * loadHistoryData, calling createDayMap, initMinAndMaxForType and checkAgainstExtremums per type,
 * and polls an optional AsyncTask to stop early when it is cancelled. ChartProvider instances read
 * the shared maps and startDate, selecting a type by the page index processData gave it.
 */
package com.elrora.mmm.manager;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementData;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MeasurementDataManager {

    private Map<MeasurementType, MeasurementData> measData;
    /**
     * Per type, maps a day's start time in milliseconds to that day's holders, kept in ascending
     * time order so the last one is the latest reading; a type mapped to null had no values
     * loaded.
     */
    private final Map<MeasurementType, Map<Long, List<ValueDataHolder>>> data = new HashMap<MeasurementType, Map<Long, List<ValueDataHolder>>>();
    /**
     * Per type, the filtered series of each day's latest value in date order, filled by
     * checkAgainstExtremums.
     */
    private final Map<MeasurementType, List<Double>> filteredData = new HashMap<MeasurementType, List<Double>>();
    /**
     * dataIndexes and indexesToData hold the same type-to-page-index mapping in both directions;
     * ChartProvider uses the reverse one.
     */
    private final Map<MeasurementType, Integer> dataIndexes = new HashMap<MeasurementType, Integer>();
    private final SparseArray<MeasurementType> indexesToData = new SparseArray<MeasurementType>();
    private final Resources resources;
    private final Module module;
    private final int daysToLoad;
    /**
     * Start of the first day of the loaded window; ChartProvider shifts it temporarily to address
     * later days, so every shift must be undone after use.
     */
    protected Calendar startDate;
    /**
     * Offset in days of the current date from startDate, as computed by Utils.daysBetween.
     */
    protected int currentDay;
    private final ValueHolderDateComparator valueHolderDateComparator = new ValueHolderDateComparator();

    public MeasurementDataManager(final PatientDBHelper patientDB, final Resources resources, final Module module, final int daysToLoad) {
        this.resources = resources;
        this.module = module;
        this.daysToLoad = daysToLoad;

        this.init(patientDB);
    }

    /**
     * Sets the window to end today and fills measData with empty history for the module, then
     * builds indexes and day maps without a loader, so nothing here can be cancelled.
     */
    private void init(final PatientDBHelper patientDB) {
	startDate = Calendar.getInstance();
	startDate.setTime(DataUtils.getStartDayTime(new Date()));
	startDate.add(Calendar.DAY_OF_YEAR, -(daysToLoad - 1));// window of daysToLoad days ending today
	currentDay = Utils.daysBetween(startDate.getTime(), DataUtils.getStartDayTime(new Date()));

	measData = MeasurementManager.getEmptyHistoryDataByPeriod(patientDB, module);
	processData(currentDay, null);
    }

    /**
     * Moves the window to cover currentDate and reloads it; the loader is checked before each
     * stage and the method stops at the first cancelled check. A diff smaller than daysToLoad
     * means currentDate is still inside the window ending at todayDate.
     */
    public void loadHistoryData(final PatientDBHelper patientDB, final Date currentDate, final Date todayDate, final AsyncTask<?, ?, ?> dataLoader) {
	final int diff = Utils.daysBetween(currentDate, todayDate);

	if (!dataLoader.isCancelled()) {
	    startDate = Calendar.getInstance();
	    final Calendar endDate = Calendar.getInstance();

	    if (Math.abs(diff) >= daysToLoad) {
		// it means we load data from another page of history (i.e.
		// from old page to new page or vice versa)
		endDate.setTime(DataUtils.getEndDayTime(todayDate));
		// With daysToLoad 7 and diff 10, this puts endDate four days before the end of todayDate.
		// In the other branch endDate stays at the current moment.
		endDate.add(Calendar.DAY_OF_YEAR, (daysToLoad - 1 - diff));
		// This window starts on currentDate's own day.
		startDate.setTime(DataUtils.getStartDayTime(currentDate));
	    } else {
		// the requested date lies within the window ending today
		startDate.setTime(DataUtils.getStartDayTime(todayDate));
		startDate.add(Calendar.DAY_OF_YEAR, -(daysToLoad - 1));
	    }

	    if (!dataLoader.isCancelled()) {
		// endDate is only set in the far-page branch; otherwise it holds the moment its Calendar
		// was created.
		measData = MeasurementManager.getHistoryDataByPeriod(patientDB, module, startDate.getTime(), endDate.getTime());

		if (!dataLoader.isCancelled()) {
		    currentDay = Utils.daysBetween(startDate.getTime(), DataUtils.getStartDayTime(currentDate));

		    if (!dataLoader.isCancelled()) {
			processData(currentDay, dataLoader);
		    }
		}
	    }
	}
    }

    /**
     * Walks every type in measData: assigns a page index to types not yet indexed, rebuilds the
     * type's day map from scratch, then sets minAndMax via initMinAndMaxForType. When the type has
     * a day map, checkAgainstExtremums sets it again and also stores the filtered series.
     */
    private void processData(final int currentDay, final AsyncTask<?, ?, ?> dataLoader) {
	int idx = 0;
	final Set<Entry<MeasurementType, MeasurementData>> entries = measData.entrySet();

	if (dataLoader != null && dataLoader.isCancelled()) {
	    return;
	}

	for (final Entry<MeasurementType, MeasurementData> entry : entries) {
	    final MeasurementType measurementType = entry.getKey();

	    if (dataLoader != null && dataLoader.isCancelled()) {
		return;
	    }

	    // Index counting starts at zero on each call and indexes already present are kept, so
	    // pages stay bound to the same types across reloads until clearAll.
	    if (dataIndexes.get(measurementType) == null) {
		dataIndexes.put(measurementType, idx);
		indexesToData.put(idx, measurementType);
		++idx;
	    }

	    final MeasurementData measurementData = entry.getValue();
	    // Old buckets and filtered values are dropped so the new values replace, rather than merge
	    // with, earlier ones.
	    data.remove(measurementType);
	    filteredData.remove(measurementType);

	    if (measurementData.values == null) {
		// A null entry makes dataAvailable report false and makes checkAgainstExtremums return
		// without touching minAndMax.
		data.put(measurementType, null);
	    } else {
		createDayMap(measurementData.values, measurementType, dataLoader);
	    }

	    measurementData.minAndMax = initMinAndMaxForType(measurementType, dataLoader);

	    checkAgainstExtremums(measurementType, dataLoader);
	}
    }

    /**
     * Starts from the pair (-1, 0), where -1 marks an unset minimum, and feeds it the latest value
     * of every day, then each existing limit. Example: latest values 5, 3 and 8 with a lower limit
     * of 2 give (2, 8). With no values and no limits the pair stays (-1, 0). A cancelled loader
     * returns the pair as built so far.
     */
    protected Pair<Double, Double> initMinAndMaxForType(final MeasurementType measurementType, final AsyncTask<?, ?, ?> dataLoader) {
	final Pair<Double, Double> minAndMaxForType = new Pair<Double, Double>((double) -1, 0d);

	if (data.get(measurementType) != null) {
	    final Set<Entry<Long, List<ValueDataHolder>>> dataForDays = data.get(measurementType).entrySet();

	    if (dataLoader != null && dataLoader.isCancelled()) {
		return minAndMaxForType;
	    }

	    for (final Entry<Long, List<ValueDataHolder>> entryForDay : dataForDays) {
		final List<ValueDataHolder> valuesDuringTheDay = entryForDay.getValue();
		// Day lists built by createDayMap hold at least one holder, and sorting puts the latest
		// reading last.
		compareMinAndMaxValues(minAndMaxForType, valuesDuringTheDay.get(valuesDuringTheDay.size() - 1).value);

		if (dataLoader != null && dataLoader.isCancelled()) {
		    return minAndMaxForType;
		}
	    }

	}// widen min and max so that the limits fit in as well

	final MeasurementLimitDataHolder limits = measData.get(measurementType).limits;

	if (limits != null && (dataLoader == null || !dataLoader.isCancelled())) {
	    if (limits.lowerLimitExists()) {
		compareMinAndMaxValues(minAndMaxForType, limits.lowerLimit);
	    }

	    if (limits.upperLimitExists()) {
		compareMinAndMaxValues(minAndMaxForType, limits.upperLimit);
	    }
	}
	return minAndMaxForType;
    }

    /**
     * Appends each holder to the bucket of its day, creating the type's map and the day's list as
     * needed. A bucket is sorted after every addition except the first holder of the type, which
     * is alone in its list. Cancellation stops the loop and leaves the buckets filled so far.
     */
    protected void createDayMap(final List<ValueDataHolder> valueHolderList, final MeasurementType measurementType, final AsyncTask<?, ?, ?> dataLoader) {

	for (final ValueDataHolder mi : valueHolderList) {
	    if (dataLoader != null && dataLoader.isCancelled()) {
		break;
	    }

	    final long day = DataUtils.getStartDayTime(mi.getDate()).getTime();
	    Map<Long, List<ValueDataHolder>> dayMap = data.get(measurementType);

	    if (dayMap == null) {
		dayMap = new HashMap<Long, List<ValueDataHolder>>();
		final List<ValueDataHolder> itemsList = new ArrayList<ValueDataHolder>();
		itemsList.add(mi);
		dayMap.put(day, itemsList);
		data.put(measurementType, dayMap);
	    } else {
		List<ValueDataHolder> itemsSet = dayMap.get(day);

		if (itemsSet == null) {
		    itemsSet = new ArrayList<ValueDataHolder>();
		    dayMap.put(day, itemsSet);
		}

		itemsSet.add(mi);

		if (dataLoader != null && dataLoader.isCancelled()) {
		    break;
		}

		Collections.sort(itemsSet, valueHolderDateComparator);
	    }
	}
    }

    /**
     * Adds one item to its day bucket and restores time order; minAndMax and the filtered series
     * are not recomputed here, checkAgainstExtremums does that.
     */
    public void addToData(final MeasurementItem mi) {
	final long date = DataUtils.getStartDayTime(mi.date).getTime();
	Map<Long, List<ValueDataHolder>> dayMap = data.get(mi.type);

	if (dayMap == null) {
	    dayMap = new HashMap<Long, List<ValueDataHolder>>();
	    data.put(mi.type, dayMap);
	}

	List<ValueDataHolder> dataForDay = dayMap.get(date);

	if (dataForDay == null) {
	    dataForDay = new ArrayList<ValueDataHolder>();
	    dayMap.put(date, dataForDay);
	}

	dataForDay.add(createValueHolder(mi));
	Collections.sort(dataForDay, valueHolderDateComparator);
    }

    /**
     * Wraps the item's date in a Calendar so the holder sorts by the same time as the item.
     */
    protected ValueDataHolder createValueHolder(final MeasurementItem mi) {
	final Calendar cal = Calendar.getInstance();
	cal.setTime(mi.date);
	return new ValueDataHolder(mi.getMeasureEventId(), mi.type.getTagName(), cal, mi.getValue(), mi.getUnit());
    }

    /**
     * Widens the pair in place to include value. Example: (-1, 0) with value 4 becomes (4, 4);
     * then value -3 gives (-3, 4). The right side starts at 0, so negative values never lower the
     * maximum below 0.
     */
    private void compareMinAndMaxValues(final Pair<Double, Double> minAndMaxForType, final double value) {
	final double min = minAndMaxForType.left;
	final double max = minAndMaxForType.right;

	final double ret_min = value < min || DataUtils.doubleEquals(min, -1) ? value : min;
	final double ret_max = value > max ? value : max;

	minAndMaxForType.left = ret_min;
	minAndMaxForType.right = ret_max;
    }

    /**
     * Searches dataIndexes linearly for the type holding this page index and throws for an index
     * no type received.
     */
    public MeasurementType getTypeByIndex(final int index) {
	final Set<Entry<MeasurementType, Integer>> set = dataIndexes.entrySet();
	for (final Entry<MeasurementType, Integer> entry : set) {
	    if (entry.getValue() == index) {
		return entry.getKey();
	    }
	}
	throw new RuntimeException("Wrong index " + index);
    }

    /**
     * Finds the holder with the item's measure event id in the bucket of the item's day, updates
     * its date and value, and re-sorts that bucket. The type and that day must already be present,
     * otherwise the lookup fails with a NullPointerException; no matching id throws
     * IllegalArgumentException.
     */
    public void updateData(final MeasurementItem mi) {
	final long date = DataUtils.getStartDayTime(mi.date).getTime();
	final Map<Long, List<ValueDataHolder>> typeData = data.get(mi.type);

	final List<ValueDataHolder> items = typeData.get(date);

	ValueDataHolder toUpdate = null;
	for (final ValueDataHolder item : items) {
	    if (item.getMeasureEventId().equals(mi.getMeasureEventId())) {
		item.setDate(mi.date);
		item.setValue(mi.getValue(), mi.getUnit());
		toUpdate = item;
		break;
	    }
	}

	if (toUpdate == null)
	    throw new IllegalArgumentException("Item with id : " + mi.getMeasureEventId() + " is not presented");

	Collections.sort(items, valueHolderDateComparator);
    }

    /**
     * Gives the item its type's limits, or, when the type has none, a new holder in the Normal
     * state with the item's unit; the type must have an entry in measData.
     */
    public void updateGoalsOnItem(final MeasurementItem mi) {
	MeasurementLimitDataHolder limits = measData.get(mi.type).limits;
	if (limits == null) {
	    limits = new MeasurementLimitDataHolder(LimitState.Normal, mi.type, mi.getUnit());
	}

	mi.limits = limits;
    }

    /**
     * Returns the holder in the item's day bucket whose time equals the item's to the millisecond,
     * creating the type map, the bucket and the holder when missing. A new holder is appended at
     * the end of the bucket so the caller can finish setting it up.
     */
    public ValueDataHolder getValueHolderForItem(final MeasurementItem mi) {
	ValueDataHolder ret = null;
	final long date = DataUtils.getStartDayTime(mi.date).getTime();
	Map<Long, List<ValueDataHolder>> dayMap = data.get(mi.type);

	if (dayMap == null) {
	    dayMap = new HashMap<Long, List<ValueDataHolder>>();
	    data.put(mi.type, dayMap);
	}

	List<ValueDataHolder> dayItems = dayMap.get(date);

	if (dayItems == null) {
	    dayItems = new ArrayList<ValueDataHolder>();
	    dayMap.put(date, dayItems);
	}

	for (final ValueDataHolder item : dayItems) {
	    if (item.getDate().getTime() == mi.date.getTime()) {
		ret = item;
		break;
	    }
	}

	if (ret == null) {
	    // no such item here - should create and return for further
	    // initialization
	    ret = createValueHolder(mi);
	    dayItems.add(ret);
	}

	return ret;
    }

    /**
     * Removes the holder whose time equals the item's exactly, tracking its position in i; a
     * bucket left empty is removed so dataAvailable and flushMinsAndMaxesIfNeeded see the day as
     * gone. Throws IllegalArgumentException when no holder matches.
     */
    public void removeValueHolderForItem(final MeasurementItem mi) {
	final Date date = DataUtils.getStartDayTime(mi.date);
	final Map<Long, List<ValueDataHolder>> dayMap = data.get(mi.type);
	final List<ValueDataHolder> dayItems = dayMap.get(date.getTime());

	int i = -1;
	boolean found = false;
	for (final ValueDataHolder item : dayItems) {
	    ++i;
	    if (item.getDate().getTime() == mi.date.getTime()) {
		found = true;
		break;
	    }
	}

	if (!found) {
	    throw new IllegalArgumentException("Item is not found. Time of the item : " + mi.date.getTime());
	}
	dayItems.remove(i);
	if (dayItems.isEmpty()) {
	    dayMap.remove(date.getTime());
	}
    }

    /**
     * Resets minAndMax to the unset pair (-1, 0) once the type has no days left, as after removing
     * its last item; the type's day map must exist.
     */
    public void flushMinsAndMaxesIfNeeded(final MeasurementItem mi) {
	final Map<Long, List<ValueDataHolder>> dayMap = data.get(mi.type);
	if (dayMap.isEmpty()) {
	    measData.get(mi.type).minAndMax = new Pair<Double, Double>(-1d, 0d);
	}
    }

    /**
     * Recomputes minAndMax and the filtered series from the latest holder of each day. Returns at
     * once for a type mapped to null and stores the unset pair for an empty map. A cancelled
     * loader makes it return at the step where it notices, skipping the stores that follow.
     */
    public void checkAgainstExtremums(final MeasurementType type, final AsyncTask<?, ?, ?> dataLoader) {
	final Map<Long, List<ValueDataHolder>> dayMap = data.get(type);

	if (dayMap == null) {
	    return;
	}

	double min = -1d;
	double max = 0d;

	if (dayMap.isEmpty()) {
	    measData.get(type).minAndMax = new Pair<Double, Double>(min, max);
	} else {
	    // min and max are taken from the last value of each day and then
	    // widened by the limits
	    if (dataLoader == null || !dataLoader.isCancelled()) {
		final Set<Entry<Long, List<ValueDataHolder>>> entries = dayMap.entrySet();

		List<ValueDataHolder> raws = new ArrayList<ValueDataHolder>(entries.size());

		// HashMap iteration gives days in no fixed order, so holders are collected first and
		// sorted by time before filtering.
		for (final Entry<Long, List<ValueDataHolder>> entry : entries) {
		    final List<ValueDataHolder> values = entry.getValue();
		    final int lastIndexInDay = values.size() - 1;

		    final Double val = values.get(lastIndexInDay).value;
		    min = (DataUtils.doubleEquals(min, -1) || val < min) ? val : min;
		    max = val > max ? val : max;

		    final ValueDataHolder holder = values.get(lastIndexInDay);
		    raws.add(holder);

		    if (dataLoader != null && dataLoader.isCancelled()) {
			return;
		    }
		}

		final Comparator<ValueDataHolder> valueRawHolderComparator = new Comparator<ValueDataHolder>() {
		    @Override
		    public int compare(final ValueDataHolder vh1, final ValueDataHolder vh2) {
			return vh1.getCalendar().compareTo(vh2.getCalendar());
		    }
		};

		Collections.sort(raws, valueRawHolderComparator);

		if (dataLoader != null && dataLoader.isCancelled()) {
		    return;
		}

		// The result of Utils.butterFiltFilt replaces raws, and only the value of each returned
		// holder goes into the filtered series.
		raws = Utils.butterFiltFilt(raws, true, true);

		final List<Double> filtered = new ArrayList<Double>(raws.size());
		for (final ValueDataHolder vh : raws) {
		    if (dataLoader != null && dataLoader.isCancelled()) {
			return;
		    }else{
			filtered.add(vh.value);
		    }
		}

		filteredData.put(type, filtered);

		if (dataLoader != null && dataLoader.isCancelled()) {
		    return;
		}

		// Limits only widen the range: min 3 and max 8 with limits 2 and 10 give (2, 10), while
		// limits 4 and 6 leave (3, 8).
		final MeasurementLimitDataHolder limits = measData.get(type).limits;
		if (limits != null && limits.lowerLimitExists() && limits.lowerLimit < min) {
		    min = limits.lowerLimit;
		}

		if (limits != null && limits.upperLimitExists() && limits.upperLimit > max) {
		    max = limits.upperLimit;
		}

		if (dataLoader != null && dataLoader.isCancelled()) {
		    return;
		}else{
		    measData.get(type).minAndMax = new Pair<Double, Double>(min, max);
		}
	    }
	}
    }

    /**
     * Empties every map, including both index maps, then reruns init, so indexes are handed out
     * again from zero and startDate returns to the window ending today.
     */
    public void clearAll(final PatientDBHelper patientDB) {
        data.clear();
        filteredData.clear();
        indexesToData.clear();
        dataIndexes.clear();
        init(patientDB);
    }

    public int getDataSize() {
        return data.size();
    }

    /**
     * page is the index processData gave the type to show; unit, when not null, overrides the
     * type's stored unit.
     */
    public ChartProvider getProvider(final int page, final UnitDataHolder unit) {
        return new ChartProvider(page, unit);
    }

    /**
     * Reads the manager's shared maps for the type at page; methods that read measData need a type
     * at that index with an entry there.
     */
    public class ChartProvider implements DataChartProvider, InfoCloudDataProvider {
        private final int page;
        private final UnitDataHolder unit;

        public ChartProvider(final int page, final UnitDataHolder unit) {
            this.page = page;
            this.unit = unit;
        }

        @Override
        public android.util.Pair<Double, Double> goalsBounds() {
            final MeasurementType mt = indexesToData.get(page);
            final MeasurementLimitDataHolder pair = measData.get(mt).limits;

            // Returns null when the type has no limits, otherwise its raw lower and upper limit
            // fields.
            return pair == null ? null : new android.util.Pair<Double, Double>(pair.lowerLimit, pair.upperLimit);
        }

        @Override
        public double dataByDayNumber(final int dayNumber) {
            final MeasurementType mt = indexesToData.get(page);
            final Map<Long, List<ValueDataHolder>> dayMap = data.get(mt);
            double ret = -1;

            if (dayMap != null) {
                startDate.add(Calendar.DAY_OF_YEAR, dayNumber - 1);
                final List<ValueDataHolder> dayItems = dayMap.get(startDate.getTimeInMillis());
                if (dayItems != null && dayItems.size() != 0) {
                    ret = dayItems.get(dayItems.size() - 1).value;
                    startDate.add(Calendar.DAY_OF_YEAR, -(dayNumber - 1));
                    ret = Utils.roundMeasurementValue(ret, unitDecimals());
                } else {
                    startDate.add(Calendar.DAY_OF_YEAR, -(dayNumber - 1));
                }
            }

            return ret;
        }

        @Override
        public String dateByDayNumber(final int dayNumber) {
            // Same temporary shift as dataByDayNumber, undone before returning.
            startDate.add(Calendar.DAY_OF_YEAR, dayNumber - 1);
            final String formatedDate = Utils.formatDate("yyyy-MM-dd", startDate.getTime());
            startDate.add(Calendar.DAY_OF_YEAR, -(dayNumber - 1));
            return formatedDate;
        }

        @Override
        public String unitString() {
            // An explicit unit's name wins; otherwise the string resource of the type's stored
            // unit is used.
            return unit != null ? unit.getName() : resources.getString(measData.get(indexesToData.get(page)).unit.getUnit().getResourceId());
        }

        @Override
        public int unitDecimals() {
            return unit != null ? unit.getDecimals() : measData.get(indexesToData.get(page)).unit.getDecimals();
        }

        @Override
        public android.util.Pair<Double, Double> getMinAndMaxValues() {
            final MeasurementType type = indexesToData.get(page);
            final Pair<Double, Double> minmax = measData.get(type).minAndMax;
            return minmax != null ? new android.util.Pair<Double, Double>(minmax.left, minmax.right) : null;
        }

        @Override
        public CharSequence[] getDataForCloud(final String... inputs) {
            // Only the first input is used and must be present; it fills the value template, and
            // unitString fills the unit template.
            final CharSequence[] ret = new CharSequence[] { TextUtils.expandTemplate(resources.getText(R.string.bc_info_cloud_vale), inputs[0]), // value string
                                                            TextUtils.expandTemplate(resources.getText(R.string.bc_info_cloud_unit), unitString()) };
            return ret;
        }

	@Override
	public List<Double> filteredData() {
	    final MeasurementType type = indexesToData.get(page);
	    return filteredData.get(type);
	}

	@Override
	public boolean dataAvailable() {
	    // False for a type that had no values loaded or whose day buckets have all been removed.
	    final MeasurementType mt = indexesToData.get(page);
	    final Map<Long, List<ValueDataHolder>> dayMap = data.get(mt);
	    return dayMap != null && !dayMap.isEmpty();
	}

	@Override
	public String getChartTitle() {
	    // Fills the title template with the type's name resource and the window length in days.
	    return TextUtils
		    .expandTemplate(resources.getText(R.string.datachart_title), resources.getString(indexesToData.get(page).getResourceId()),
			    Utils.formatInteger(daysToLoad)).toString();
	}
    }

    /**
     * Orders holders by their Calendar, earliest first; every day bucket is sorted with one shared
     * instance.
     */
    private static class ValueHolderDateComparator implements Comparator<ValueDataHolder> {
	@Override
	public int compare(final ValueDataHolder vh1, final ValueDataHolder vh2) {
	    return vh1.getCalendar().compareTo(vh2.getCalendar());
	}
    }

    public int getCurrentDay() {
	return currentDay;
    }
}
