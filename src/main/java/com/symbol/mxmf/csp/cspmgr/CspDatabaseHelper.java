/*
 * Creates and versions the cspdata.db database, which holds the single CSPTABLE table. It also
 * records in a static flag whether the table was just created, so that CspDataStore.open can
 * report this once.
 */
package com.symbol.mxmf.csp.cspmgr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CspDatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * Static, so the flag is shared by all helper instances in the process and stays set until
	 * setCreated(false) clears it.
	 */
	private static boolean created = false;
	private static final String DATABASE_NAME = "cspdata.db";
	private static final int DATABASE_VERSION = 7;

	public void setCreated(boolean mCreated)
	{
		created = mCreated;
	}

	public boolean getCreated()
	{
		return created;
	}

	public CspDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		String tableName = "CSPTABLE";
		String tableCreationQuery = "create table "
				+ tableName
				+ "(characteristic text primary key, package text not null,  class text not null, priorityOrder text , versionName text, type text, EncryptedParm text, dsdpath text, dsdfile text)";
		Log.d("MxCSPManagerService", "### SQL database. Create DataBase");
		database.execSQL(tableCreationQuery);
		created = true;

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqldatabase, int oldVersion, int newVersion)
	{
		// Any version change discards every stored row: the table is dropped and rebuilt empty,
		// which also sets created to true.
		sqldatabase.execSQL("DROP TABLE IF EXISTS CSPTABLE");
		onCreate(sqldatabase);
	}
}
