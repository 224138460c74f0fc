/*
 * Reads a patient's stored measurements from PatientDBHelper and turns them into what the screens
 * consume: lists of MeasurementItem for one day, per-type MeasurementData maps for a period, and
 * PressureItem groups for blood pressure. Each reader builds a list of measurement types and a
 * parallel list of units, asks selectVarData for every row between the start of the first day and
 * the end of the last day, then wraps each row with createMeasurementItem or buckets rows by type
 * with getMeasurementData. The "empty" readers build the same map with no rows, so callers still
 * get each type's unit and normal limits. Writers insert or update values and insulin entries; new
 * entries keep the chosen day but take the current hour and minute.
 */
package com.elrora.mmm.manager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.business.MeasurementData;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.business.PressureItem;
import com.elrora.mmm.widgets.dialog.MMMMessageBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and the class holds no state of its own; each call works only on the
 * PatientDBHelper, Resources or Context passed in.
 */
public class MeasurementManager
{
    /**
     * Dispatches on the module to the matching day reader; the list covers the whole calendar day
     * of date and is null for any module without a case here.
     */
    public static List<MeasurementItem> getMeasurementDataByDate(final PatientDBHelper patientDB,
                                                                 final Resources resources,
                                                                 final Module moduleType,
                                                                 final Date date)
    {
        List<MeasurementItem> items = null;

        switch (moduleType)
        {
            case BLOOD_GLUCOSE:
                items = getBloodGlucoseDataByDate(patientDB, resources, date);
                break;

            case BLOOD_PRESSURE:
                items = getBloodPressureDataByDate(patientDB, resources, date);
                break;

            case WEIGHT:
                items = getWeightDataByDate(patientDB, resources, date);
                break;
            // INSULIN shares the default branch, so this method returns null for it; insulin
            // entries for a day are read by getInsulinItems instead.
            case INSULIN:
            default:
                break;
        }

        return items;
    }

    /**
     * Dispatches on the module to a period reader covering the start of startDate's day through
     * the end of stopDate's day; returns null for any module without a case.
     */
    public static Map<MeasurementType, MeasurementData> getHistoryDataByPeriod(final PatientDBHelper patientDB,
                                                                               final Module moduleType,
                                                                               final Date startDate,
                                                                               final Date stopDate)
    {
        Map<MeasurementType, MeasurementData> data = null;

        switch (moduleType)
        {
            case BLOOD_GLUCOSE:
                data = getBloodGlucoseDataByPeriod(patientDB, startDate, stopDate);
                break;

            case BLOOD_PRESSURE:
                data = getBloodPressureDataByPeriod(patientDB, startDate, stopDate);
                break;

            case WEIGHT:
                data = getWeightDataByPeriod(patientDB, startDate, stopDate);
                break;

            case INSULIN:
                data= getInsulinDataByPeriod(patientDB, startDate, stopDate);
                break;

            default:
                break;
        }

        return data;
    }

    /**
     * Gives the same map shape as getHistoryDataByPeriod with no database rows, so every type of
     * the module is present with its unit and normal limits but a null values list; null for
     * modules without a case.
     */
    public static Map<MeasurementType, MeasurementData> getEmptyHistoryDataByPeriod(final PatientDBHelper patientDB,
                                                                               final Module moduleType)
    {
        Map<MeasurementType, MeasurementData> data = null;

        switch (moduleType)
        {
            case BLOOD_GLUCOSE:
                data = getEmptyBloodGlucoseDataByPeriod(patientDB);
                break;

            case BLOOD_PRESSURE:
                data = getEmptyBloodPressureDataByPeriod(patientDB);
                break;

            case WEIGHT:
                data = getEmptyWeightDataByPeriod(patientDB);
                break;

            case INSULIN:
                data= getEmptyInsulinDataByPeriod(patientDB);
                break;

            default:
                break;
        }

        return data;
    }

    /**
     * Blood glucose types come from the database, not a fixed set; index i of unitList is the unit
     * of index i of measurementTypeList, and selectVarData receives both lists together.
     */
    private static List<MeasurementItem> getBloodGlucoseDataByDate(final PatientDBHelper patientDB,
                                                                   final Resources resources,
                                                                   final Date date)
    {
        final List<MeasurementType> measurementTypeList = new ArrayList<>();
        final List<Units> unitList = new ArrayList<>();

        final List<NameDataHolder> bgTypes = PatientDBHelper.selectBloodGlucoseTypes();

        for (NameDataHolder type : bgTypes)
        {
            final MeasurementType mType = MeasurementType.getTypeByTagName(type.tagName);
            measurementTypeList.add(mType);
            // Each type is paired with the unit configured for it, so changing a type's configured
            // unit changes the unit passed to the query.
            unitList.add(patientDB.getMeasurementTypeUnit(mType).getUnit());
        }

        // The start-of-day and end-of-day times of the single date bound the query, so a date
        // anywhere within a day selects that whole day.
        final List<ValueDataHolder> list = patientDB.selectVarData(measurementTypeList,
                unitList,
                DataUtils.getStartDayTime(date),
                DataUtils.getEndDayTime(date));
        final List<MeasurementItem> measurementItems = new ArrayList<>();

        for (ValueDataHolder valueHolder : list)
        {
            // One item per returned row, kept in the order selectVarData returned them.
            measurementItems.add(createMeasurementItem(patientDB, resources, valueHolder));
        }

        return measurementItems;
    }

    //TODO: use getBloodGlucoseDataByDate as reference to remove redundant code
    private static List<MeasurementItem> getBloodPressureDataByDate(final PatientDBHelper patientDB,
                                                                    final Resources resources,
                                                                    final Date date)
    {
        // Same steps as the glucose day reader; only the type source differs, here the blood
        // pressure types.
        final List<MeasurementType> measurementTypeList = new ArrayList<>();
        final List<Units> unitList = new ArrayList<>();

        final List<NameDataHolder> heartRelatedTypes = PatientDBHelper.selectBloodPressureTypes();

        for (NameDataHolder type : heartRelatedTypes)
        {
            final MeasurementType mType = MeasurementType.getTypeByTagName(type.tagName);
            measurementTypeList.add(mType);
            unitList.add(patientDB.getMeasurementTypeUnit(mType).getUnit());
        }

        final List<ValueDataHolder> list = patientDB.selectVarData(measurementTypeList,
                unitList,
                DataUtils.getStartDayTime(date),
                DataUtils.getEndDayTime(date));
        final List<MeasurementItem> measurementItems = new ArrayList<>();

        for (ValueDataHolder valueHolder : list)
        {
            measurementItems.add(createMeasurementItem(patientDB, resources, valueHolder));
        }

        return measurementItems;
    }

    /**
     * Groups one day's blood pressure rows into PressureItems, each holding exactly one value of
     * every blood pressure type taken at the same formatted time. Rows whose formatted times match
     * are gathered together, and each row joins the first set at that time that lacks its type, so
     * pairing follows row order. With three types A, B, C and rows A, B, C, A at one time, the
     * sets become {A, B, C} and {A}; only the first is complete and becomes a PressureItem.
     */
    public static List<PressureItem> getBloodPressureItems(final PatientDBHelper patientDB,
                                                                    final Resources resources,
                                                                    final Date date)
    {
        final List<MeasurementType> measurementTypeList = new ArrayList<>();
        final List<Units> unitList = new ArrayList<>();

        // The type list is built the same way as in getBloodPressureDataByDate; its size later
        // decides when a set counts as complete.
        final List<NameDataHolder> heartRelatedTypes = PatientDBHelper.selectBloodPressureTypes();

        for (NameDataHolder type : heartRelatedTypes) {
            final MeasurementType mType = MeasurementType.getTypeByTagName(type.tagName);
            measurementTypeList.add(mType);
            unitList.add(patientDB.getMeasurementTypeUnit(mType).getUnit());
        }

        final List<ValueDataHolder> list = patientDB.selectVarData(measurementTypeList,
                unitList,
                DataUtils.getStartDayTime(date),
                DataUtils.getEndDayTime(date));

        // Keyed by DataUtils.formatDate of the item's date, so two readings belong to the same
        // time exactly when their formatted strings are equal, whatever precision that format has.
        HashMap<String, List<HashMap<MeasurementType, MeasurementItem>>> hashMap =
                new HashMap<>();
        for (ValueDataHolder valueHolder : list) {
            MeasurementItem measurementItem = createMeasurementItem(patientDB, resources, valueHolder);

            // Get/create list for this timestamp
            String timeString = DataUtils.formatDate(measurementItem.date);
            if (!hashMap.containsKey(timeString)) {
                hashMap.put(timeString, new ArrayList<HashMap<MeasurementType, MeasurementItem>>());
            }

            // Try to add to existing set
            boolean handled = false;
            // Never null here, because the key was added just above when missing.
            List<HashMap<MeasurementType, MeasurementItem>> currentTs = hashMap.get(timeString);
            for (int i = 0; i < currentTs.size(); i ++) {
                // A set takes a row only if it has no value of that type yet, so a set never holds
                // two values of one type.
                if (!currentTs.get(i).containsKey(measurementItem.type)) {
                    currentTs.get(i).put(measurementItem.type, measurementItem);
                    handled = true;
                    break;
                }
            }

            // If not handled, add new set!
            if (!handled) {
                // A new set is opened when every existing set at this time already has this row's
                // type, e.g. the second reading of type A above.
                currentTs.add(new HashMap<MeasurementType, MeasurementItem>(measurementTypeList.size()));
                currentTs.get(currentTs.size() - 1).put(measurementItem.type, measurementItem);
            }
        }

        List<PressureItem> pressureItems = new ArrayList<>();
        for (List<HashMap<MeasurementType, MeasurementItem>> timeSet : hashMap.values()) {
            for (HashMap<MeasurementType, MeasurementItem> currentPoint : timeSet) {
                // Only sets with one value of every type become PressureItems; partial sets are
                // dropped without notice.
                if (currentPoint.size() == measurementTypeList.size()) {
                    pressureItems.add(new PressureItem());
                    pressureItems.get(pressureItems.size() - 1).date =
                            currentPoint.get(measurementTypeList.get(0)).date;
                    for (MeasurementItem item : currentPoint.values()) {
                        pressureItems.get(pressureItems.size() - 1).add(item);
                    }
                }
            }
        }
        // HashMap iteration order is undefined, so the sort, which uses PressureItem's own
        // ordering, is what gives callers a repeatable order.
        Collections.sort (pressureItems);

        return pressureItems;
    }

    private static List<MeasurementItem> getWeightDataByDate(final PatientDBHelper patientDB,
                                                             final Resources resources,
                                                             final Date date)
    {
        final List<MeasurementType> measurementTypeList = new ArrayList<>();
        final List<Units> unitList = new ArrayList<>();

        // Weight uses a fixed type and always queries in kilograms rather than a unit read from
        // the database.
        measurementTypeList.add(MeasurementType.Weight);
        unitList.add(Units.Kilogram);

        final List<ValueDataHolder> list = patientDB.selectVarData(measurementTypeList,
                unitList,
                DataUtils.getStartDayTime(date),
                DataUtils.getEndDayTime(date));
        final List<MeasurementItem> measurementItems = new ArrayList<>();

        for (ValueDataHolder valueHolder : list)
        {
            measurementItems.add(createMeasurementItem(patientDB, resources, valueHolder));
        }

        return measurementItems;
    }

    /**
     * Same type and unit lists as the glucose day reader, but the range runs from the start of
     * startDate's day to the end of stopDate's day, and rows are bucketed per type instead of
     * wrapped as items.
     */
    private static Map<MeasurementType, MeasurementData> getBloodGlucoseDataByPeriod(final PatientDBHelper patientDB,
                                                                                     final Date startDate,
                                                                                     final Date stopDate)
    {
        final List<MeasurementType> measurementTypeList = new ArrayList<>();
        final List<Units> unitList = new ArrayList<>();

        final List<NameDataHolder> bgTypes = PatientDBHelper.selectBloodGlucoseTypes();

        for (NameDataHolder type : bgTypes) {
            final MeasurementType mType = MeasurementType.getTypeByTagName(type.tagName);
            measurementTypeList.add(mType);
            unitList.add(patientDB.getMeasurementTypeUnit(mType).getUnit());
        }

        final List<ValueDataHolder> list = patientDB.selectVarData(measurementTypeList,
                                                                   unitList,
                                                                   DataUtils.getStartDayTime(startDate),
                                                                   DataUtils.getEndDayTime(stopDate));

        return getMeasurementData(patientDB, measurementTypeList, list);
    }

    /**
     * The glucose type list is still read from the database, so the returned map has the same keys
     * as the period reader would give, only with no values.
     */
    private static Map<MeasurementType, MeasurementData> getEmptyBloodGlucoseDataByPeriod(final PatientDBHelper patientDB)
    {
        final List<MeasurementType> measurementTypeList = new ArrayList<>();
        final List<Units> unitList = new ArrayList<>();

        final List<NameDataHolder> bgTypes = PatientDBHelper.selectBloodGlucoseTypes();

        for (NameDataHolder type : bgTypes) {
            final MeasurementType mType = MeasurementType.getTypeByTagName(type.tagName);
            measurementTypeList.add(mType);
            unitList.add(patientDB.getMeasurementTypeUnit(mType).getUnit());
        }

        final List<ValueDataHolder> list = new ArrayList<>();

        return getMeasurementData(patientDB, measurementTypeList, list);
    }

    /**
     * Builds one MeasurementData per type with the unit configured for it and its normal limits,
     * then adds each row to its type's entry. The LinkedHashMap keeps the types in the order of
     * measurementTypeList, so callers see them in that order. A type with no rows keeps a null
     * values list rather than an empty one.
     */
    private static Map<MeasurementType, MeasurementData> getMeasurementData(final PatientDBHelper patientDB, final List<MeasurementType> measurementTypeList, final List<ValueDataHolder> list)
    {
        final Map<MeasurementType, MeasurementData> ret = new LinkedHashMap<>(measurementTypeList.size());
        for (final MeasurementType measurementType : measurementTypeList)
        {
            final UnitDataHolder unit = patientDB.getMeasurementTypeUnit(measurementType);
            ret.put(measurementType,
                    new MeasurementData(null,
                            unit,
                            patientDB.selectLimits(measurementType, unit.getUnit(), LimitState.Normal)));
        }
        // Each row's tag must map to a type in measurementTypeList; otherwise ret.get returns null
        // and the values check below throws a NullPointerException.
        for (ValueDataHolder valueHolder : list) {
            MeasurementType type = MeasurementType.getTypeByTagName(valueHolder.tagName);
            MeasurementData data = ret.get(type);
            // The list is created on the first row of its type, which is why types without rows
            // stay at null.
            if (data.values == null) {
                data.values = new ArrayList<>();
            }
            data.values.add(valueHolder);
        }

        return ret;
    }

    //TODO: use getBloodGlucoseDataByPeriod as reference to remove redundant code
    private static Map<MeasurementType, MeasurementData> getBloodPressureDataByPeriod(final PatientDBHelper patientDB,
                                                                                      final Date startDate,
                                                                                      final Date stopDate)
    {
        // Same steps as the glucose period reader, over the blood pressure types.
        List<MeasurementType> measurementTypeList = new ArrayList<>();
        List<Units> unitList = new ArrayList<>();

        final List<NameDataHolder> heartRelatedTypes = PatientDBHelper.selectBloodPressureTypes();

        for (NameDataHolder type : heartRelatedTypes) {
            final MeasurementType mType = MeasurementType.getTypeByTagName(type.tagName);
            measurementTypeList.add(mType);
            unitList.add(patientDB.getMeasurementTypeUnit(mType).getUnit());
        }

        final List<ValueDataHolder> list = patientDB.selectVarData(measurementTypeList,
                                                                   unitList,
                                                                   DataUtils.getStartDayTime(startDate),
                                                                   DataUtils.getEndDayTime(stopDate));
        return getMeasurementData(patientDB, measurementTypeList, list);
    }

    /**
     * Blood pressure counterpart of the empty glucose reader: keys and limits come from the
     * database, values stay null.
     */
    private static Map<MeasurementType, MeasurementData> getEmptyBloodPressureDataByPeriod(final PatientDBHelper patientDB)
    {
        List<MeasurementType> measurementTypeList = new ArrayList<>();
        List<Units> unitList = new ArrayList<>();

        final List<NameDataHolder> heartRelatedTypes = PatientDBHelper.selectBloodPressureTypes();

        for (NameDataHolder type : heartRelatedTypes) {
            final MeasurementType mType = MeasurementType.getTypeByTagName(type.tagName);
            measurementTypeList.add(mType);
            unitList.add(patientDB.getMeasurementTypeUnit(mType).getUnit());
        }

        final List<ValueDataHolder> list = new ArrayList<>();

        return getMeasurementData(patientDB, measurementTypeList, list);
    }

    private static Map<MeasurementType, MeasurementData> getWeightDataByPeriod(final PatientDBHelper patientDB,
                                                                               final Date startDate,
                                                                               final Date stopDate)
    {
        final List<MeasurementType> measurementTypeList = new ArrayList<>();
        final List<Units> unitList = new ArrayList<>();

        // Fixed weight type in kilograms, as in the weight day reader.
        measurementTypeList.add(MeasurementType.Weight);
        unitList.add(Units.Kilogram);

        final List<ValueDataHolder> list = patientDB.selectVarData(measurementTypeList,
                                                                   unitList,
                                                                   DataUtils.getStartDayTime(startDate),
                                                                   DataUtils.getEndDayTime(stopDate));
        return getMeasurementData(patientDB, measurementTypeList, list);
    }

    /**
     * Map with the single weight key, its unit and normal limits, and null values.
     */
    private static Map<MeasurementType, MeasurementData> getEmptyWeightDataByPeriod(final PatientDBHelper patientDB)
    {
        final List<MeasurementType> measurementTypeList = new ArrayList<>();
        final List<Units> unitList = new ArrayList<>();

        measurementTypeList.add(MeasurementType.Weight);
        unitList.add(Units.Kilogram);

        final List<ValueDataHolder> list = new ArrayList<>();

        return getMeasurementData(patientDB, measurementTypeList, list);
    }

    /**
     * Period reader for insulin values; unlike weight, the unit here is the one configured for
     * insulin in the database.
     */
    public static Map<MeasurementType, MeasurementData> getInsulinDataByPeriod(final PatientDBHelper patientDB,
                                                                               final Date startDate,
                                                                               final Date stopDate)
    {
        Calendar cStartDate = Calendar.getInstance();
        Calendar cStopDate = Calendar.getInstance();

        cStartDate.setTime(startDate);
        cStopDate.setTime(stopDate);

        final List<MeasurementType> measurementTypeList = new ArrayList<>();
        measurementTypeList.add(MeasurementType.Insulin);
        final List<Units> unitList = new ArrayList<>();
        unitList.add(patientDB.getMeasurementTypeUnit(MeasurementType.Insulin).getUnit());

        final List<ValueDataHolder> list = patientDB.selectVarData(measurementTypeList,
                unitList,
                DataUtils.getStartDayTime(startDate),
                DataUtils.getEndDayTime(stopDate));

        return getMeasurementData(patientDB, measurementTypeList, list);
    }

    /**
     * Map with the single insulin key, its configured unit and normal limits, and null values.
     */
    public static Map<MeasurementType, MeasurementData> getEmptyInsulinDataByPeriod(final PatientDBHelper patientDB)
    {
        final List<MeasurementType> measurementTypeList = new ArrayList<>();

        measurementTypeList.add(MeasurementType.Insulin);
        final List<Units> unitList = new ArrayList<>();
        unitList.add(patientDB.getMeasurementTypeUnit(MeasurementType.Insulin).getUnit());

        final List<ValueDataHolder> list = new ArrayList<>();

        return getMeasurementData(patientDB, measurementTypeList, list);
    }

    /**
     * Turns one stored row into a display item: the type comes from the row's tag, the name from
     * the string resource of that type, and the limits are the normal limits in the row's own
     * unit. The measure event id is copied so later updates can target the same stored row.
     */
    public static MeasurementItem createMeasurementItem(final PatientDBHelper patientDB, final Resources resources, final ValueDataHolder valueHolder)
    {
        final MeasurementItem item = new MeasurementItem();
        item.tagName = valueHolder.tagName;
        item.type = MeasurementType.getTypeByTagName(valueHolder.tagName);
        item.setMeasureEventId(valueHolder.getMeasureEventId());
        item.date = valueHolder.getCalendar().getTime();
        item.setValue(valueHolder.value, valueHolder.getUnit());
        item.name = resources.getString(item.type.getResourceId());
        item.limits = patientDB.selectLimits(item.type, valueHolder.getUnit(), LimitState.Normal);

        return item;
    }

    /**
     * Stores a new value in the unit configured for its type and returns the matching item. The
     * stored time is the chosen day with the current hour and minute, so an entry made for another
     * day still gets a time of day. The id returned by insertVarData is what updateMeasurementItem
     * later passes to updateVarData.
     */
    public static MeasurementItem insertMeasurementData(final PatientDBHelper patientDB, final NameDataHolder measurementGroup, final Date date, final double value)
    {
        final MeasurementType type = MeasurementType.getTypeByTagName(measurementGroup.tagName);
        final Date measurementItemDate = setCurrentTimeToDate(date);
        final Units unit = patientDB.getMeasurementTypeUnit(type).getUnit();
        final String measureEventId = patientDB.insertVarData(type, unit, measurementItemDate, value);
        final MeasurementItem measurementItem = new MeasurementItem();
        measurementItem.type = type;
        // The name comes from the group holder passed in, not from the type's string resource as
        // in createMeasurementItem.
        measurementItem.name = measurementGroup.name;
        measurementItem.tagName = measurementGroup.tagName;
        measurementItem.setMeasureEventId(measureEventId);
        measurementItem.date = measurementItemDate;
        measurementItem.setValue(value, unit);
        measurementItem.limits = patientDB.selectLimits(type, unit, LimitState.Normal);

        return measurementItem;
    }

    /**
     * Writes the item's value and unit back under its measure event id, then, only when the
     * current role is allowed the ActiveFeedbackInput feature, asks the database for a feedback
     * message for the new value and shows it. The same item object is returned; nothing in it is
     * changed here.
     */
    public static MeasurementItem updateMeasurementItem(final PatientDBHelper patientDB, Context context, MeasurementItem item)
    {
        patientDB.updateVarData(item.getMeasureEventId(), item.type, item.getUnit(), item.getValue());

        if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.ActiveFeedbackInput, MMMApplication.getConfiguration().getCurrentRole(context)))
        {
            final Pair<String, String> activeFeedbackMessage =
                    patientDB.getMeasurementTypeActiveFeedback(item.type,
                            item.getValue(),
                            item.getUnit(),
                            item.date);
            // A null pair means the database has no feedback for this value, and no dialog is
            // shown.
            if (activeFeedbackMessage != null)
            {
                final MMMMessageBox messageBox = new MMMMessageBox(context, activeFeedbackMessage.first, activeFeedbackMessage.second);
                messageBox.show();
            }
        }

        return item;
    }

    /**
     * Returns the most recent stored value in the configured unit. If none exists, weight falls
     * back to the initial weight from the database and every other type to its default in that
     * unit; e.g. a patient with no weight rows gets selectInitialWeight(unit).
     */
    public static double selectLastValue(final PatientDBHelper patientDB, final MeasurementType measurementType)
    {
        Units unit = patientDB.getMeasurementTypeUnit(measurementType).getUnit();
        ValueDataHolder value = patientDB.selectLastValue(measurementType, unit);

        return value != null? value.value :
               measurementType.equals(MeasurementType.Weight)? patientDB.selectInitialWeight(unit) :
                measurementType.getDefaultValue(unit);
    }

    /**
     * The type's default value, given in the unit configured for it.
     */
    public static double selectDefaultValue(final PatientDBHelper patientDB, final MeasurementType measurementType)
    {
        return measurementType.getDefaultValue(patientDB.getMeasurementTypeUnit(measurementType).getUnit());
    }


    /**
     * Goal limits for the type, requested in its configured unit.
     */
    public static OutputVarGoalDataHolder selectOutputGoalLimits(final PatientDBHelper patientDB,
            final MeasurementType measurementType)
    {
        return patientDB.selectOutputGoalLimits(measurementType,
                patientDB.getMeasurementTypeUnit(measurementType).getUnit());
    }

    /**
     * Records a new insulin entry on the chosen day at the current hour and minute, reusing the
     * medicine and dose of the most recent insulin entry that getMostRecentNonRegimeMedicine
     * returns for that date. The id returned by insertNonRegimeMyMedicineData becomes the item's
     * measure event id.
     */
    public static MeasurementItem insertInsulin(final PatientDBHelper patientDB, final Date date) {
        final Date measurementItemDate = setCurrentTimeToDate(date);
        final MeasurementItem insulinItem = new MeasurementItem();
        NonRegimeMedicineItemDataHolder lastInsulinItem = patientDB.getMostRecentNonRegimeMedicine(date, MedicineItemClasses.Insulin);
        // When no insulin entry is found, a new holder of the Insulin class is built with its
        // actual registrations set to 6.0, so the new entry records 6.0.
        if (null == lastInsulinItem) {
            lastInsulinItem = new NonRegimeMedicineItemDataHolder("", "Insulin", 0, 6.0, MedicineItemClasses.Insulin);
            lastInsulinItem.setActualRegistrations(6.0);
        }

        insulinItem.tagName = MedicineItemClasses.Insulin.toString();
        insulinItem.type = MeasurementType.Insulin;
        insulinItem.date = measurementItemDate;
        // The dose is copied from the reused entry and labelled with the unit configured for
        // insulin.
        insulinItem.setValue(lastInsulinItem.getActualRegistrations(), patientDB.getMeasurementTypeUnit(MeasurementType.Insulin).getUnit());
        insulinItem.name = lastInsulinItem.name;

        // The medicine is referenced by the reused holder's id and the value is taken back from
        // the item, so the stored value matches what is returned.
        final String measEventId = patientDB.insertNonRegimeMyMedicineData(lastInsulinItem.id, insulinItem.getValue(), measurementItemDate);

        insulinItem.setMeasureEventId(measEventId);

        return insulinItem;
    }

    /**
     * Lists the insulin entries registered during the calendar day of date. Each becomes an item
     * carrying the performed registration's event id; no limits are set on these items.
     */
    public static List<MeasurementItem> getInsulinItems(final PatientDBHelper patientDB, final Date date) {
        List<MeasurementItem> list = new ArrayList<>();
        final List<NonRegimeMedicineItemDataHolder> itemsList = patientDB.getRegistredNonRegimeMedicineData(DataUtils.getStartDayTime(date),
                DataUtils.getEndDayTime(date), MedicineItemClasses.Insulin);


        for (NonRegimeMedicineItemDataHolder nonMedicineRegimeItem : itemsList) {
            MeasurementItem insulinItem = new MeasurementItem();

            insulinItem.tagName = nonMedicineRegimeItem.getMedicineItemClass().toString();
            insulinItem.type = MeasurementType.Insulin;
            // The item's time is the time the entry was registered, not the current time.
            insulinItem.date = nonMedicineRegimeItem.getMeasureEventTime().getTime();
            insulinItem.setValue(nonMedicineRegimeItem.getActualRegistrations(), patientDB.getMeasurementTypeUnit(MeasurementType.Insulin).getUnit());
            insulinItem.name = nonMedicineRegimeItem.name;

            insulinItem.setMeasureEventId(nonMedicineRegimeItem.getPerformedRegisteredMeasureEventId());

            list.add(insulinItem);
        }


        return list;
    }

    /**
     * Keeps the day, seconds and milliseconds of date and replaces only the hour and minute with
     * the current ones. The current hour and minute must be read before setTime overwrites the
     * calendar. E.g. a date at 00:00:30 on some day, called at 14:37, gives 14:37:30 on that day.
     */
    private static Date setCurrentTimeToDate(final Date date)
    {
        Calendar now = Calendar.getInstance();

        final int hours = now.get(Calendar.HOUR_OF_DAY);
        final int minute = now.get(Calendar.MINUTE);

        now.setTime(date);
        now.set(Calendar.HOUR_OF_DAY, hours);
        now.set(Calendar.MINUTE, minute);

        return now.getTime();

    }
}
