/*
 * Owns the app's SQLite file. On first open it runs the create statements that the model and db
 * classes supply for six tables. On a version change it either adds one column in place or drops
 * and rebuilds every table. Table names and schemas live in those classes, so a new table needs
 * both a create call in onCreate and a drop in dropAllTables. clear() empties the rows but keeps
 * the schema.
 */
package com.zenvavan.communicatorgo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvavan.communicatorgo.model.CallLogEntry;
import com.zenvavan.communicatorgo.model.CallLogEntryExtra;
import com.zenvavan.communicatorgo.pw.model.Extension;
import com.zenvavan.communicatorgo.pw.model.Voicemail;
import com.zenvavan.communicatorgo.utils.Logger;

public class Database extends SQLiteOpenHelper {

	private static final String TAG = Database.class.getSimpleName();
	
    /**
     * Raising this runs onUpgrade on the next open. For example, going from 31 to 32 falls into
     * the rebuild branch and loses every stored row unless a new in-place step is added for that
     * pair.
     */
    private static final int DATABASE_VERSION = 31;

    /**
     * Database name.
     */
    private static final String DB_NAME = "com.zenvavan.communicatorgo.db.sqlite";

    public static final String KEY_ID = "_id";

    Context context;

    public Database(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        this.context = context;
        Logger.i(TAG, "Database <init>");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.i(TAG, "onCreate");
        db.execSQL(Extension.getCreateStatement());
        db.execSQL( ExtensionsFavoritesDb.getCreateStatement() );
        db.execSQL( FavoriteContactDb.getCreateStatement() );
        db.execSQL( CallLogEntry.getCreateStatement() );
        db.execSQL( CallLogEntryExtra.getCreateStatement() );
        db.execSQL( Voicemail.getCreateTableStatemnt() );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
    	Logger.i(TAG, "onUpgrade, old: " + oldVersion + ", new: " + newVersion);
    	
    	// only 30 -> 31 is migrated in place, every other upgrade recreates all tables
    	if( newVersion == 31 && oldVersion == 30 ) {
    		db.execSQL("ALTER TABLE extensions ADD COLUMN resource TEXT");
    		Logger.w(TAG, "added column resource to table extensions");
    	} else {
            // Dropping must come before onCreate, because its plain CREATE TABLE statements fail
            // if the tables still exist.
            dropAllTables( db );
            onCreate(db);
    	}
    	
    }
    
    private void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + ExtensionsFavoritesDb.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + Extension.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FavoriteContactDb.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CallLogEntry.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CallLogEntryExtra.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + Voicemail.TABLE);
    }
    
    private void clearAllTables(SQLiteDatabase db) {
        db.delete(ExtensionsFavoritesDb.TABLE, null, null);
        db.delete(FavoriteContactDb.TABLE, null, null);
        db.delete(CallLogEntry.TABLE, null, null);
        db.delete(CallLogEntryExtra.TABLE, null, null);
        db.delete(Voicemail.TABLE, null, null);
        db.delete(Extension.TABLE, null, null);
    }
    
    public void clear() {
    	Logger.w(TAG, "clearing database...");
    	// getWritableDatabase may first run onCreate or onUpgrade if the file is new or at an
    	// older version.
    	clearAllTables( getWritableDatabase() );
    }
    
}
