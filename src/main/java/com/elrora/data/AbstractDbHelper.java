package com.elrora.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrora.configuration.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base of the database helper. A new database is created from the schema and reference data in
 * res/raw/schema.sql and the change-log triggers in res/raw/triggers.sql, one statement a line.
 */
public abstract class AbstractDbHelper extends SQLiteOpenHelper {

	private final Context context;
	private final ProgressUpdater progressUpdater;
	protected Configuration configuration;
	/**
	 * The folder of the database file, with a trailing separator.
	 */
	protected String dbPath;

	public AbstractDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
							Configuration configuration, ProgressUpdater progressUpdater) {
		super(context, name, factory, version);
		this.context = context;
		this.configuration = configuration;
		this.progressUpdater = progressUpdater;
		this.dbPath = context.getDatabasePath(name).getParent() + File.separator;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		List<String> statements = readStatements(R.raw.schema);
		statements.addAll(readStatements(R.raw.triggers));
		for (int i = 0; i < statements.size(); i++) {
			db.execSQL(statements.get(i));
			if (progressUpdater != null)
				progressUpdater.onProgress(i + 1, statements.size());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 3 is the first version this helper creates, so there is nothing to upgrade.
	}

	/**
	 * Creates the triggers that fill the change log, after something has dropped them.
	 */
	protected void createTriggers(SQLiteDatabase db) {
		for (String statement : readStatements(R.raw.triggers))
			db.execSQL(statement);
	}

	private List<String> readStatements(int resourceId) {
		List<String> statements = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resourceId), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("--"))
					statements.add(line);
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to read the database script.", e);
		}
		return statements;
	}

	/**
	 * Closes the cursor. The database is the helper's one shared connection, which callers and
	 * other threads go on using after this returns, so it stays open.
	 */
	public static void closeQuietly(SQLiteDatabase db, Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Ends the innermost transaction; an outer transaction stays open, and so does the database.
	 */
	public static void endTransactionAndCloseQuietly(SQLiteDatabase db) {
		endTransactionAndCloseQuietly(db, null);
	}

	public static void endTransactionAndCloseQuietly(SQLiteDatabase db, Cursor cursor) {
		db.endTransaction();
		closeQuietly(db, cursor);
	}

	/**
	 * A GUID whose last 12 hex digits are the current time in milliseconds, so that GUIDs made
	 * later sort later in that part.
	 */
	public static String getCombGuid(Context context) {
		String guid = UUID.randomUUID().toString();
		return guid.substring(0, 24) + String.format("%012x", System.currentTimeMillis());
	}
}
