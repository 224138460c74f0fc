/*
 * Records medicine intake as a MeasureEvent row paired with a MyMedicineData row, and reads back
 * which regime structures were registered in a date range. The insert overload without a value
 * looks up the structure's default value through MedicineRegime and then delegates to the full
 * insert. That insert writes both rows in one transaction on the passed database. The reader walks
 * events newest first and keeps only the first row it sees per structure ID, so the most recent
 * event's RowState decides whether that ID is returned.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyMedicineData {

	private final Context context;

	public MyMedicineData(Context context) {
		this.context = context;
	}

	/**
	 * Get medicine items that are registered within the time period
	 */
	public static List<String> selectRegisteredMedicineItems(SQLiteDatabase db, String startDateString, String endDateString) {
		// checkedIdList holds every structure ID already seen, whether or not it qualified;
		// medicineIdList holds only those whose newest row had a positive RowState.
		List<String> checkedIdList = new ArrayList<String>();
		List<String> medicineIdList = new ArrayList<String>();
		String sqlSelectCommand = "";
		Cursor selectCursor = null;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT MeasureEvent.RowState, MyMedicineData.MedicineRegimeStructureID FROM MeasureEvent ");
			sb.append("INNER JOIN MyMedicineData ON MyMedicineData.MeasureEventID=MeasureEvent.MeasureEventID ");
			// Both bounds are inclusive and bound as strings, so callers pass them in the same
			// format that insertMyMedicineData writes with DataUtils.formatDate.
			sb.append("WHERE DtTm>=? AND DtTm<=? ");
			// Newest-first order is what lets the first occurrence of an ID stand for its latest
			// event in the loop below.
			sb.append("ORDER BY MeasureEvent.TS DESC");

			sqlSelectCommand = sb.toString();
			selectCursor = db.rawQuery(sqlSelectCommand, new String[] { startDateString, endDateString });

			if (selectCursor.moveToFirst()) {
				do {
					String s = selectCursor.getString(1);

					// Example: rows for ID A arrive as RowState 0 (newest) then 1; A is marked
					// checked at the first row and not added, and the second row is skipped, so A
					// is left out.
					if (!checkedIdList.contains(s)) {
						checkedIdList.add(s);

						if (selectCursor.getInt(0) > 0) {
							medicineIdList.add(s);
						}
					}
				} while (selectCursor.moveToNext());
			}

			selectCursor.close();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select registred medicine items.", ex);
		} finally {
			AbstractDbHelper.closeQuietly(db, selectCursor);
		}

		return medicineIdList;
	}

	/**
	 * Insert medicine with default value.
	 */
	public String insertMyMedicineData(SQLiteDatabase db, String medicineRegimeStructureID, Date date, String patientId) {
		// The default value is read from the same db before the insert transaction begins.
		return insertMyMedicineData(db, medicineRegimeStructureID, date, MedicineRegime.selectMedicineRegimeStructureDefaultValue(db, medicineRegimeStructureID), patientId);
	}

	/**
	 * Insert medicine data
	 */
	public String insertMyMedicineData(SQLiteDatabase db, String medicineRegimeStructureID, Date date, double val, String patientId) {
		// Get guid for measure event
		String guidMeasureEvent = "";

		try {
			// Both inserts share this transaction; if either throws, setTransactionSuccessful is
			// never reached and ending the transaction rolls back the event row too.
			db.beginTransaction();

			ContentValues content = new ContentValues();

			// Get id and save event
			guidMeasureEvent = AbstractDbHelper.getCombGuid(context);
			content.put("MeasureEventID", guidMeasureEvent);
			content.put("PatientID", patientId);
			content.put("DtTm", DataUtils.formatDate(date));

			// A returned row id below 1 is treated as failure: the event ID is cleared and no
			// medicine row is written.
			if ((int) db.insertOrThrow("MeasureEvent", null, content) < 1) {
				guidMeasureEvent = "";
			}
			else {
				// Save medicine for measure event
				content = new ContentValues();
				content.put("MyMedicineDataID", AbstractDbHelper.getCombGuid(context));
				// The medicine row is tied to its event by reusing the event's GUID.
				content.put("MeasureEventID", guidMeasureEvent);
				content.put("MedicineRegimeStructureID", medicineRegimeStructureID);
				content.put("Val", val);

				db.insertOrThrow("MyMedicineData", null, content);
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to insert medicine data.", ex);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		// Returns the new event ID, or an empty string when the event insert gave a row id below
		// 1.
		return guidMeasureEvent;
	}
}
