/*
 * Models one call-log summary row per number, with flags that record whether any incoming,
 * outgoing or missed call happened. It also builds the SQL to create, list and filter that table.
 * Each call event goes through save, which updates or inserts the summary row by number and then
 * inserts the attached CallLogEntryExtra as a separate detail row. The list queries are returned
 * as strings for callers to run, newest first by timestamp. getById loads one summary row, and
 * delete and deleteAll remove summary and detail rows together.
 */
package com.zenvavan.communicatorgo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvavan.communicatorgo.db.Database;
import com.zenvavan.communicatorgo.utils.Logger;

public class CallLogEntry {

	public static final String TAG = CallLogEntry.class.getSimpleName();

	public static final String TABLE = "call_log";
	
	public static final String NUMBER = "cl_number";
	public static final String NAME = "cl_name";
	public static final String TYPE = "cl_type";	
	public static final String INCOMING = "cl_incoming";
	public static final String OUTGOING = "cl_outgoing";
	public static final String MISSED = "cl_missed";
	public static final String TIMESTAMP = "cl_timestamp";
	
	/**
	 * Must be set before save, which inserts it unconditionally. getById never loads it.
	 */
	public CallLogEntryExtra callLogEntryExtra;
	
	/**
	 * Filled only by getById. getContentValues leaves it out, so an insert gets a new _id from
	 * SQLite.
	 */
	public long id;
	public String number = "";
	public String name = "";
	public int type = TYPE_EXTENSION;
	public boolean hasIncoming = false;
	public boolean hasOutgoing = false;
	public boolean hasMissed = false;
	public long timestamp = 0L;
	
	public static final int TYPE_EXTENSION = 0;
	public static final int TYPE_PHONE_NUMBER = 1;
	
	/**
	 * Package-private so that getById can build an empty entry and fill it from the cursor.
	 */
	CallLogEntry() {
		
	}
	
	public CallLogEntry(String number, String name, int type, long timestamp) {
		this.number = number;
		this.name = name;
		this.type = type;
		this.timestamp = timestamp;
	}

	public static String getCreateStatement() {
		return "CREATE TABLE " + TABLE + "(" 
				+ Database.KEY_ID + " INTEGER PRIMARY KEY,"
				+ NUMBER + " TEXT,"
				+ NAME + " TEXT,"
				+ TYPE + " INTEGER,"
				+ INCOMING + " INTEGER DEFAULT 0,"
				+ OUTGOING + " INTEGER DEFAULT 0,"
				+ MISSED + " INTEGER DEFAULT 0," 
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
		values.put(NAME, name);
		values.put(TYPE, type);
		// Flags are written only when true, so a later update never resets a flag to 0. For
		// example, an entry saved once with hasMissed and later with hasIncoming ends with both
		// set. On insert, an absent flag takes its DEFAULT 0.
		if( hasIncoming )
			values.put(INCOMING, 1);
		if( hasOutgoing )
			values.put(OUTGOING, 1);
		if( hasMissed )
			values.put(MISSED, 1);
		values.put(TIMESTAMP, timestamp);
		return values;
	}

	/**
	 * Upserts by exact number match. The update rewrites name, type, timestamp and any true flags
	 * on every row with that number, and a new row is inserted only when zero rows were touched.
	 * The detail row is then added regardless, so each call adds one extra row while the summary
	 * stays one per number.
	 */
	public static void save(SQLiteDatabase database, CallLogEntry callLogEntry) {

		Logger.d(TAG, "save callLogEntry=" + callLogEntry);
		
        // update
        int numRows = database.update(
        		CallLogEntry.TABLE, callLogEntry.getContentValues(), 
        		CallLogEntry.NUMBER + "=?", 
        		new String[] { callLogEntry.number } );
        
        // not exists
        if( numRows == 0 ) {
	        // new entry log
	        database.insert(CallLogEntry.TABLE, 
	        		null, callLogEntry.getContentValues());
        }
        
        callLogEntry.callLogEntryExtra.save( database );
        
	}

	public static String getAllQuery() {
		return "SELECT * FROM " 
				+ CallLogEntry.TABLE 
				+ " ORDER BY "
				+ CallLogEntry.TIMESTAMP
				+ " DESC";
	}

	/**
	 * The flag filters match =1 exactly, which is the only nonzero value getContentValues writes.
	 */
	public static String getMissedQuery() {
		return "SELECT * FROM " 
				+ CallLogEntry.TABLE 
				+ " WHERE " + CallLogEntry.MISSED + "=1"
				+ " ORDER BY "
				+ CallLogEntry.TIMESTAMP
				+ " DESC";
	}

	public static String getIncomingQuery() {
		return "SELECT * FROM " 
				+ CallLogEntry.TABLE 
				+ " WHERE " + CallLogEntry.INCOMING + "=1"
				+ " ORDER BY "
				+ CallLogEntry.TIMESTAMP
				+ " DESC";
	}

	public static String getOutgoingQuery() {
		return "SELECT * FROM " 
				+ CallLogEntry.TABLE 
				+ " WHERE " + CallLogEntry.OUTGOING + "=1"
				+ " ORDER BY "
				+ CallLogEntry.TIMESTAMP
				+ " DESC";
	}

	/**
	 * Returns null when no row has this _id. Otherwise each flag is true only for a stored 1, and
	 * callLogEntryExtra stays null.
	 */
	public static CallLogEntry getById(SQLiteDatabase database, long id) {


        Cursor callLogEntriesCursor = database.query(
        		CallLogEntry.TABLE,
        		null, 
        		Database.KEY_ID + "=?", 
        		new String[] { String.valueOf(id) },
        		null, null, null );
        
        CallLogEntry callLogEntry = new CallLogEntry();
        
        if( callLogEntriesCursor.moveToFirst() ) {
	        callLogEntry.id = id;
	        callLogEntry.name = callLogEntriesCursor.getString(
	        		callLogEntriesCursor.getColumnIndex(CallLogEntry.NAME));
	        callLogEntry.number = callLogEntriesCursor.getString(
	        		callLogEntriesCursor.getColumnIndex(CallLogEntry.NUMBER));
	        callLogEntry.hasIncoming = (callLogEntriesCursor.getInt(
	        		callLogEntriesCursor.getColumnIndex(CallLogEntry.INCOMING)) == 1);
	        callLogEntry.hasOutgoing = (callLogEntriesCursor.getInt(
	        		callLogEntriesCursor.getColumnIndex(CallLogEntry.OUTGOING)) == 1);
	        callLogEntry.hasMissed = (callLogEntriesCursor.getInt(
	        		callLogEntriesCursor.getColumnIndex(CallLogEntry.MISSED)) == 1);
	        callLogEntry.type = callLogEntriesCursor.getInt(
	        		callLogEntriesCursor.getColumnIndex(CallLogEntry.TYPE));
	        callLogEntry.timestamp = callLogEntriesCursor.getLong(
	        		callLogEntriesCursor.getColumnIndex(CallLogEntry.TIMESTAMP));
        } else {
        	callLogEntry = null;
        }
        callLogEntriesCursor.close();
        
        return callLogEntry;

        
	}
	
	@Override
	public String toString() {
		return "CallLogEntry [number=" + number + ", name=" + name + ", type=" + type
				+ ", hasIncoming=" + hasIncoming + ", hasOutgoing=" + hasOutgoing + ", hasMissed=" + hasMissed
				+ ", timestamp=" + timestamp + ", callLogEntryExtra=" + callLogEntryExtra + "]";
	}

	/**
	 * Removes the summary row by _id but the detail rows by number, so the caller must pass the
	 * number that belongs to that id.
	 */
	public static void delete(SQLiteDatabase database, long id, String number) {
		
        database.delete(CallLogEntry.TABLE,
        		Database.KEY_ID + "=?", 
        		new String[] { String.valueOf( id ) } );
		CallLogEntryExtra.delete( database , number );		
	}

	/**
	 * Empties both tables without touching their schema.
	 */
	public static void deleteAll(SQLiteDatabase database) {
		
        database.delete(CallLogEntry.TABLE, null, null );
        database.delete(CallLogEntryExtra.TABLE, null, null );

	}

}
