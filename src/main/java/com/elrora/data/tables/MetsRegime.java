/*
 * Stores and reads the weekly exercise plan. Each plan row ties an activity and an intensity to a
 * week day, a start time and a duration in minutes. Inserts and edits run in their own transaction
 * and wrap any failure in a RuntimeException. Every read goes through select, which joins
 * activity, intensity and week day and orders by time of day. The remaining-items and message
 * methods filter plan items against the activities registered in MyMetsData.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.Units;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NotificationMessageDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The exercise plan: activities planned on week days, each with a start time and a duration.
 * Only the time of day of StartTime counts. RowState 0 marks a removed item.
 */
public class MetsRegime {

	/**
	 * Column indexes read in select follow this list: 0 activity ID, 1 activity name, 2 start
	 * time, 3 duration, 4 METs, 5 intensity name, 6 intensity ID, 7 plan row ID. The WeekDay join
	 * is used only for filtering by TagName, and each appended fragment must start with " AND".
	 */
	private static final String SelectMetsRegime = "SELECT MetsItem.MetsItemID,MetsItem.Name,MetsRegime.StartTime,MetsRegime.Duration,"
			+ "MetsItemIntensity.MetsValue,MetsItemIntensity.Name,MetsItemIntensity.MetsItemIntensityID,MetsRegime.MetsRegimeID FROM MetsRegime "
			+ "INNER JOIN MetsItem ON MetsItem.MetsItemID=MetsRegime.MetsItemID "
			+ "INNER JOIN MetsItemIntensity ON MetsItemIntensity.MetsItemIntensityID=MetsRegime.MetsItemIntensityID "
			+ "INNER JOIN WeekDay ON WeekDay.WeekDayID=MetsRegime.WeekDayID "
			+ "WHERE MetsRegime.RowState=1";

	/**
	 * Needed only by insertMetsRegime to make the new row ID; the other methods are static.
	 */
	private final Context context;

	public MetsRegime(Context context) {
		this.context = context;
	}

	public String insertMetsRegime(SQLiteDatabase db, String patientId, String metsItemId, String metsItemIntensityId, Date startTime, int durationMinutes, WeekDay weekDay) {
		String metsRegimeId = AbstractDbHelper.getCombGuid(context);
		Cursor reader = null;
		try {
			db.beginTransaction();
			// The week day row is looked up by its tag name inside the same transaction, so the
			// plan row is written with the stored WeekDayID.
			reader = db.rawQuery("SELECT WeekDayID FROM WeekDay WHERE TagName=?", new String[] { weekDay.getTagName() });
			reader.moveToFirst();
			ContentValues values = new ContentValues();
			values.put("MetsRegimeID", metsRegimeId);
			values.put("PatientID", patientId);
			values.put("MetsItemID", metsItemId);
			values.put("MetsItemIntensityID", metsItemIntensityId);
			values.put("WeekDayID", reader.getString(0));
			values.put("StartTime", DataUtils.formatDate(startTime));
			values.put("Duration", durationMinutes);
			db.insertOrThrow("MetsRegime", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert exercise plan item.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
		}
		// Reached only when the insert did not throw; the ID is made before the transaction so it
		// can be returned here.
		return metsRegimeId;
	}

	public static int updateMetsRegimeItem(SQLiteDatabase db, String metsRegimeId, String metsItemId, String metsItemIntensityId, Date startTime, int durationMinutes) {
		ContentValues values = new ContentValues();
		values.put("MetsItemID", metsItemId);
		values.put("MetsItemIntensityID", metsItemIntensityId);
		values.put("StartTime", DataUtils.formatDate(startTime));
		values.put("Duration", durationMinutes);
		return update(db, metsRegimeId, values);
	}

	/**
	 * The row stays in the table, but every query of this class requires RowState=1, so it no
	 * longer appears. Returns 0 when no row has the ID.
	 */
	public static int deleteMetsRegimeItem(SQLiteDatabase db, String metsRegimeId) {
		ContentValues values = new ContentValues();
		values.put("RowState", 0);
		return update(db, metsRegimeId, values);
	}

	/**
	 * Shared by the edit and the removal; returns the number of changed rows, 0 for an unknown ID.
	 */
	private static int update(SQLiteDatabase db, String metsRegimeId, ContentValues values) {
		int affectedRows;
		try {
			db.beginTransaction();
			affectedRows = db.update("MetsRegime", values, "MetsRegimeID=?", new String[] { metsRegimeId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update exercise plan item.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return affectedRows;
	}

	/**
	 * The plan item, or null when there is none.
	 */
	public static MetsRegimeItemDataHolder selectMetsRegimeItem(SQLiteDatabase db, String metsRegimeId) {
		List<MetsRegimeItemDataHolder> items = select(db, " AND MetsRegime.MetsRegimeID=?", metsRegimeId);
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * The items of the whole week.
	 */
	public static List<MetsRegimeItemDataHolder> selectMetsRegimeItems(SQLiteDatabase db) {
		return select(db, "");
	}

	/**
	 * The items of the week day, by time of day.
	 */
	public static List<MetsRegimeItemDataHolder> selectMetsRegimeItems(SQLiteDatabase db, WeekDay weekDay) {
		return select(db, " AND WeekDay.TagName=?", weekDay.getTagName());
	}

	/**
	 * The energy of each item is worked out with the latest weight and truncated to whole kcal.
	 */
	private static List<MetsRegimeItemDataHolder> select(SQLiteDatabase db, String where, String... args) {
		List<MetsRegimeItemDataHolder> items = new ArrayList<>();
		Cursor reader = null;
		// The weight is read once, for the current date, so every item in the list is priced at
		// the same weight.
		double weightKg = VarData.selectWeight(db, new Date(), Units.Kilogram);
		try {
			// With StartTime stored as yyyy-MM-dd HH:mm:ss, substr from position 12 (1-based in
			// SQLite) leaves HH:mm:ss, so items sort by time of day whatever date they were saved
			// with.
			reader = db.rawQuery(SelectMetsRegime + where + " ORDER BY substr(MetsRegime.StartTime,12)", args);
			while (reader.moveToNext()) {
				int duration = reader.getInt(3);
				double metsValue = reader.getDouble(4);
				// Energy is METs x kg x minutes / 60, cut to an int: 3.5 METs, 70 kg and 20
				// minutes give 81.67, stored as 81.
				items.add(new MetsRegimeItemDataHolder(reader.getString(0), reader.getString(1), DataUtils.stringToDate(reader.getString(2)),
						duration, (int) (metsValue * weightKg * duration / 60.0), metsValue, reader.getString(5), reader.getString(6), reader.getString(7)));
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select exercise plan.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return items;
	}

	/**
	 * Runs one query per week day passed; a day listed twice is counted twice, and no days give 0.
	 */
	public static int selectNumberOfExercisesInRegime(SQLiteDatabase db, WeekDay... weekDays) {
		int number = 0;
		for (WeekDay weekDay : weekDays)
			number += selectMetsRegimeItems(db, weekDay).size();
		return number;
	}

	/**
	 * The items of the date's week day whose activity has not been registered on that day.
	 */
	public static List<MetsRegimeItemDataHolder> selectRemainingMetsRegimeItems(SQLiteDatabase db, Calendar date) {
		List<String> registered = MyMetsData.selectRegisteredExerciseItems(db, DataUtils.getStartDayTime(date.getTime()), DataUtils.getEndDayTime(date.getTime()));
		List<MetsRegimeItemDataHolder> items = new ArrayList<>();
		for (MetsRegimeItemDataHolder item : selectMetsRegimeItems(db, DataUtils.getWeekDay(date.getTime()))) {
			// remove takes out one matching registration per plan item, so each registration
			// covers only one item. With one registration of an activity planned at 08:00 and
			// 18:00, the 08:00 item comes first in time order and counts as done, and the 18:00
			// item stays.
			if (!registered.remove(item.id))
				items.add(item);
		}
		return items;
	}

	/**
	 * A message for each item of the week day that starts at or before the time of day of
	 * timeLimit and whose activity is not among the registered ones, timed on timeLimit's day.
	 */
	public static List<NotificationMessageDataHolder> selectExerciseRegimeMessages(SQLiteDatabase db, WeekDay weekDay, Calendar timeLimit, List<String> registeredExerciseItems) {
		List<NotificationMessageDataHolder> messages = new ArrayList<>();
		for (MetsRegimeItemDataHolder item : selectMetsRegimeItems(db, weekDay)) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(item.getDate());
			// Both times are compared as minutes since midnight: an item at 07:30 (450) passes a
			// limit of 08:00 (480), but one at 08:15 (495) does not. contains leaves the list
			// unchanged, so one registration skips every item of that activity.
			if (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) <= timeLimit.get(Calendar.HOUR_OF_DAY) * 60 + timeLimit.get(Calendar.MINUTE)
					&& !registeredExerciseItems.contains(item.id)) {
				// Only the date moves to timeLimit's day; hour, minute and second keep the item's
				// start time.
				cal.set(timeLimit.get(Calendar.YEAR), timeLimit.get(Calendar.MONTH), timeLimit.get(Calendar.DAY_OF_MONTH));
				messages.add(new NotificationMessageDataHolder(item.name, -1, cal));
			}
		}
		return messages;
	}
}
