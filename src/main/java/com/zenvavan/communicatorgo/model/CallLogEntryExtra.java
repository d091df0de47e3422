/*
 * Holds one detail row per call event, linked to its CallLogEntry summary only through the shared
 * number text. save always inserts a new row. getForEntryNumber gives the newest-first query for
 * one number. delete and deleteAll both remove every row for a given number.
 */
package com.zenvavan.communicatorgo.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zenvavan.communicatorgo.db.Database;
import com.zenvavan.communicatorgo.utils.Logger;

public class CallLogEntryExtra {

	private static final String TAG = CallLogEntryExtra.class.getSimpleName();	
	
	public static final String TABLE = "call_log_extra";

	public static final String NUMBER = "cle_number";
	public static final String TYPE = "cle_type";
	public static final String TIMESTAMP = "cle_timestamp";
	
	public String number = "";
	/**
	 * Takes TYPE_INCOMING, TYPE_OUTGOING or TYPE_MISSED, which is a separate scale from
	 * CallLogEntry's type values.
	 */
	public int type = 0;
	public long timestamp = 0L;
	
	static public final int TYPE_INCOMING = 0;
	static public final int TYPE_OUTGOING = 1;
	static public final int TYPE_MISSED = 2;
	
	public CallLogEntryExtra(String number, int type, long timestamp) {
		this.number = number;
		this.type = type;
		this.timestamp = timestamp;
	}

	public static String getCreateStatement() {
		return "CREATE TABLE " + TABLE + "(" 
				+ Database.KEY_ID + " INTEGER PRIMARY KEY,"
				+ NUMBER + " TEXT,"
				+ TYPE + " INTEGER,"
				+ TIMESTAMP + " INTEGER)";
	}
	
	/**
	 * Gets the content values to be inserted in database.
	 * 
	 * @return the content values
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(NUMBER, number);
		values.put(TYPE, type);
		values.put(TIMESTAMP, timestamp);
		return values;
	}
	
	/**
	 * The single ? must be bound to the number by the caller, for example new String[] { number }
	 * passed to rawQuery.
	 */
	public static String getForEntryNumber() {
		return "SELECT * FROM " 
				+ CallLogEntryExtra.TABLE
				+ " WHERE " + CallLogEntryExtra.NUMBER + "=?"
				+ " ORDER BY "
				+ CallLogEntryExtra.TIMESTAMP
				+ " DESC";
	}

	public static void deleteAll(SQLiteDatabase database, String number) {
		
		database.delete( CallLogEntryExtra.TABLE, 
				CallLogEntryExtra.NUMBER + "=?",
				new String[] { number } );
		
	}

	/**
	 * No lookup happens first, so saving the same object twice stores two rows.
	 */
	public void save(SQLiteDatabase database) {

		Logger.d(TAG, "save");

        // new entry log
        database.insert( TABLE, 
        		null, this.getContentValues() );
	}

	public static void delete(SQLiteDatabase database, String number) {
        database.delete(CallLogEntryExtra.TABLE, 
        		CallLogEntryExtra.NUMBER + "=?",
        		new String[] { number } );
	}

}
