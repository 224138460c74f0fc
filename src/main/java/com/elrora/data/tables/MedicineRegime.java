/*
 * Reads a medicine regime from SQLite for a given day and maps the rows into data holders for
 * notifications and the regime and non-regime medicine lists. Every method builds its SQL text,
 * runs rawQuery with the date string and, where needed, the weekday tag as bound parameters, then
 * copies cursor rows into holders. Any exception is rethrown as a RuntimeException, and the
 * finally block passes the database and the last cursor to AbstractDbHelper.closeQuietly. RowState
 * splits regimes: exactly 1 for notifications, below 2 for scheduled items and counts, above 1 for
 * non-regime items.
 */
package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.NotificationMessageDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds only static methods and no fields, so calls share no state apart from the database passed
 * in.
 */
public class MedicineRegime {

    /**
     * Builds one message per dose time of a regime active on deviceTime's date and weekday whose
     * start time falls at or before timeLimit's time of day, skipping structure rows whose ID
     * appears in registeredMedicineItems.
     */
    public static List<NotificationMessageDataHolder> selectMedicineRegimeMessages(SQLiteDatabase db, Date deviceTime, Calendar timeLimit, List<String> registeredMedicineItems) {

        List<NotificationMessageDataHolder> messages = new ArrayList<>();
        StringBuilder sqlQuery = new StringBuilder();
        // The same date string is bound to both bounds, so a regime counts as active when
        // StartDate <= date <= EndDate, inclusive at both ends.
        String dateString = DataUtils.formatDate(deviceTime);
        Cursor reader = null;

        sqlQuery.append("SELECT MedicineItem.Name,");
        sqlQuery.append("DayDefinition.TagName,");
        sqlQuery.append("MedicineRegimeStructure.MedicineRegimeStructureID,");
        sqlQuery.append("DayDefinitionTime.StartHour,");
        sqlQuery.append("DayDefinitionTime.StartMinute ");
        sqlQuery.append("FROM MedicineRegimeStructure ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MedicineRegimeStructure.DayDefinitionID ");
        sqlQuery.append("INNER JOIN DayDefinitionTime ON DayDefinitionTime.DayDefinitionID=DayDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN MedicineRegime ON MedicineRegime.MedicineRegimeID=MedicineRegimeStructure.MedicineRegimeID ");
        sqlQuery.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MedicineRegimeStructure.WeekDayID ");
        sqlQuery.append("INNER JOIN MedicineItem ON MedicineItem.MedicineItemID=MedicineRegime.MedicineItemID ");
        // Unlike the other regime queries, this one accepts only RowState 1, so rows with RowState
        // 0 produce no notifications.
        sqlQuery.append("WHERE MedicineRegime.StartDate<=? AND MedicineRegime.EndDate>=? AND WeekDay.TagName=? AND MedicineRegime.RowState=1");

        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{dateString, dateString, DataUtils.getWeekDay(deviceTime).getTagName()});
            if (reader.moveToFirst()) {
                do {
                    // Calendar.getInstance starts from the current moment, so the milliseconds
                    // and, until they are set below, the date come from now rather than from the
                    // row.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, reader.getInt(3));
                    cal.set(Calendar.MINUTE, reader.getInt(4));
                    cal.set(Calendar.SECOND, 0);
                    // Compares minutes since midnight and ignores the date: a 08:30 dose gives 510
                    // and a 09:00 limit gives 540, so it is included, while a 09:15 dose gives 555
                    // and is dropped.
                    if (((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE)) <= ((timeLimit.get(Calendar.HOUR_OF_DAY) * 60) + timeLimit.get(Calendar.MINUTE))) {
                        // The date is copied from timeLimit, not from deviceTime, and only for
                        // rows that passed the time check.
                        cal.set(Calendar.YEAR, timeLimit.get(Calendar.YEAR));
                        cal.set(Calendar.MONTH, timeLimit.get(Calendar.MONTH));
                        cal.set(Calendar.DAY_OF_MONTH, timeLimit.get(Calendar.DAY_OF_MONTH));
                        // registeredMedicineItems is matched against column 2, the
                        // MedicineRegimeStructureID, so the list must hold structure IDs as
                        // strings.
                        if (!registeredMedicineItems.contains(reader.getString(2))) {
                            messages.add(new NotificationMessageDataHolder(reader.getString(0), reader.getString(1), cal));
                        }
                    }
                } while (reader.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select medicine regime notifications.", e);
        }
        finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return messages;
    }

    /**
     * Derives the date string and weekday tag from deviceTime and delegates to the string
     * overload.
     */
    public static int selectNumberOfMedicinesInRegime(SQLiteDatabase db, Date deviceTime) {
        return selectNumberOfMedicinesInRegime(db, DataUtils.formatDate(deviceTime), DataUtils.getWeekDay(deviceTime).getTagName());
    }

    /**
     * Counts structure rows, not distinct medicines, for regimes active on the date with RowState
     * 0 or 1: one medicine with three structure rows on that weekday adds 3. COUNT always returns
     * one row; number stays 0 only if the cursor is empty.
     */
    public static int selectNumberOfMedicinesInRegime(SQLiteDatabase db, String dateString, String weekDayTagname) {

        int number = 0;
        StringBuilder sqlQuery = new StringBuilder();
        Cursor reader = null;

        sqlQuery.append("SELECT COUNT(0) FROM MedicineRegimeStructure ");
        sqlQuery.append("INNER JOIN MedicineRegime ON MedicineRegime.MedicineRegimeID=MedicineRegimeStructure.MedicineRegimeID ");
        sqlQuery.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MedicineRegimeStructure.WeekDayID ");
        sqlQuery.append("WHERE MedicineRegime.StartDate<=? AND MedicineRegime.EndDate>=? AND WeekDay.TagName=? AND MedicineRegime.RowState<2");

        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{dateString, dateString, weekDayTagname});
            if (reader.moveToFirst()) {
                number = reader.getInt(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select number of medicines in medicine regime.", e);
        }
        finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return number;
    }

    /**
     * Works in two phases: one query loads every scheduled dose for the day, then each item gets
     * two follow-up queries, one for its medicine class and one for its newest registration that
     * day. N items cost 2N extra queries.
     */
    public static List<RegimeMedicineItemDataHolder> selectMedicineRegimeItems(SQLiteDatabase db, Date myMedicineTime) {

        List<RegimeMedicineItemDataHolder> itemList = new ArrayList<>();
        List<String> checkedIds = new ArrayList<>();
        StringBuilder sqlQuery = new StringBuilder();
        Calendar dayStartCal, dayEndCal;
        String dateString = DataUtils.formatDate(myMedicineTime);
        Cursor reader = null;

        sqlQuery.append("SELECT ");
        sqlQuery.append("MedicineItem.MedicineItemID,");
        sqlQuery.append("MedicineItem.Name,");
        sqlQuery.append("MedicineItem.ColorA,");
        sqlQuery.append("MedicineItem.ColorR,");
        sqlQuery.append("MedicineItem.ColorG,");
        sqlQuery.append("MedicineItem.ColorB,");
        sqlQuery.append("MedicineRegimeStructure.Value AS ExpectedRegs,");
        sqlQuery.append("DayDefinition.TagName,");
        sqlQuery.append("DayDefinitionTime.StartHour,");
        sqlQuery.append("DayDefinitionTime.StartMinute,");
        sqlQuery.append("DayDefinitionTime.EndHour,");
        sqlQuery.append("DayDefinitionTime.EndMinute,");
        sqlQuery.append("MedicineRegimeStructure.MedicineRegimeStructureID,");
        sqlQuery.append("MedicineRegime.RowState ");
        sqlQuery.append("FROM MedicineItem ");
        sqlQuery.append("INNER JOIN MedicineRegime ON MedicineRegime.MedicineItemID=MedicineItem.MedicineItemID ");
        sqlQuery.append("INNER JOIN MedicineRegimeStructure ON MedicineRegimeStructure.MedicineRegimeID=MedicineRegime.MedicineRegimeID ");
        sqlQuery.append("INNER JOIN WeekDay ON WeekDay.WeekDayID=MedicineRegimeStructure.WeekDayID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MedicineRegimeStructure.DayDefinitionID ");
        sqlQuery.append("INNER JOIN DayDefinitionTime ON DayDefinitionTime.DayDefinitionID=DayDefinition.DayDefinitionID ");
        sqlQuery.append("WHERE WeekDay.TagName=? AND MedicineRegime.StartDate<=? AND MedicineRegime.EndDate>=? ");
        sqlQuery.append("AND MedicineRegime.RowState<2 ");
        // Sorting uses StartHour only, so 08:45 and 08:05 share hour 8 and are ordered by
        // localized medicine name, not by minute.
        sqlQuery.append("ORDER BY StartHour,MedicineItem.Name COLLATE LOCALIZED");

        try {
            // The parameters follow the WHERE clause order: the weekday tag first, then the date
            // for both bounds.
            reader = db.rawQuery(sqlQuery.toString(), new String[]{DataUtils.getWeekDay(myMedicineTime).getTagName(), dateString, dateString});
            if (reader.moveToFirst()) {
                do {
                    // Each holder starts as not editable and of class Normal; the class loop below
                    // may overwrite both. The last argument is true only when the regime RowState
                    // is 0.
                    itemList.add(
                            new RegimeMedicineItemDataHolder(
                                    reader.getString(0),
                                    reader.getString(1),
                                    Color.argb(reader.getInt(2), reader.getInt(3), reader.getInt(4), reader.getInt(5)),
                                    reader.getDouble(6),
                                    reader.getString(7),
                                    reader.getInt(8),
                                    reader.getInt(9),
                                    reader.getInt(11),
                                    reader.getString(12),
                                    false,
                                    MedicineItemClasses.Normal,
                                    reader.getInt(13)==0));
                } while (reader.moveToNext());
            }

            // The cursor is closed here because the variable is reassigned below, and the finally
            // block only sees whichever cursor was assigned last.
            reader.close();

            // Day bounds run from 00:00:00 to 23:59:59 on myMedicineTime's date and are formatted
            // like DtTm, so registrations are compared as strings within that day.
            dayStartCal = Calendar.getInstance();
            dayStartCal.setTime(myMedicineTime);
            dayStartCal.set(Calendar.HOUR_OF_DAY, 0);
            dayStartCal.set(Calendar.MINUTE, 0);
            dayStartCal.set(Calendar.SECOND, 0);
            dayEndCal = Calendar.getInstance();
            dayEndCal.setTime(myMedicineTime);
            dayEndCal.set(Calendar.HOUR_OF_DAY, 23);
            dayEndCal.set(Calendar.MINUTE, 59);
            dayEndCal.set(Calendar.SECOND, 59);

            StringBuilder medEvent = new StringBuilder();

            medEvent.append(
                    "SELECT MeasureEvent.MeasureEventID,MeasureEvent.DtTm,MeasureEvent.TS,MeasureEvent.RowState,MyMedicineData.Val FROM MeasureEvent ");
            medEvent.append(
                    "INNER JOIN MyMedicineData ON MyMedicineData.MeasureEventID=MeasureEvent.MeasureEventID ");
            medEvent.append(
                    "INNER JOIN MedicineRegimeStructure ON MedicineRegimeStructure.MedicineRegimeStructureID=MyMedicineData.MedicineRegimeStructureID ");
            medEvent.append("WHERE MedicineRegimeStructure.MedicineRegimeStructureID=? AND ");
            medEvent.append("MeasureEvent.DtTm>=? AND MeasureEvent.DtTm<=? ");
            // Newest first by TS, so moveToFirst lands on the latest registration.
            medEvent.append("ORDER BY MeasureEvent.TS DESC");

            StringBuilder itemClass = new StringBuilder();

            itemClass.append("SELECT MedicineItemClass.Class FROM MedicineItemClass ");
            itemClass.append("WHERE MedicineItemClass.MedicineItemID=?");


            for(RegimeMedicineItemDataHolder item : itemList) {
                reader = db.rawQuery(itemClass.toString(), new String[]{item.id});
                // Without a class row the item keeps Normal and stays non-editable; with one, it
                // becomes editable for any class other than Normal.
                if (reader.moveToFirst()) {
                    MedicineItemClasses mic = MedicineItemClasses.getFirstKey(reader.getInt(0));
                    item.setRegistrationsEditable(mic != MedicineItemClasses.Normal);
                    item.setMedicineItemClass(mic);
                }

                reader.close();

                String id = item.getMedicineRegimeStructureId();
                // The cursor is reassigned without being checked for null; rawQuery returns a
                // cursor even for no rows, and moveToFirst then returns false.
                reader = db.rawQuery(medEvent.toString(), new String[]{id, DataUtils.formatDate(dayStartCal.getTime()), DataUtils.formatDate(dayEndCal.getTime())});
                if (reader.moveToFirst()) {
                    // Only the latest registration per regime structure is applied
                    if (!checkedIds.contains(id)) {
                        checkedIds.add(id);
                        // Only registrations with RowState above 0 count. The event ID is stored
                        // for any class, but time and value are copied only into editable items.
                        if (reader.getInt(3) > 0) {
                            item.setPerformedRegisteredMeasureEventId(reader.getString(0));
                            if (item.isRegistrationsEditable()) {
                                item.setMeasureEventTime(DataUtils.stringToCalendar(reader.getString(1)));
                                item.setActualRegistrations(reader.getDouble(4));
                            }
                        }
                    }
                }

                // Closed on every iteration, including when no event row matched, so each query's
                // cursor is released before the next one.
                reader.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select medicine regimes.", e);
        }
        finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return itemList;
    }

    /**
     * Returns the expected dose value of one structure row, or NaN when no row has that ID, so
     * callers must test with Double.isNaN rather than ==.
     */
    public static double selectMedicineRegimeStructureDefaultValue(SQLiteDatabase db, String medicineRegimeStructureId) {

        double val = Double.NaN;
        StringBuilder sqlQuery = new StringBuilder();
        Cursor reader = null;

        sqlQuery.append("SELECT ");
        sqlQuery.append("MedicineRegimeStructure.Value AS ExpectedRegs ");
        sqlQuery.append("FROM MedicineRegimeStructure ");
        sqlQuery.append("WHERE MedicineRegimeStructure.MedicineRegimeStructureID=?");
        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{medicineRegimeStructureId});
            if (reader.moveToFirst()) {
                val = reader.getDouble(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select medicine regime structure default value.", e);
        }
        finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return val;
    }

    /**
     * Lists medicines whose regime is active on the date and has RowState above 1. There is no
     * weekday or dose-time filter, and every holder gets the same defaultValue.
     */
    public static List<NonRegimeMedicineItemDataHolder> selectNonMedicineRegimeItems(SQLiteDatabase db, Date myMedicineTime, double defaultValue) {

        List<NonRegimeMedicineItemDataHolder> itemList = new ArrayList<>();
        StringBuilder sqlQuery = new StringBuilder();
        Cursor reader = null;

        sqlQuery.append("SELECT ");
        sqlQuery.append("MedicineItem.MedicineItemID,");
        sqlQuery.append("MedicineItem.Name,");
        sqlQuery.append("MedicineItem.ColorA,");
        sqlQuery.append("MedicineItem.ColorR,");
        sqlQuery.append("MedicineItem.ColorG,");
        sqlQuery.append("MedicineItem.ColorB,");
        sqlQuery.append("MedicineItemClass.Class ");
        sqlQuery.append("FROM MedicineRegime ");
        sqlQuery.append("INNER JOIN MedicineItem ON MedicineItem.MedicineItemID=MedicineRegime.MedicineItemID ");
        // The left join keeps medicines without a class row. Each matching class row or active
        // regime adds its own holder, so one medicine can appear more than once.
        sqlQuery.append("LEFT OUTER JOIN MedicineItemClass ON MedicineItemClass.MedicineItemID=MedicineItem.MedicineItemID ");
        sqlQuery.append("WHERE MedicineRegime.StartDate<=? AND MedicineRegime.EndDate>=? AND MedicineRegime.RowState>1");

        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{DataUtils.formatDate(myMedicineTime), DataUtils.formatDate(myMedicineTime)});
            if (reader.moveToFirst()) {
                do {
                    itemList.add(new NonRegimeMedicineItemDataHolder(
                            reader.getString(0),
                            reader.getString(1),
                            Color.argb(reader.getInt(2), reader.getInt(3), reader.getInt(4), reader.getInt(5)),
                            defaultValue,
                            reader.isNull(6)?MedicineItemClasses.Normal:MedicineItemClasses.getFirstKey(reader.getInt(6))));
                } while (reader.moveToNext());
            }
        } catch (Exception e) {
            // Wrapping keeps the SQL exception as the cause, while callers only need to handle an
            // unchecked exception.
            throw new RuntimeException("Unable to select non-regime medicine items.", e);
        }
        finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return itemList;
    }
}
