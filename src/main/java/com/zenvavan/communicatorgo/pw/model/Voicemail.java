/*
 * Represents one voicemail entry and moves it between three forms: Gson fields named callerid,
 * duration, file_name and timestamp, an Android Parcel, and a row of the local SQLite voicemail
 * table. The caller string is split into a name and an extension when rows are built. saveAll
 * inserts a batch in one transaction, and the static query builders read rows back by folder or by
 * id.
 */
package com.zenvavan.communicatorgo.pw.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.zenvavan.communicatorgo.utils.FormattingUtils;
import com.zenvavan.communicatorgo.utils.Logger;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Voicemail implements Parcelable {

	/**
	 * These values are compared against the folder column in getAllQuery.
	 */
	public static final int FOLDER_NEW = 0;
	public static final int FOLDER_OLD = 1;

	public static final String TAG = Voicemail.class.getSimpleName();
	Extension extension;

	@SerializedName("callerid")
	String from;
	@SerializedName("duration")
	int duration;
	@SerializedName("file_name")
	String fileName;
	@SerializedName("timestamp")
	long timestamp;
	int folder;


	// Db columns
	public static final String TABLE = "voicemail";

	public static final String FROM_EXTENSION = "vm_from_extension";
	public static final String FROM_NAME = "vm_from_name";
	public static final String DURATION = "vm_duration";
	public static final String FILE_NAME = "vm_file_name";
	public static final String TIMESTAMP = "vm_timestamp";
	public static final String FOLDER = "vm_folder";

	public Voicemail() {

	}

	/**
	 * Reads in exactly the order that writeToParcel writes. The folder field is not in the parcel,
	 * so it comes back as 0, the same value as FOLDER_NEW.
	 */
	public Voicemail(Parcel in) {
		from = in.readString();
		duration = in.readInt();
		fileName = in.readString();
		timestamp = in.readLong();
		this.extension = in.readParcelable(Extension.class.getClassLoader());
	}


	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		this.extension = extension;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		return "Voicemail [extension=" + extension + ", from=" + from + ", duration=" + duration + ", fileName="
				+ fileName + ", timestamp=" + timestamp + "]";
	}

	/**
	 * For "Alice <101>" this returns "Alice " with the trailing space; without '<' it returns the
	 * whole string. A null from throws.
	 */
	public String getFrom() {
		if (from.contains("<"))
			return from.split("<")[0];
		else
			return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getDurationString() {
		// Multiplies by 1000 before formatting, for example 42 becomes 42000.
		return FormattingUtils.getTimeString(duration * 1000);
	}


	public static final Parcelable.Creator<Voicemail> CREATOR = new Parcelable.Creator<Voicemail>() {
		@Override
		public Voicemail createFromParcel(Parcel in) {
			return new Voicemail(in);
		}

		@Override
		public Voicemail[] newArray(int size) {
			return new Voicemail[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(from);
		dest.writeInt(duration);
		dest.writeString(fileName);
		dest.writeLong(timestamp);
		// Written last so that the constructor, which reads the extension last, stays in step.
		dest.writeParcelable(extension, 0);

	}

	public String getFromExtension() {
		// For "Alice <101>" this gives "101"; without '<' the whole caller string is returned.
		return from.contains("<") ? from.split("<")[1].split(">")[0] : from;
	}

	public String getFromName() {
		// Always splits, so a string without '<' comes back whole, the same as in getFrom.
		return from.split("<")[0];
	}

	public static String getCreateTableStatemnt() {
		return "CREATE TABLE " + TABLE + "(" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				FROM_EXTENSION + " TEXT," +
				FROM_NAME + " TEXT," +
				DURATION + " INTEGER," +
				FILE_NAME + " TEXT," +
				TIMESTAMP + " INTEGER," +
				FOLDER + " INTEGER" + ")";
	}

	/**
	 * _ID is left out so that SQLite assigns the primary key.
	 */
	private ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(DURATION, duration);
		cv.put(FILE_NAME, fileName);
		cv.put(FROM_EXTENSION, getFromExtension());
		cv.put(FROM_NAME, getFrom());
		cv.put(TIMESTAMP, timestamp);
		cv.put(FOLDER, folder);
		return cv;
	}

	public void save(SQLiteDatabase db) {
		db.insert(TABLE, null, getContentValues());
	}

	/**
	 * Every insert runs in one transaction; if any save throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls the whole batch back. An empty list commits nothing.
	 */
	public static void saveAll(SQLiteDatabase db, List<Voicemail> voicemail) {
		Logger.d(TAG, "saveAll");
		try {
			db.beginTransaction();
			for (Voicemail vm : voicemail) {
				vm.save(db);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	public static void deleteAll(SQLiteDatabase db) {
		Logger.d(TAG, "deleteAll");
		db.delete(TABLE, null, null);
	}

	/**
	 * The folder number is written straight into the SQL, and rows come back newest first.
	 */
	public static String getAllQuery(int folder) {
		StringBuilder q = new StringBuilder();
		q.append("SELECT ");
		q.append(
				" vm." + BaseColumns._ID +
						", vm." + FROM_EXTENSION +
						", vm." + FROM_NAME +
						", vm." + DURATION +
						", vm." + FILE_NAME +
						", vm." + TIMESTAMP +
						", vm." + FOLDER);
		q.append("  FROM " + TABLE + " vm ");
		q.append("WHERE vm." + FOLDER + " =" + folder );
		q.append(" ORDER BY vm." + TIMESTAMP + " DESC");
		return q.toString();
	}

	public int getFolder() {
		return folder;
	}

	public void setFolder(int folder) {
		this.folder = folder;
	}

	/**
	 * The single ? must be bound to the row id by the caller.
	 */
	public static String getSingleVmQuery() {
		StringBuilder q = new StringBuilder();
		q.append("SELECT ");
		q.append(
				" vm." + BaseColumns._ID +
						", vm." + FROM_EXTENSION +
						", vm." + FROM_NAME +
						", vm." + DURATION +
						", vm." + FILE_NAME +
						", vm." + TIMESTAMP +
						", vm." + FOLDER);
		q.append("  FROM " + TABLE + " vm ");
		q.append("WHERE vm." + BaseColumns._ID + " = ? ");
		q.append(" ORDER BY vm." + TIMESTAMP + " DESC");
		return q.toString();
	}
}
