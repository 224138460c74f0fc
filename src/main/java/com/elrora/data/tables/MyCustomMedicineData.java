/*
 * Records doses of medicines taken outside a regime and reads them back. Each registration is a
 * MeasureEvent row holding the time, plus a MyCustomMedicineData row holding the medicine and the
 * amount, both written in one transaction. Edits change only the data row, which is found by the
 * event ID that insert returns. Reads go through select, which builds one holder per row with the
 * medicine's colour and class.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registrations of medicines taken outside a regime (e.g. insulin when needed), one MeasureEvent
 * each. An item without a MedicineItemClass row is of the Normal class.
 */
public class MyCustomMedicineData {

	/**
	 * Column indexes read in select follow this list. The text ends with a space after the
	 * RowState filter so that a fragment starting with "AND" or "ORDER BY" can be appended
	 * directly.
	 */
	private static final String SelectMyCustomMedicineData = "SELECT MedicineItem.MedicineItemID,MedicineItem.Name,"
			+ "MedicineItem.ColorA,MedicineItem.ColorR,MedicineItem.ColorG,MedicineItem.ColorB,MedicineItemClass.Class,"
			+ "MyCustomMedicineData.Val,MeasureEvent.MeasureEventID,MeasureEvent.DtTm FROM MeasureEvent "
			+ "INNER JOIN MyCustomMedicineData ON MyCustomMedicineData.MeasureEventID=MeasureEvent.MeasureEventID "
			+ "INNER JOIN MedicineItem ON MedicineItem.MedicineItemID=MyCustomMedicineData.MedicineItemID "
			+ "LEFT OUTER JOIN MedicineItemClass ON MedicineItemClass.MedicineItemID=MedicineItem.MedicineItemID "
			+ "WHERE MeasureEvent.RowState=1 ";

	/**
	 * Used only by the insert to make new IDs.
	 */
	private final Context context;

	public MyCustomMedicineData(Context context) {
		this.context = context;
	}

	/**
	 * Returns the ID of the new measure event.
	 */
	public String insertMyCustomMedicineData(SQLiteDatabase db, String medicineItemId, double value, Date date, String patientId) {
		String measureEventId = AbstractDbHelper.getCombGuid(context);
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("MeasureEventID", measureEventId);
			values.put("PatientID", patientId);
			values.put("DtTm", DataUtils.formatDate(date));
			// The event row goes in first because the data row refers to it by measureEventId; if
			// either insert throws, the transaction is not marked successful.
			db.insertOrThrow("MeasureEvent", null, values);
			values = new ContentValues();
			values.put("MyCustomMedicineDataID", AbstractDbHelper.getCombGuid(context));
			values.put("MeasureEventID", measureEventId);
			values.put("MedicineItemID", medicineItemId);
			values.put("Val", value);
			db.insertOrThrow("MyCustomMedicineData", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert medicine registration.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return measureEventId;
	}

	public static int updateMyCustomMedicineData(SQLiteDatabase db, String measureEventId, double value) {
		ContentValues values = new ContentValues();
		values.put("Val", value);
		return update(db, measureEventId, values);
	}

	public static int updateMyCustomMedicineData(SQLiteDatabase db, String measureEventId, String medicineItemId) {
		ContentValues values = new ContentValues();
		values.put("MedicineItemID", medicineItemId);
		return update(db, measureEventId, values);
	}

	/**
	 * Matches the data row by its MeasureEventID, so callers pass the ID that insert returned; the
	 * event time is not changed here. Returns 0 when no row matches.
	 */
	private static int update(SQLiteDatabase db, String measureEventId, ContentValues values) {
		int affectedRows;
		try {
			db.beginTransaction();
			affectedRows = db.update("MyCustomMedicineData", values, "MeasureEventID=?", new String[] { measureEventId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update medicine registration.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return affectedRows;
	}

	/**
	 * The latest registration of a medicine of the class, or null.
	 */
	public static NonRegimeMedicineItemDataHolder selectLastMyCustomMedicineData(SQLiteDatabase db, MedicineItemClasses medicineItemClass) {
		// Every non-removed registration is loaded newest first, with TS deciding between equal
		// times, then scanned in Java until the first one of the requested class.
		for (NonRegimeMedicineItemDataHolder item : select(db, "ORDER BY DtTm DESC, MeasureEvent.TS DESC")) {
			if (item.getMedicineItemClass() == medicineItemClass)
				return item;
		}
		return null;
	}

	/**
	 * The registrations between the dates, oldest first.
	 */
	public static List<NonRegimeMedicineItemDataHolder> selectMyCustomMedicineData(SQLiteDatabase db, Date startDate, Date endDate) {
		// Both bounds are inclusive and compared as text, in the form formatDate writes, which is
		// the same form insert stores.
		return select(db, "AND DtTm>=? AND DtTm<=? ORDER BY DtTm", DataUtils.formatDate(startDate), DataUtils.formatDate(endDate));
	}

	private static List<NonRegimeMedicineItemDataHolder> select(SQLiteDatabase db, String where, String... args) {
		List<NonRegimeMedicineItemDataHolder> items = new ArrayList<>();
		Cursor reader = null;
		try {
			reader = db.rawQuery(SelectMyCustomMedicineData + where, args);
			while (reader.moveToNext()) {
				// ColorA, ColorR, ColorG and ColorB are combined into one ARGB int. A null class,
				// from the outer join finding no MedicineItemClass row, becomes Normal.
				NonRegimeMedicineItemDataHolder item = new NonRegimeMedicineItemDataHolder(reader.getString(0), reader.getString(1),
						Color.argb(reader.getInt(2), reader.getInt(3), reader.getInt(4), reader.getInt(5)), reader.getDouble(7),
						reader.isNull(6) ? MedicineItemClasses.Normal : MedicineItemClasses.getFirstKey(reader.getInt(6)));
				// Val is used both as the amount passed to the constructor and as the actual
				// registration.
				item.setActualRegistrations(reader.getDouble(7));
				item.setPerformedRegisteredMeasureEventId(reader.getString(8));
				item.setMeasureEventTime(DataUtils.stringToCalendar(reader.getString(9)));
				items.add(item);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select medicine registrations.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return items;
	}
}
