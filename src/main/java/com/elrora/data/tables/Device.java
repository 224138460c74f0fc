/*
 * Stores readings from a paired device for a patient. The device row is found or created by
 * patient and MAC address, where the MAC address is kept as TagName. Blood pressure or glucose
 * records are then written as measure events linked to that device. Each reading becomes a
 * MeasureEvent row, a DeviceMeasureEvent row tying it to the device, and a VarData row holding the
 * value converted to its Var's unit. Before each insert, isDuplicate looks for a stored reading
 * from the same device, patient and time, so a repeated sync skips readings already stored. The
 * batch methods need insertDevice to have run first, since they throw when no device row matches.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.DeviceInterfaceType;
import com.elrora.data.DeviceType;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.DeviceBloodGlucoseRecordDataHolder;
import com.elrora.data.dataholders.DeviceBloodPressureRecordDataHolder;
import com.elrora.data.dataholders.NameDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class for accessing device information in the Diabetes database.
 */
public class Device {

	/**
	 * Used only to generate comb GUIDs for the IDs of new rows.
	 */
	private final Context context;

	/**
	 * Constructor. Takes application context as argument.
	 *
	 * @param contextArg application context
	 */
	public Device(Context contextArg) {
		this.context = contextArg;
	}

	/**
	 * Inserts a new or updated entry into the Device table.
	 *
	 * @param db SQLite database
	 * @param patientId patient id
	 * @param deviceInterfaceType device interface type, see {@link com.elrora.data.DeviceInterfaceType}
	 * @param deviceType device type, see {@link com.elrora.data.DeviceType}
	 * @param serialNumber serial number
	 * @param deviceMacAddress MAC address of the device
	 * @return the ID of the new entry, or an empty string if something went wrong during insert
	 */
	public String insertDevice(SQLiteDatabase db, String patientId, DeviceInterfaceType deviceInterfaceType, DeviceType deviceType, String serialNumber, String deviceMacAddress) {
		// The lookup runs before the transaction begins. A non-empty ID sends this call down the
		// update path, so this method never adds a second row for the same patient and MAC
		// address.
		String deviceId = selectDeviceId(db, patientId, deviceMacAddress);
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("DeviceInterfaceType", 2);
			values.put("DeviceType", 2);
			values.put("SerialNumber", serialNumber);

			// The update path writes only the type and serial number columns, since PatientID and
			// TagName already match the lookup keys.
			if (deviceId.length() > 0) {
				db.update("Device", values, "DeviceID=?", new String[] { deviceId });
			} else {
				deviceId = AbstractDbHelper.getCombGuid(this.context);
				values = new ContentValues();
				values.put("DeviceID", deviceId);
				values.put("PatientID", patientId);
				values.put("TagName", deviceMacAddress);
				values.put("DeviceInterfaceType", 2);
				values.put("DeviceType", 2);
				values.put("SerialNumber", serialNumber);
				// insertOrThrow throws on a failed insert, and the catch wraps that exception. A
				// row ID below 1 makes the method return an empty string instead of the new GUID.
				long id = db.insertOrThrow("Device", null, values);
				if (id < 1) {
					deviceId = "";
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert device.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return deviceId;
	}

	/**
	 * Inserts all device blood pressure records into the database as new measure events.
	 *
	 * @param db SQLite database
	 * @param patientId patient id
	 * @param bpRecordList list of blood pressure records from the device
	 * @param deviceMacAddress MAC address of the device
	 * @return A list of all inserted measure event ID's
	 */
	public List<String> insertDeviceBpRecords(SQLiteDatabase db, String patientId, List<DeviceBloodPressureRecordDataHolder> bpRecordList, String deviceMacAddress) {

		List<String> measureEventIdList = new ArrayList<>();

		try {
			db.beginTransaction();

			// The device lookup runs inside the transaction, so it sees the same database state as
			// the inserts that follow.
			String deviceId = selectDeviceId(db, patientId, deviceMacAddress);

			// A missing device aborts the whole batch before any record is written.
			if (deviceId.length() == 0) {
				throw new IllegalArgumentException("The device does not exist in the Device table.");
			}

			String id;
			for (final DeviceBloodPressureRecordDataHolder record : bpRecordList) {
				// Average records are skipped, so only individual readings are stored.
				if (record.isAvg)
					continue;


					// Each of the three values is checked and inserted separately as its own
					// measure event. For example, one non-average record with nothing stored yet
					// adds three IDs in the order diastolic, systolic, pulse. If a diastolic
					// reading at that time already exists, only two IDs are added.
					if(!isDuplicate(db, deviceId, patientId, MeasurementType.DiastolicBp,record.measureTime)) {
						id = insertData(db, patientId, deviceId, MeasurementType.DiastolicBp, Units.MillimeterHg, record.measureTime, record.diastolicValue);
						if (id.length() > 0) {
							measureEventIdList.add(id);
						}
					}

					if(!isDuplicate(db,deviceId,patientId,MeasurementType.SystolicBp,record.measureTime)) {

						id = insertData(db, patientId, deviceId, MeasurementType.SystolicBp, Units.MillimeterHg, record.measureTime, record.systolicValue);
							if (id.length() > 0) {
							measureEventIdList.add(id);
						}
				    }

				  if   (!isDuplicate(db,deviceId,patientId,MeasurementType.Pulse,record.measureTime)) {
						id = insertData(db, patientId, deviceId, MeasurementType.Pulse, Units.BeatsPerMinute, record.measureTime, record.pulseValue);
						if (id.length() > 0) {
							measureEventIdList.add(id);
						  }
					}
			}

			// Reached only after every record is processed. An exception in any one record skips
			// this call for the whole batch.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert blood pressure records, from device, into the database.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return measureEventIdList;
	}

	/**
	 *
	 * Inserts all device blood glucose records into the database as new measure events.
	 *
	 * @param db SQLite database
	 * @param patientId patient id
	 * @param bgRecordList list of blood glucose records from the device
	 * @param deviceMacAddress MAC address of the device
	 * @return A list of all inserted measure event ID's
	 */
	public List<String> insertDeviceBgRecords(SQLiteDatabase db, String patientId, List<DeviceBloodGlucoseRecordDataHolder> bgRecordList, String deviceMacAddress) {

		List<String> measureEventIdList = new ArrayList<>();

		try {
			db.beginTransaction();

			String deviceId = selectDeviceId(db, patientId, deviceMacAddress);

			if (deviceId.length() == 0) {
				throw new IllegalArgumentException("The device does not exist in the Device table.");
			}

			String id;
			for (final DeviceBloodGlucoseRecordDataHolder record : bgRecordList) {
				// The record type selects the measurement type. A record of any other type matches
				// none of the three branches and is not stored.
				if (record.type == DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.Fasting) {

					if(!isDuplicate(db, deviceId, patientId, MeasurementType.FastingBG,record.measureTime)) {
						id = insertData(db, patientId, deviceId, MeasurementType.FastingBG, Units.MilligramsPerDeciliter, record.measureTime, record.value);
						if (id.length() > 0) {
							measureEventIdList.add(id);
						}
					}
				} else if (record.type == DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.PostPrandial) {
					if(!isDuplicate(db, deviceId, patientId, MeasurementType.PostprandialBG,record.measureTime)) {
						id = insertData(db, patientId, deviceId, MeasurementType.PostprandialBG, Units.MilligramsPerDeciliter, record.measureTime, record.value);
						if (id.length() > 0) {
							measureEventIdList.add(id);
						}
					}
				} else if (record.type == DeviceBloodGlucoseRecordDataHolder.BloodGlucoseType.NonSpecefied)
					if(!isDuplicate(db, deviceId, patientId, MeasurementType.NonspecifiedBG,record.measureTime)) {
					id = insertData(db, patientId, deviceId, MeasurementType.NonspecifiedBG, Units.MilligramsPerDeciliter, record.measureTime, record.value);
					if (id.length() > 0) {
						measureEventIdList.add(id);
					}
				}
			}
			db.setTransactionSuccessful();
		}	catch (Exception e) {
				throw new RuntimeException("Unable to insert blood pressure records, from device, into the database.", e);
		   } finally {
					AbstractDbHelper.endTransactionAndCloseQuietly(db);
			 }

		return measureEventIdList;
	}

	/**
	 * Returns the DeviceID of the first row matching the patient and TagName, or an empty string
	 * when none matches. Callers test the length to choose between insert and update, or to reject
	 * a batch.
	 */
	private static String selectDeviceId(SQLiteDatabase db, String patientId, String deviceMacAddress) {
		String deviceId = "";
		Cursor reader = db.rawQuery("SELECT DeviceID FROM Device WHERE PatientID=? AND TagName=?", new String[] { patientId, deviceMacAddress });
		if (reader.moveToFirst()) {
			deviceId = reader.getString(0);
		}
		reader.close();
		return deviceId;
	}

	/**
	 * Counts stored readings from this device at the same formatted time, restricted by Var tag,
	 * and returns true when the count is above zero.
	 */
	private static boolean isDuplicate(SQLiteDatabase db, String deviceId, String patientId, MeasurementType measurementType, Date measurementTime) {

		boolean isDuplicate = false;

		boolean isBg = false;
		List<NameDataHolder> bgTypes = VarData.selectBloodGlucoseTypes();
		List<String> argsList = new ArrayList<String>();
		StringBuilder sqlQuery = new StringBuilder();

		// Decides whether the requested measurement type is one of the blood glucose types listed
		// by VarData.
		for (final NameDataHolder gType : bgTypes) {
			if(gType.tagName.equals(measurementType.getTagName())) {
				isBg = true;
				break;
			}
		}

		argsList.add(deviceId);
		sqlQuery.append("SELECT COUNT(0) FROM DeviceMeasureEvent ");
		sqlQuery.append("INNER JOIN MeasureEvent ON DeviceMeasureEvent.MeasureEventID=MeasureEvent.MeasureEventID ");
		sqlQuery.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
		sqlQuery.append("INNER JOIN Var ON VarData.VarID=Var.VarID ");
		sqlQuery.append("WHERE DeviceMeasureEvent.DeviceID=? AND ");

		// For a glucose type, the tag filter accepts every glucose tag. A fasting reading
		// therefore counts as a duplicate of a postprandial or nonspecified reading from the same
		// device at the same time.
		if(isBg) {
			sqlQuery.append("(");
			for (final NameDataHolder tag : bgTypes) {
				sqlQuery.append("Var.TagName=? OR ");
				argsList.add(tag.tagName);
			}

			// With two glucose types the builder ends "(Var.TagName=? OR Var.TagName=? OR ".
			// Deleting from the last " OR " up to, but not including, the final character leaves
			// "(Var.TagName=? OR Var.TagName=? ", and then ")" is appended.
			sqlQuery.delete(sqlQuery.lastIndexOf(" OR "),sqlQuery.length()- 1);
			sqlQuery.append(")");
			sqlQuery.append(" AND ");

		} else {
			sqlQuery.append("Var.TagName=? AND ");
			argsList.add(measurementType.getTagName());

		}
		sqlQuery.append("MeasureEvent.DtTm=? AND MeasureEvent.PatientID=@PatientID");
		// The time is formatted with DataUtils.formatDate, as insertData does when storing DtTm,
		// so the compared strings use one format.
		argsList.add(DataUtils.formatDate(measurementTime));
		argsList.add(patientId);

		Cursor reader =  db.rawQuery(sqlQuery.toString(),argsList.toArray(new String[argsList.size()]));

		if(reader.moveToFirst()) {
			if(reader.getInt(0) > 0){ isDuplicate = true; } else { isDuplicate = false; }
		}
		reader.close();

		return isDuplicate;

	}

	/**
	 * Writes one reading as three linked rows and returns the new MeasureEventID. It returns an
	 * empty string when an insert reports no row or the Var lookup finds nothing. Rows inserted
	 * before such an early return are not removed here.
	 */
	private String insertData(SQLiteDatabase db, String patientId, String deviceId, MeasurementType measurementType, Units unit, Date time, int value) {

		//Create a new measure event ID
		String measureEventId = AbstractDbHelper.getCombGuid(this.context);

		//Insert new measure event
		ContentValues values = new ContentValues();
		values.put("MeasureEventID", measureEventId);
		values.put("PatientID", patientId);
		values.put("DtTm", DataUtils.formatDate(time));
		long id = db.insertOrThrow("MeasureEvent", null, values);
		if (id < 1) {
			measureEventId = "";
			return measureEventId;
		}

		//Insert new device measure event
		String deviceMeasureEventId = AbstractDbHelper.getCombGuid(this.context);
		ContentValues deviceMeasureValues = new ContentValues();
		deviceMeasureValues.put("DeviceMeasureEventID", deviceMeasureEventId);
		deviceMeasureValues.put("MeasureEventID", measureEventId);
		deviceMeasureValues.put("DeviceID", deviceId);
		id = db.insertOrThrow("DeviceMeasureEvent", null, deviceMeasureValues);

		if (id < 1) {
			measureEventId = "";
			return measureEventId;
		}

		//Select var ID and unit from var
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT Var.VarID,Unit.TagName FROM Var ");
		sqlQuery.append("INNER JOIN Unit ON Unit.UnitID=Var.UnitID ");
		sqlQuery.append("WHERE Var.TagName=?");

		// The Var lookup by measurement tag supplies both the VarID and the tag of the unit the
		// value must be stored in.
		Cursor reader = db.rawQuery(sqlQuery.toString(), new String[] { measurementType.getTagName() });

		String unitTag = "";
		String varId = "";
		if (reader.moveToFirst()) {
			varId = reader.getString(0);
			unitTag = reader.getString(1);
		}
		reader.close();

		// An empty result means this measurement type has no Var row joined to a Unit, so no value
		// row can be written.
		if (unitTag.length() < 1 || varId.length() < 1) {
			measureEventId = "";
			return measureEventId;
		}

		//Insert value
		String varDataId = AbstractDbHelper.getCombGuid(this.context);
		ContentValues varDataValues = new ContentValues();
		varDataValues.put("VarDataID", varDataId);
		varDataValues.put("MeasureEventID", measureEventId);
		varDataValues.put("VarID", varId);
		// Converts the value from the unit the caller passed (mmHg, beats per minute or mg/dL
		// here) to the Var's unit, resolved from its tag through Units.getFirstKey.
		varDataValues.put("Val", DataUtils.convertValue(value, unit, Units.getFirstKey(unitTag)));
		id = db.insertOrThrow("VarData", null, varDataValues);
		if (id < 1) {
			measureEventId = "";
		}

		return measureEventId;
	}
}
