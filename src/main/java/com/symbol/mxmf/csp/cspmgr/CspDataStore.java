/*
 * Stores CSP registration rows in the CSPTABLE SQLite table. Each row is keyed by its
 * characteristic name and carries package, class, priority, version, type, DSD location and an
 * encrypted parameter. open must be called first, because every other method uses the database
 * handle it obtains from the helper, and close releases that handle through the helper. Rows go in
 * as positional string arrays and come back as CspSettings objects.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CspDataStore
{

	private SQLiteDatabase database;
	private CspDatabaseHelper dbHelper;

	/**
	 * Order matters: cursorToRecord reads by index, so the order of this projection, not the
	 * table's own column order, decides which value each setter receives.
	 */
	public String[] columns = { "characteristic", 
			"package",
			"class",
			"priorityOrder",
			"versionName",
			"type",
			"dsdpath", 
			"dsdfile", 
			"EncryptedParm"};

	public CspDataStore(Context mcontext)
	{
		dbHelper = new CspDatabaseHelper(mcontext);
	}

	/**
	 * Assumes the cursor was produced with the columns projection, so index 8 is EncryptedParm
	 * even though the table defines that column before dsdpath.
	 */
	private CspSettings cursorToRecord(Cursor cursor)
	{
		CspSettings record = new CspSettings();
		record.setCharacteristic(cursor.getString(0));
		record.setPackageName(cursor.getString(1));
		record.setClassName(cursor.getString(2));
		record.setPriorityOrder(cursor.getString(3));
		record.setVersionName(cursor.getString(4));
		record.setType(cursor.getString(5));
		record.setDsdPath(cursor.getString(6));
		record.setDsdFile(cursor.getString(7));
		record.setEncryptedParm(cursor.getString(8));
				
		return record;
	}

	public int deleteByCharacteristic(String characteristic)
	{
		String whereClause = " characteristic" + " = ?";
		return database.delete("CSPTABLE", whereClause, new String[] { String.valueOf(characteristic) });
	}

	/**
	 * mrecord must hold at least nine values in the same order as columns. If a row with the same
	 * characteristic already exists, it is left untouched and 0 is returned. Otherwise the result
	 * of insert is returned: the new row id, or -1 on failure.
	 */
	public long insertRecord(String[] mrecord)
	{
		long finsert = 0;
		ContentValues contentValues = new ContentValues();
		contentValues.put("characteristic", mrecord[0]);
		contentValues.put("package", mrecord[1]);
		contentValues.put("class", mrecord[2]);
		contentValues.put("priorityOrder", mrecord[3]);
		contentValues.put("versionName", mrecord[4]);
		contentValues.put("type", mrecord[5]);
		contentValues.put("dsdpath", mrecord[6]);
		contentValues.put("dsdfile", mrecord[7]);
		contentValues.put("EncryptedParm", mrecord[8]);
		String sCheckQuery = "select characteristic from CSPTABLE where characteristic = ?";
		Cursor cursor = database.rawQuery(sCheckQuery, new String[] { String.valueOf(mrecord[0]) });
		if (cursor != null && cursor.getCount() < 1)
		{
			finsert = database.insert("CSPTABLE", null, contentValues);
		}
		cursor.close();
		return finsert;
	}

	/**
	 * Returns true only on the first open after the helper's onCreate built the table, then clears
	 * the flag so later opens return false.
	 */
	public boolean open()
	{
		database = dbHelper.getWritableDatabase();
		boolean created = dbHelper.getCreated();
		dbHelper.setCreated(false);
		return created;
	}

	public void close()
	{
		dbHelper.close();
	}

	public List<CspSettings> loadAll()
	{
		List<CspSettings> records = new ArrayList<CspSettings>();

		Cursor cursor = database.query("CSPTABLE", columns, null, null, null,
				null, null);

		// On an empty table, moveToFirst leaves the cursor past the end, so the loop runs zero
		// times and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			records.add(cursorToRecord(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return records;
	}

}
