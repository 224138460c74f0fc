/*
 * Stores timed reminders per measurement variable in the Reminder table and turns due ones into
 * notification messages. selectReminderMessages reads active reminders (RowState 1) from midnight
 * of the given day up to the given time. It then disables each one that an existing registration
 * follows and builds a message for each of the rest from the measurement type's string resource.
 * insertReminder resolves the Var by tag name and adds a reminder row in one transaction.
 * Disabling sets RowState to 0 rather than deleting the row.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.NotificationMessageDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Reminder {

	private final Context context;

	public Reminder(Context context) {
		this.context = context;
	}

	/**
	 * Get list of available reminder entries from the start of the day up to the given time.
	 */
	public List<NotificationMessageDataHolder> selectReminderMessages(SQLiteDatabase db, Calendar calendarDate, List<ValueDataHolder> existingRegistrations) {
		// The three lists are parallel and indexed together, so every removal must take the same
		// index out of all three.
		List<String> reminderIdList = new ArrayList<String>();
		List<Calendar> dtTmList = new ArrayList<Calendar>();
		List<String> tagNameList = new ArrayList<String>();
		List<String> reminderIdRemoveList = new ArrayList<String>();
		Cursor selectCursor = null;

		try {
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(calendarDate.getTime());

			// The window runs from midnight of calendarDate's day up to calendarDate itself.
			startCal.set(Calendar.HOUR_OF_DAY, 0);
			startCal.set(Calendar.MINUTE, 0);
			startCal.set(Calendar.SECOND, 0);

			Calendar endCal = Calendar.getInstance();
			endCal.setTime(calendarDate.getTime());

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT Reminder.ReminderID, Reminder.DtTm, Var.TagName FROM Var ");
			sb.append("INNER JOIN Reminder ON Reminder.VarID=Var.VarID ");
			sb.append("WHERE Reminder.RowState=? AND Reminder.DtTm>=? AND Reminder.DtTm<=?");

			selectCursor = db.rawQuery(sb.toString(), new String[] { "1", DataUtils.formatDate(startCal.getTime()), DataUtils.formatDate(endCal.getTime()) });

			if (selectCursor.moveToFirst()) {
				do {
					reminderIdList.add(selectCursor.getString(0));
					dtTmList.add(DataUtils.stringToCalendar(selectCursor.getString(1)));
					tagNameList.add(selectCursor.getString(2));
				} while (selectCursor.moveToNext());
			}

			selectCursor.close();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select reminders.", ex);
		} finally {
			AbstractDbHelper.closeQuietly(db, selectCursor);
		}

		// Loop trough existing registrations and remove reminder entries where registration exist
		for (int i = reminderIdList.size() - 1; i >= 0; i--) {
			for (ValueDataHolder valueDataHolder : existingRegistrations) {
				// Only times are compared, not measurement types; example: a reminder at 08:00 is
				// dropped by a registration at 08:15 but kept if the only registration is at
				// exactly 08:00.
				if (valueDataHolder.getCalendar().after(dtTmList.get(i))) {
					reminderIdRemoveList.add(reminderIdList.get(i));
					reminderIdList.remove(i);
					dtTmList.remove(i);
					tagNameList.remove(i);
					break;
				}
			}
		}

		// Disabling happens after the read, each reminder in its own transaction, so it is skipped
		// in later calls by the RowState=1 filter.
		for (String reminderId : reminderIdRemoveList) {
			removeReminder(db, reminderId);
		}

		List<NotificationMessageDataHolder> messageList = new ArrayList<NotificationMessageDataHolder>();

		for (int i = 0; i < reminderIdList.size(); i++) {
			// The message text comes from the string resource of the MeasurementType matching the
			// stored tag name.
			messageList.add(new NotificationMessageDataHolder(context.getString(MeasurementType.getTypeByTagName(tagNameList.get(i)).getResourceId()), -1, dtTmList.get(i)));
		}

		return messageList;
	}

	/**
	 * Insert a new reminder
	 */
	public static String insertReminder(SQLiteDatabase db, MeasurementType tagName, Date dtTm, Context context) {
		String guid = "";
		Cursor selectCursor = null;

		try {
			db.beginTransaction();

			String varId = "";
			String sql = "SELECT VarID FROM Var WHERE Var.TagName=?";

			// The Var lookup and the insert share one transaction; with no matching Var nothing is
			// inserted and an empty ID is returned.
			selectCursor = db.rawQuery(sql, new String[] { tagName.getTagName() });

			if (selectCursor.moveToFirst()) {
				varId = selectCursor.getString(0);
			}

			if (varId.length() > 0) {
				ContentValues content = new ContentValues();
				// The GUID is kept while being stored so the caller receives the inserted
				// reminder's ID.
				content.put("ReminderID", (guid = AbstractDbHelper.getCombGuid(context)));
				content.put("VarID", varId);
				content.put("DtTm", DataUtils.formatDate(dtTm));

				// A row id below 1 is treated as failure and clears the returned ID.
				if (db.insertOrThrow("Reminder", null, content) < 1) {
					guid = "";
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to insert reminder.", ex);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db, selectCursor);
		}

		return guid;
	}

	/**
	 * Disable existing reminder
	 */
	private static int removeReminder(SQLiteDatabase db, String guid) {
		int updateCount;

		try {
			db.beginTransaction();

			ContentValues content = new ContentValues();
			// The row is kept and only marked inactive, which is enough for selectReminderMessages
			// to ignore it.
			content.put("RowState", 0);

			updateCount = db.update("Reminder", content, "ReminderID=?", new String[] { guid });

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to remove reminder.", ex);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return updateCount;
	}
}
