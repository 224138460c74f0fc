package com.elrora.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The mobile's side of the synchronization. The change-log triggers (res/raw/triggers.sql) note
 * the table and key of every changed row; the rows are sent as they are now, one statement each,
 * and the server's statements are run on the local database.
 */
public class Synchronization {

	public static class ServerData {
		/**
		 * The statements, one SQL string each.
		 */
		public JSONArray statements = new JSONArray();
		/**
		 * The newest change-log entry the statements cover.
		 */
		long lastChangeLogId;
	}

	/**
	 * One INSERT OR REPLACE statement for each row in the change log, in the order of its latest
	 * change. A row no longer in its table is left out.
	 */
	public static ServerData getUpdatesInMobile(SQLiteDatabase db, Context context) {
		ServerData data = new ServerData();
		Cursor log = null;
		try {
			log = db.rawQuery("SELECT MAX(ChangeLogID) AS LastID,TableName,KeyName,KeyValue FROM ChangeLog "
					+ "GROUP BY TableName,KeyValue ORDER BY LastID", null);
			while (log.moveToNext()) {
				data.lastChangeLogId = log.getLong(0);
				// Table and key names come from the triggers; the key value is a parameter.
				Cursor row = db.rawQuery("SELECT * FROM " + log.getString(1) + " WHERE " + log.getString(2) + "=?",
						new String[] { log.getString(3) });
				if (row.moveToFirst()) {
					String[] values = new String[row.getColumnCount()];
					for (int i = 0; i < values.length; i++) {
						switch (row.getType(i)) {
						case Cursor.FIELD_TYPE_NULL:
							values[i] = "NULL";
							break;
						case Cursor.FIELD_TYPE_INTEGER:
							values[i] = Long.toString(row.getLong(i));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							values[i] = Double.toString(row.getDouble(i));
							break;
						default:
							values[i] = DatabaseUtils.sqlEscapeString(row.getString(i));
						}
					}
					data.statements.put("INSERT OR REPLACE INTO " + log.getString(1) + "(" + TextUtils.join(",", row.getColumnNames())
							+ ") VALUES(" + TextUtils.join(",", values) + ")");
				}
				row.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select the changes in the mobile.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, log);
		}
		return data;
	}

	/**
	 * The installation number of the latest synchronization, or null before the first one.
	 */
	public static String fetchLocalInstallationNumberInMobile(SQLiteDatabase db) {
		String installationNumber = null;
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT InstallationNumber FROM Sync ORDER BY rowid DESC LIMIT 1", null);
			if (reader.moveToFirst())
				installationNumber = reader.getString(0);
		} catch (Exception e) {
			throw new RuntimeException("Unable to select the installation number.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return installationNumber;
	}

	/**
	 * Runs the server's statements: every element of the result but the last two, which are the
	 * server time and the message. The change-log entries the server took, and those the
	 * statements themselves made, are removed, so that nothing is sent back.
	 */
	public static void applyServerUpdateOperationsToLocalDatabase(SQLiteDatabase db, Context context,
			ServerCommunication.SynchronizationData serverResult) {
		Cursor reader = null;
		try {
			db.beginTransaction();
			reader = db.rawQuery("SELECT IFNULL(MAX(ChangeLogID),0) FROM ChangeLog", null);
			reader.moveToFirst();
			long lastBefore = reader.getLong(0);
			for (int i = 0; i < serverResult.rawServerResult.length() - 2; i++)
				db.execSQL(serverResult.rawServerResult.getString(i));
			// With failsnoinsertfetch the server did not take the mobile's statements, so they stay.
			long sent = ServerCommunication.PROTOCOL_OK_MESSAGE.equals(serverResult.resultMessage)
					? serverResult.changesInMobile.lastChangeLogId : 0;
			db.delete("ChangeLog", "ChangeLogID<=? OR ChangeLogID>?", new String[] { Long.toString(sent), Long.toString(lastBefore) });
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			throw new RuntimeException("Unable to read the statements from the server.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
		}
	}
}
