package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;

/**
 * Reads the units of the Unit table.
 */
public class Unit {

	/**
	 * The unit the database stores values of the measurement type in (the unit of its Var row).
	 * AllBloodGlucose has a Var row of its own.
	 */
	public static Units selectVarDBUnitID(SQLiteDatabase db, MeasurementType measurementType) throws Exception {
		String unitTag = null;
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT Unit.TagName FROM Var INNER JOIN Unit ON Unit.UnitID=Var.UnitID WHERE Var.TagName=?",
					new String[] { measurementType.getTagName() });
			if (reader.moveToFirst())
				unitTag = reader.getString(0);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		if (unitTag == null)
			throw new Exception("The unit of measurement type tagname " + measurementType.getTagName() + " was not found.");
		return Units.getFirstKey(unitTag);
	}

	/**
	 * The number of decimals values in the unit are shown with, 0 when the unit has no row.
	 */
	public static int selectUnitDecimals(SQLiteDatabase db, Units unit) {
		int decimals = 0;
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT Decimals FROM Unit WHERE TagName=?", new String[] { unit.getTagName() });
			if (reader.moveToFirst())
				decimals = reader.getInt(0);
		} catch (Exception e) {
			throw new RuntimeException("Unable to select unit decimals.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return decimals;
	}
}
