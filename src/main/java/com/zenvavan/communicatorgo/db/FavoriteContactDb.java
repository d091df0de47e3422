/*
 * Stores favorite contacts as rows of one text column in their own table. Callers build an
 * instance and pass it to add, remove rows by contact id, and read every stored id back with
 * getAll. The database handle is passed into each static method and never kept.
 */
package com.zenvavan.communicatorgo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvavan.communicatorgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FavoriteContactDb {

	public static final String TABLE = "favorite_contacts";

	public static final String CONTACT_ID = "contact_id";
	
	public String contactId = "";
	
	public FavoriteContactDb( String contactId ) {
		super();
		this.contactId = contactId;
	}

	/**
	 * Gets the content values to be inserted in database.
	 * 
	 * @return the content values
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(CONTACT_ID, contactId);
		Logger.i("FC", "values=" + values);
		return values;
	}
	
	public static void add(FavoriteContactDb favoriteContact,
			SQLiteDatabase database) {
		
		// No unique constraint guards the column, so adding the same id twice yields two rows, and
		// remove then deletes both.
		database.insert(FavoriteContactDb.TABLE,
				null, favoriteContact.getContentValues());
		
	}

	public static void remove(String contactId, SQLiteDatabase database) {

		database.delete(FavoriteContactDb.TABLE,
				FavoriteContactDb.CONTACT_ID + "=?", new String[] { contactId });
		
	}

	public static List<Long> getAll(SQLiteDatabase database) {
		
    	List<Long> favContactsIds = new ArrayList<Long>();
    	
		Cursor favoritesCursor = database.query( FavoriteContactDb.TABLE, 
				null, null, null, null, null, null);
        while( favoritesCursor.moveToNext() ) {
        	// The column is TEXT but is read as a long, so a stored "42" comes back as 42. An
        	// empty table gives an empty list.
        	favContactsIds.add( favoritesCursor.getLong(
					favoritesCursor.getColumnIndex(FavoriteContactDb.CONTACT_ID)) );
        }
        favoritesCursor.close();
        
        return favContactsIds;
	}

	public static String getCreateStatement() {
		return "CREATE TABLE " + TABLE + "(" + Database.KEY_ID
				+ " INTEGER PRIMARY KEY," + CONTACT_ID + " TEXT)";
	}
}
