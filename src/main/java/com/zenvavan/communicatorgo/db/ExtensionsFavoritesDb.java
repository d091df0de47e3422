/*
 * Supplies the table name, column name and create statement for the favorite-extensions table,
 * whose values are integers.
 */
package com.zenvavan.communicatorgo.db;

public class ExtensionsFavoritesDb {
	
	public static final String TABLE = "extensions_favorites";

	public final static String EXTENSION = "fav_extension";

	public static String getCreateStatement() {
		return "CREATE TABLE " + TABLE + "(" + Database.KEY_ID
				+ " INTEGER PRIMARY KEY," + EXTENSION + " INTEGER)";
	}
	
	
}
