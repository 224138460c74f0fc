/*
 * Records exercises and reads back exercises, pedometer steps and their energy. An exercise is
 * written as a MeasureEvent row plus a MyMetsData row in one transaction, and is edited by the
 * returned event ID. The private selectMyMetsData reads exercises and prices each one at the
 * weight of its own day. selectDailySumSteps sums a day's step values and prices them with the
 * stride length setting, and selectDailySumEnergyExpenditure adds both per day. The
 * registered-activity lists feed MetsRegime, which matches them against the plan.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.IntensityItemDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The exercises the patient has done (MyMetsData, one MeasureEvent each) and the pedometer steps
 * (VarData of PedometerSteps). The energy of an exercise is METs x weight (kg) x hours, with the
 * weight of its day.
 */
public class MyMetsData {

	/**
	 * The text ends with "AND ", so each fragment appended to it must begin with a condition.
	 * Column indexes in the private selectMyMetsData follow this list.
	 */
	private static final String SelectMyMetsData = "SELECT MetsItem.MetsItemID,MetsItem.Name,MeasureEvent.MeasureEventID,MeasureEvent.DtTm,"
			+ "MyMetsData.Duration,MetsItemIntensity.MetsValue,MetsItemIntensity.Name,MetsItemIntensity.MetsItemIntensityID FROM MeasureEvent "
			+ "INNER JOIN MyMetsData ON MyMetsData.MeasureEventID=MeasureEvent.MeasureEventID "
			+ "INNER JOIN MetsItem ON MetsItem.MetsItemID=MyMetsData.MetsItemID "
			+ "INNER JOIN MetsItemIntensity ON MetsItemIntensity.MetsItemIntensityID=MyMetsData.MetsItemIntensityID "
			+ "WHERE MeasureEvent.RowState=1 AND ";

	/**
	 * Used only by the insert to make new IDs.
	 */
	private final Context context;

	public MyMetsData(Context context) {
		this.context = context;
	}

	public String insertMyMetsData(SQLiteDatabase db, Date date, int durationMinutes, String metsItemId, String metsItemIntensityId, String patientId) {
		String measureEventId = AbstractDbHelper.getCombGuid(context);
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("MeasureEventID", measureEventId);
			values.put("PatientID", patientId);
			values.put("DtTm", DataUtils.formatDate(date));
			// The event row is inserted first because the data row refers to it by measureEventId;
			// a failure in either insert leaves the transaction unmarked.
			db.insertOrThrow("MeasureEvent", null, values);
			values = new ContentValues();
			values.put("MyMetsDataID", AbstractDbHelper.getCombGuid(context));
			values.put("MeasureEventID", measureEventId);
			values.put("MetsItemID", metsItemId);
			values.put("MetsItemIntensityID", metsItemIntensityId);
			values.put("Duration", durationMinutes);
			db.insertOrThrow("MyMetsData", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert exercise.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return measureEventId;
	}

	public static int updateMyMetsData(SQLiteDatabase db, String measureEventId, int durationMinutes, String metsItemIntensityId) {
		int affectedRows;
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("Duration", durationMinutes);
			values.put("MetsItemIntensityID", metsItemIntensityId);
			// Changes the duration and intensity of the exercise found by its event ID; the
			// activity and the time stay as they are. Returns 0 when no row matches.
			affectedRows = db.update("MyMetsData", values, "MeasureEventID=?", new String[] { measureEventId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update exercise.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return affectedRows;
	}

	/**
	 * The exercises between the dates, in time order.
	 */
	public static List<MetsItemDataDataHolder> selectMyMetsData(SQLiteDatabase db, Date startDate, Date endDate) {
		return selectMyMetsData(db, "DtTm>=? AND DtTm<=? ORDER BY DtTm", DataUtils.formatDate(startDate), DataUtils.formatDate(endDate));
	}

	/**
	 * The exercise of the measure event, or null.
	 */
	public static MetsItemDataDataHolder selectMyMetsData(SQLiteDatabase db, String measureEventId) {
		// An unknown or removed event gives an empty list, and so null.
		List<MetsItemDataDataHolder> items = selectMyMetsData(db, "MeasureEvent.MeasureEventID=?", measureEventId);
		return items.isEmpty() ? null : items.get(0);
	}

	private static List<MetsItemDataDataHolder> selectMyMetsData(SQLiteDatabase db, String where, String... args) {
		List<MetsItemDataDataHolder> items = new ArrayList<>();
		List<Double> metsValues = new ArrayList<>();
		Cursor reader = null;
		try {
			reader = db.rawQuery(SelectMyMetsData + where, args);
			while (reader.moveToNext()) {
				// Energy is passed as 0 here and set after the cursor is closed. The METs go into
				// a parallel list at the same index as the item.
				items.add(new MetsItemDataDataHolder(reader.getString(0), reader.getString(1), reader.getString(2),
						DataUtils.stringToDate(reader.getString(3)), reader.getInt(4), 0, reader.getString(6), reader.getString(7)));
				metsValues.add(reader.getDouble(5));
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select exercises.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		for (int i = 0; i < items.size(); i++) {
			MetsItemDataDataHolder item = items.get(i);
			// Each item uses the weight of its own date: 6 METs, 80 kg and 45 minutes give 6 x 80
			// x 45 / 60 = 360 kcal, kept as a double without truncation.
			item.energyExpenditure = metsValues.get(i) * VarData.selectWeight(db, item.getDate(), Units.Kilogram) * item.duration / 60.0;
		}
		return items;
	}

	/**
	 * The energy (kcal) of the exercises and steps of each day from the start date's day to the end
	 * date's day, and one more entry for the day after, which callers expect at the end of the list.
	 */
	public static List<ValueDataHolder> selectDailySumEnergyExpenditure(SQLiteDatabase db, Date startDate, Date endDate) {
		List<ValueDataHolder> values = new ArrayList<>();
		Calendar day = Calendar.getInstance();
		// The loop starts at the beginning of startDate's day, and the bound is the end of
		// endDate's day moved one day on. For Monday 10:00 to Wednesday 09:00 the bound lies on
		// Thursday, so Monday, Tuesday, Wednesday and Thursday each get an entry, and Friday's
		// start ends the loop.
		day.setTime(DataUtils.getStartDayTime(startDate));
		Calendar end = Calendar.getInstance();
		end.setTime(DataUtils.getEndDayTime(endDate));
		end.add(Calendar.DATE, 1);
		while (day.before(end)) {
			Date dayEnd = DataUtils.getEndDayTime(day.getTime());
			// Each day's total is the energy of its steps, at the weight of that day's end, plus
			// the energy of every exercise of the day.
			double energy = selectDailySumSteps(db, dayEnd).energy;
			for (MetsItemDataDataHolder item : selectMyMetsData(db, day.getTime(), dayEnd))
				energy += item.energyExpenditure;
			// day is cloned because it is moved on after each entry; the ID is empty because the
			// sum has no row of its own.
			values.add(new ValueDataHolder("", MeasurementType.ExerciseEnergy.getTagName(), (Calendar) day.clone(), energy, Units.KiloCalorie));
			day.add(Calendar.DATE, 1);
		}
		return values;
	}

	/**
	 * The steps registered on the date's day, their energy, and the latest step registration of
	 * the day ("" when there is none).
	 */
	public static DailyStepsEnergyDataHolder selectDailySumSteps(SQLiteDatabase db, Date date) {
		return selectDailySumSteps(db, DataUtils.getStartDayTime(date), DataUtils.getEndDayTime(date));
	}

	/**
	 * The steps registered between the dates, with their energy at the weight of the end date.
	 */
	public static DailyStepsEnergyDataHolder selectDailySumSteps(SQLiteDatabase db, Date startDate, Date endDate) {
		int steps = 0;
		String measureEventId = "";
		Cursor reader = null;
		try {
			// Rows come newest first, so the first row gives the event ID of the latest step
			// registration.
			reader = db.rawQuery("SELECT MeasureEvent.MeasureEventID,VarData.Val FROM MeasureEvent "
					+ "INNER JOIN VarData ON VarData.MeasureEventID=MeasureEvent.MeasureEventID "
					+ "INNER JOIN Var ON Var.VarID=VarData.VarID "
					+ "WHERE Var.TagName=? AND MeasureEvent.RowState=1 AND DtTm>=? AND DtTm<=? ORDER BY DtTm DESC",
					new String[] { MeasurementType.PedometerSteps.getTagName(), DataUtils.formatDate(startDate), DataUtils.formatDate(endDate) });
			if (reader.moveToFirst()) {
				measureEventId = reader.getString(0);
				do {
					// Each value is cut to an int before it is added: 1200.7 and 800.4 give 2000
					// steps.
					steps += (int) reader.getDouble(1);
				} while (reader.moveToNext());
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select steps.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		// With no rows, steps are 0 and the event ID stays "", but energy is still worked out for
		// 0 steps.
		return new DailyStepsEnergyDataHolder(steps, getStepsEnergyExpenditure(db, steps, endDate), measureEventId, endDate);
	}

	/**
	 * The activities the patient has done most often first.
	 */
	public static List<MetsItemDataDataHolder> selectFrequentlyUsedMetsItems(SQLiteDatabase db) {
		List<MetsItemDataDataHolder> items = new ArrayList<>();
		Cursor reader = null;
		try {
			// Only activities with at least one non-removed registration appear. COUNT per
			// activity sets the order, and equal counts come back in no set order.
			reader = db.rawQuery("SELECT MetsItem.MetsItemID,MetsItem.Name,MetsItem.TagName,COUNT(0) AS Uses FROM MyMetsData "
					+ "INNER JOIN MeasureEvent ON MeasureEvent.MeasureEventID=MyMetsData.MeasureEventID "
					+ "INNER JOIN MetsItem ON MetsItem.MetsItemID=MyMetsData.MetsItemID "
					+ "WHERE MeasureEvent.RowState=1 GROUP BY MetsItem.MetsItemID,MetsItem.Name,MetsItem.TagName ORDER BY Uses DESC", null);
			while (reader.moveToNext())
				items.add(new MetsItemDataDataHolder(reader.getString(0), reader.getString(1), reader.getString(2)));
		} catch (Exception e) {
			throw new RuntimeException("Unable to select frequently used activities.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return items;
	}

	/**
	 * Delegates to MetsItem.
	 */
	public static String selectMetItemId(SQLiteDatabase db, String metsTagName) {
		return MetsItem.selectMetsItemId(db, metsTagName);
	}

	/**
	 * The intensities of the activity, lightest first.
	 */
	public static List<IntensityItemDataHolder> selectMetsItemIntensity(SQLiteDatabase db, String metsItemId) {
		List<IntensityItemDataHolder> intensities = new ArrayList<>();
		Cursor reader = null;
		try {
			// An activity without intensities gives an empty list.
			reader = db.rawQuery("SELECT MetsItemIntensityID,Name,TagName,MetsValue FROM MetsItemIntensity WHERE MetsItemID=? ORDER BY MetsValue",
					new String[] { metsItemId });
			while (reader.moveToNext())
				intensities.add(new IntensityItemDataHolder(reader.getString(0), reader.getString(1), reader.getString(2), reader.getDouble(3)));
		} catch (Exception e) {
			throw new RuntimeException("Unable to select intensities.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return intensities;
	}

	/**
	 * The activities registered between the dates (yyyy-MM-dd HH:mm:ss).
	 */
	public static List<String> selectRegisteredExerciseItems(SQLiteDatabase db, String startDate, String endDate) {
		List<String> items = new ArrayList<>();
		Cursor reader = null;
		try {
			// Returns one entry per registration, so an activity done twice is listed twice;
			// MetsRegime.selectRemainingMetsRegimeItems relies on this to match one registration
			// per plan item.
			reader = db.rawQuery("SELECT MyMetsData.MetsItemID FROM MyMetsData "
					+ "INNER JOIN MeasureEvent ON MeasureEvent.MeasureEventID=MyMetsData.MeasureEventID "
					+ "WHERE MeasureEvent.RowState=1 AND DtTm>=? AND DtTm<=?", new String[] { startDate, endDate });
			while (reader.moveToNext())
				items.add(reader.getString(0));
		} catch (Exception e) {
			throw new RuntimeException("Unable to select registered exercises.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return items;
	}

	public static List<String> selectRegisteredExerciseItems(SQLiteDatabase db, Date startDate, Date endDate) {
		return selectRegisteredExerciseItems(db, DataUtils.formatDate(startDate), DataUtils.formatDate(endDate));
	}

	/**
	 * Prices the steps at the current date's weight.
	 */
	public static double getStepsEnergyExpenditure(SQLiteDatabase db, int steps) {
		return getStepsEnergyExpenditure(db, steps, new Date());
	}

	/**
	 * The energy (kcal) of the steps at the weight of the date and the stride length setting.
	 */
	public static double getStepsEnergyExpenditure(SQLiteDatabase db, int steps, Date date) {
		// The stride length comes from Setting.selectSetting, which falls back to the setting
		// type's default when no row exists.
		return DataUtils.calculateStepsEnergyExpenditure(VarData.selectWeight(db, date, Units.Kilogram), steps,
				Setting.selectSetting(db, SettingType.Stridelength));
	}
}
