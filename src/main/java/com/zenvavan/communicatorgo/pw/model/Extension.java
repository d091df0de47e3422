/*
 * Models one directory entry and moves it between JSON, Android Parcels and the SQLite table
 * "extensions", with static helpers that query that table and the separate extensions_favorites
 * table. Data arrives as a JsonObject and is turned into objects by the JSON constructor. saveAll
 * then writes the whole list, updating, inserting and deleting rows so the table matches it. Reads
 * rebuild objects through createFromCursor, which also checks extensions_favorites. List fields
 * are flattened into TEXT columns, departments as comma-joined text and phone numbers as
 * number:label pairs joined by ';', with matching split helpers for the way back. Each constructor
 * first sets the same defaults, so any field a source does not supply keeps them.
 */
package com.zenvavan.communicatorgo.pw.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.zenvavan.communicatorgo.ui.wizard.ui.CountryAndPhoneFragment;
import com.zenvavan.communicatorgo.utils.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Extension implements Parcelable{

    public static final String TAG = Extension.class.getSimpleName();
    public static final String TABLE="extensions";
    public static final String DEPARTMENTS="departments";
    public static final String PHONE_NUMBERS="mobile_phones";
    public static final String PROTOCOL="protocol";
    public static final String HINT="hint";
    /**
     * Column read into imPresence by createFromCursor; neither content-values method writes it, so
     * rows keep whatever the column already holds.
     */
    public static final String EXTENDED_IM_PRESENCE="extended_im_presence";
    public static final String MAIN_IM_PRESENCE="main_im_presence";
    public static final String VOICEMAIL="voicemail";
    public static final String TITLE="title";
    public static final String LOCATION="location";
    public static final String DESCRIPTION="description";
    public static final String NAME="name";
    public static final String EMAIL="email";
    public static final String EXTENSION="extension";
    public static final String RESOURCE="resource";
    public static final String VIDEO_SUPPORT="videosupport";
    public static final String PERSONAL_MESSAGE="personal_message";
    public static final String SUBSCRIPTION="subscription";
    public static final String AVATAR_FILE_NAME="avatar";
    public static final String ONLINE_DURATION="online_duration";
    public static final String DND="dnd";

    public static final String MAIN_IM_PRESENCE_AVAILABLE = "available";
    public static final String MAIN_IM_PRESENCE_UNAVAILABLE = "unavailable";

    public static final String KEY_DEPARTMENTS = "deparments";

    public static final String IM_PRESENCE_DND="dnd";
    public static final String IM_PRESENCE_AWAY="away";
    public static final String IM_PRESENCE_XA="xa";
    public static final String IM_PRESENCE_CHAT="chat";
    public static final String IM_PRESENCE_AVAILABLE="available";


    String avatarFileName;
    public List<String> departments;
    public String description;
    /**
     * dnd, onlineDuration and queueMemberStatus use -1 when unknown; they come only from JSON or a
     * Parcel and have no column in the table.
     */
    int dnd;
    public String email;
    public String extension;
    /**
     * Starts at -1, which isOfflineOnPhone treats as offline; stored in the HINT column and set
     * back to -1 for every row by resetPresence.
     */
    public int hint;
    public String location;
    public String name;
    int onlineDuration;
    String protocol;
    int queueMemberStatus;
    public String title;
    String videoSupport;
    String voiceMail;
    /**
     * Stored in the table as one packed string (see packPhoneNumbers) and rebuilt by
     * unpackPhoneNumbers.
     */
    public List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers;

    /**
     * Not a column: createFromCursor derives it from a row in extensions_favorites, and
     * setFavorite changes that table rather than this field.
     */
    public boolean favorite;

    public String mainImPresence;
    public String imPresence;
    public String personalMessage;
    public String subscription;
    String resource;

    /**
     * Lets Android rebuild an Extension from a Parcel through the Parcel constructor below.
     */
    public static final Creator<Extension> CREATOR = new Creator<Extension>() {
        @Override
        public Extension createFromParcel(Parcel in) {
            return new Extension(in);
        }

        @Override
        public Extension[] newArray(int size) {
            return new Extension[size];
        }
    };

    public Extension() {
        departments = new ArrayList<>();
        description = "";
        dnd = -1;
        email = "";
        extension = "";
        hint = -1;
        location = "";
        name = "";
        onlineDuration = -1;
        protocol = "";
        queueMemberStatus = -1;
        title = "";
        videoSupport = "";
        voiceMail = "";
        avatarFileName = "";
        phoneNumbers = new ArrayList<>();
        favorite = false;
        mainImPresence = MAIN_IM_PRESENCE_UNAVAILABLE;
        imPresence = IM_PRESENCE_AVAILABLE;
        personalMessage = "";
        subscription = "unsubscribed";
        resource = "";
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a field added to one method
     * must be added at the same position in the other, or every later value is read into the wrong
     * field.
     */
    public Extension(Parcel in) {
        departments = new ArrayList<>();
        description = "";
        dnd = -1;
        email = "";
        extension = "";
        hint = -1;
        location = "";
        name = "";
        onlineDuration = -1;
        protocol = "";
        queueMemberStatus = -1;
        title = "";
        videoSupport = "";
        voiceMail = "";
        avatarFileName = "";
        phoneNumbers = new ArrayList<>();
        favorite = false;
        mainImPresence = MAIN_IM_PRESENCE_UNAVAILABLE;
        imPresence = IM_PRESENCE_AVAILABLE;
        personalMessage = "";
        subscription = "unsubscribed";
        resource = "";

        // readStringList appends into the list created just above, so it must exist before this
        // call.
        in.readStringList(this.departments);
        this.description = in.readString();
        this.email = in.readString();
        this.extension = in.readString();
        this.location = in.readString();
        this.name = in.readString();
        this.protocol = in.readString();
        this.title = in.readString();
        this.videoSupport = in.readString();
        this.voiceMail = in.readString();
        this.dnd = in.readInt();
        this.hint = in.readInt();
        this.onlineDuration = in.readInt();
        this.queueMemberStatus = in.readInt();
        // favorite travels as an int, 1 for true and 0 for false.
        this.favorite = in.readInt() == 1;
        this.mainImPresence = in.readString();
        this.imPresence = in.readString();
        this.personalMessage = in.readString();
        this.subscription = in.readString();
        this.avatarFileName = in.readString();
        in.readTypedList(this.phoneNumbers, CountryAndPhoneFragment.PhoneNumber.CREATOR);
        this.resource = in.readString();
    }

    //from json
    public Extension(JsonObject jsonExtension){
        departments = new ArrayList<>();
        description = "";
        dnd = -1;
        email = "";
        extension = "";
        hint = -1;
        location = "";
        name = "";
        onlineDuration = -1;
        protocol = "";
        queueMemberStatus = -1;
        title = "";
        videoSupport = "";
        voiceMail = "";
        avatarFileName = "";
        phoneNumbers = new ArrayList<>();
        favorite = false;
        mainImPresence = MAIN_IM_PRESENCE_UNAVAILABLE;
        imPresence = IM_PRESENCE_AVAILABLE;
        personalMessage = "";
        subscription = "unsubscribed";
        resource = "";

        // Each key read here must be present and non-null, because JsonObject.get gives null for a
        // missing key and the chained call then throws. queueMemberStatus, both presences,
        // personal message, subscription and resource are not read from JSON and keep the defaults
        // above.
        setDepartmentsFromJsonArray(jsonExtension.get(DEPARTMENTS).getAsJsonArray());
        this.description = jsonExtension.get(DESCRIPTION).getAsString();
        this.email = jsonExtension.get(EMAIL).getAsString();
        this.extension = jsonExtension.get(EXTENSION).getAsString();
        this.location = jsonExtension.get(LOCATION).getAsString();
        this.name = jsonExtension.get(NAME).getAsString();
        this.protocol = jsonExtension.get(PROTOCOL).getAsString();
        this.title = jsonExtension.get(TITLE).getAsString();
        this.videoSupport = jsonExtension.get(VIDEO_SUPPORT).getAsString();
        this.voiceMail = jsonExtension.get(VOICEMAIL).getAsString();
        this.avatarFileName = jsonExtension.get(AVATAR_FILE_NAME).getAsString();
        this.dnd = jsonExtension.get(DND).getAsInt();
        this.hint = jsonExtension.get(HINT).getAsInt();
        this.onlineDuration = jsonExtension.get(ONLINE_DURATION).getAsInt();
        setPhoneNumbersFromJson(jsonExtension.get(PHONE_NUMBERS).getAsJsonArray());

    }

    /**
     * Appends each array element as a string to the list created in the constructor.
     */
    private void setDepartmentsFromJsonArray(JsonArray depts){
        for(JsonElement dept: depts){
            departments.add(dept.getAsString());
        }
    }

    /**
     * Each array element is an object whose member names are phone numbers and whose values are
     * labels. For example, [{"101":"work"},{"202":"home"}] yields ("101","work") and
     * ("202","home"), and one object with two members yields two entries.
     */
    private void setPhoneNumbersFromJson(JsonArray phones) {
        for(int i=0;i<phones.size();i++) {
            JsonObject phone = phones.get(i).getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> members = phone.entrySet();
            for(Map.Entry<String,JsonElement> member: members){
                String phoneNumber = member.getKey();
                String numberLabel = member.getValue().getAsString();
                phoneNumbers.add(new CountryAndPhoneFragment.PhoneNumber(phoneNumber,numberLabel));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The write order must match the Parcel constructor field for field.
        out.writeStringList(this.departments);
        out.writeString(this.description);
        out.writeString(this.email);
        out.writeString(this.extension);
        out.writeString(this.location);
        out.writeString(this.name);
        out.writeString(this.protocol);
        out.writeString(this.title);
        out.writeString(this.videoSupport);
        out.writeString(this.voiceMail);
        out.writeInt(this.dnd);
        out.writeInt(this.hint);
        out.writeInt(this.onlineDuration);
        out.writeInt(this.queueMemberStatus);
        out.writeInt(this.favorite? 1 : 0);
        out.writeString(this.mainImPresence);
        out.writeString(this.imPresence);
        out.writeString(this.personalMessage);
        out.writeString(this.subscription);
        out.writeString(this.avatarFileName);
        // The Parcel constructor reads this list back with the PhoneNumber CREATOR.
        out.writeTypedList(this.phoneNumbers);
        out.writeString(this.resource);
    }

    /**
     * Column names come from the constants above. HINT, MAIN_IM_PRESENCE, EXTENDED_IM_PRESENCE and
     * SUBSCRIPTION carry defaults, and inserts never set the last three, so new rows take those
     * defaults. There are no columns for dnd, onlineDuration or queueMemberStatus.
     */
    public static String getCreateStatement() {
        return "CREATE TABLE extensions("
                +BaseColumns._ID+" INTEGER PRIMARY KEY"
                +","+EXTENSION+" INTEGER"
                +","+NAME+" TEXT"
                +","+EMAIL+" TEXT"
                +","+DEPARTMENTS+" TEXT"
                +","+PROTOCOL+" TEXT"
                +","+TITLE+" TEXT"
                +","+LOCATION+" TEXT"
                +","+DESCRIPTION+" TEXT"
                +","+VOICEMAIL+" TEXT"
                +","+VIDEO_SUPPORT+" TEXT"
                +","+HINT+" INTEGER DEFAULT -1"
                +","+MAIN_IM_PRESENCE+" TEXT DEFAULT unavailable"
                +","+EXTENDED_IM_PRESENCE+" TEXT DEFAULT unavailable"
                +","+PERSONAL_MESSAGE+" TEXT"
                +","+SUBSCRIPTION+" TEXT DEFAULT unsubscribed"
                + ", "+ AVATAR_FILE_NAME+" TEXT"
                +","+PHONE_NUMBERS+" TEXT"
                +","+RESOURCE+" TEXT"
                +")";
    }

    /**
     * Values used for inserts; starts from the update values and puts hint, which overwrites the
     * same hint value already there.
     */
    public ContentValues getContentValues(){
        ContentValues values=getUpdateContentValues();
        values.put(HINT, hint);
        return values;
    }

    /**
     * Leaves out both presence columns, the personal message and subscription, so updating a row
     * with these values leaves those columns as they were. It still overwrites hint.
     */
    public ContentValues getUpdateContentValues(){
        ContentValues values=new ContentValues();
        values.put(DEPARTMENTS, getDepartmentsAsString());
        values.put(DESCRIPTION, description);
        values.put(EMAIL, email);
        values.put(EXTENSION, extension);
        values.put(LOCATION, location);
        values.put(NAME, name);
        values.put(PROTOCOL, protocol);
        values.put(TITLE, title);
        values.put(VIDEO_SUPPORT, videoSupport);
        values.put(VOICEMAIL, voiceMail);
        values.put(AVATAR_FILE_NAME, avatarFileName);
        values.put(PHONE_NUMBERS, packPhoneNumbers(phoneNumbers));
        values.put(HINT, hint);
        values.put(RESOURCE, resource);
        return values;
    }

    /**
     * Example: [("101","work"),("202","home")] gives "101:work;202:home", and an empty list gives
     * "". unpackPhoneNumbers can only restore the pairs if no number or label contains ':' or ';'.
     */
    public static String packPhoneNumbers(List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers){
        StringBuilder packedPhoneNumbers = new StringBuilder();
        for(int i = 0; i<phoneNumbers.size(); i++){
            packedPhoneNumbers.append(phoneNumbers.get(i).phoneNumber).append(":").append(phoneNumbers.get(i).label);
            if(i != phoneNumbers.size()-1){
                packedPhoneNumbers.append(";");
            }
        }

        return packedPhoneNumbers.toString();
    }

    /**
     * Makes the table match the given list. Example: the table holds 100, 101 and 102, and the
     * list holds 101 and 103. 101 is updated, 103 is inserted, and 100 and 102 are deleted. If an
     * existing extension appears twice in the list, its second entry is inserted as a new row,
     * since the first entry already removed it from the snapshot.
     */
    public static void saveAll(SQLiteDatabase db, List<Extension> extensions){
        Logger.d(TAG,"saveAll extensions size: "+extensions.size());

        final long startTime = System.currentTimeMillis();

        // Snapshot of the stored extension numbers, taken before the transaction starts; saveAll
        // removes each number as it matches one.
        CopyOnWriteArrayList<String> existingExtensions = getExistingExtensions(db);

        try{
            db.beginTransaction();

            for(Extension ext:extensions){
                if(existingExtensions.contains(ext.extension)){ // if extension exists - update data
                    db.update(TABLE,ext.getUpdateContentValues(),Extension.EXTENSION+"=?",new String[]{ext.extension});
                    // Marks the row as matched; numbers still in the list after the loop have no
                    // counterpart in the input.
                    existingExtensions.remove(ext.extension);   // remove extension from existingExtension list
                }else{  //add if it is new
                    db.insert(TABLE,Extension.EXTENSION,ext.getContentValues());
                    Logger.i(TAG,"added new extension "+ext.extension);
                }

            }

            // Deletes the rows that are in the table but not in the incoming list.
            for(String ext:existingExtensions){
                db.delete(TABLE,Extension.EXTENSION+"=?",new String[] {ext});
                Logger.i(TAG,"deleted extension "+ext);
            }

            // If any step throws, this line is skipped and endTransaction rolls back every change.
            // The exception is only printed, so the caller gets no error and the table stays as it
            // was.
            db.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();

        }finally{
            db.endTransaction();
        }

        Logger.i(TAG,"saveAll done, took "+(System.currentTimeMillis() - startTime));
    }

    /**
     * Returns the extension numbers of rows whose subscription column is exactly "unsubscribed",
     * in whatever order the query gives them.
     */
    public static List<String> getAllUnsubscribedPeers(SQLiteDatabase db){

        long startTime = System.currentTimeMillis();

        List<String> extensions = new ArrayList<>();
        Cursor c = db.query(TABLE,new String[]{EXTENSION},Extension.SUBSCRIPTION+"=?",new String[]{"unsubscribed"},null,null,null);

        while(c.moveToNext()){
            extensions.add(c.getString(c.getColumnIndex(EXTENSION)));
        }

        c.close();

        Logger.i(TAG,"getAllUnsubscribedPeers done, took "+(System.currentTimeMillis() - startTime));

        return extensions;
    }

    /**
     * Reads the extension column of every row; saveAll uses the result as its list of rows still
     * to match.
     */
    public static CopyOnWriteArrayList<String> getExistingExtensions(SQLiteDatabase db){
        long startTime = System.currentTimeMillis();

        CopyOnWriteArrayList<String> extensions = new CopyOnWriteArrayList<>();
        Cursor c = db.query(TABLE,new String[]{EXTENSION},null,null,null,null,null);

        while(c.moveToNext()){
            extensions.add(c.getString(c.getColumnIndex(EXTENSION)));
        }

        c.close();

        Logger.i(TAG,"getExistingExtensions done, took "+(System.currentTimeMillis() - startTime));

        return extensions;
    }

    /**
     * false deletes every favorites row for the extension; true inserts a row without first
     * checking whether one exists.
     */
    public static void setFavorite(SQLiteDatabase db,String extension,boolean favorite){
        Logger.d(TAG,"setFavorite extension="+extension+" favorite="+favorite);
        if(!favorite){
            db.delete("extensions_favorites", "fav_extension=?",new String[]{extension});
        }else{
            ContentValues cv=new ContentValues();
            cv.put("fav_extension",extension);
            db.insert("extensions_favorites",null,cv);
        }

    }

    /**
     * Every row except the profile's own extension, ordered by name. The profile's extension is
     * written straight into the SQL text rather than bound as a parameter.
     */
    public static String getAllQuery(Context context){
        return "SELECT * FROM "+TABLE+
                " WHERE "+ EXTENSION+" != "+Profile.getInstance(context).getExtension()+""+
                " ORDER BY "+Extension.NAME;
    }

    /**
     * Needs two bound arguments in this order: a LIKE pattern for the departments text, then the
     * exact MAIN_IM_PRESENCE value. The profile's own extension is left out.
     */
    public static String getAllSortedQuery(Context context){
        return "SELECT * FROM "+TABLE+
                " WHERE ("+ DEPARTMENTS+" LIKE ?)"+" AND ("+Extension.MAIN_IM_PRESENCE+" =?)"+
                " AND "+ EXTENSION+" != "+Profile.getInstance(context).getExtension()+""+
                " ORDER BY "+Extension.NAME+" "+"ASC"+" ";
    }

    /**
     * Inner join of the two tables, so only favorites whose extension still has a row in
     * extensions are returned.
     */
    public static String getFavoritesQuery(){
        return "SELECT * FROM extensions_favorites,"+ TABLE +
                " WHERE fav_extension="+EXTENSION+
                " ORDER BY "+Extension.NAME;
    }

    /**
     * Collects fav_extension from the join above; a favorite whose extension row has been deleted
     * is not in the result.
     */
    public static List<String> getFavoriteExtensions(SQLiteDatabase db){
        String query = Extension.getFavoritesQuery();

        Cursor cursor = db.rawQuery(query,null);

        List<String> favorites = new ArrayList<>();

        while (cursor.moveToNext()){
            favorites.add(cursor.getString(cursor.getColumnIndex("fav_extension")));
        }

        cursor.close();

        return favorites;
    }

    /**
     * Returns null when no row has that _ID.
     */
    public static Extension getById(SQLiteDatabase db,long id){
        Extension e=null;

        Cursor c=db.query(TABLE,null,BaseColumns._ID+"=?",new String[]{String.valueOf(id)},null,null,null);

        if(c.moveToFirst()){
            e=createFromCursor(db,c);
        }
        c.close();
        return e;
    }

    /**
     * True if at least one favorites row exists for the extension.
     */
    static boolean isFavorite(SQLiteDatabase db,String extension){
        boolean favorite=false;
        Cursor c=db.query("extensions_favorites",null,"fav_extension=?",new String[]{extension},null,null,null);

        if(c.moveToFirst()) // favorite if extension exists in favorites
            favorite=true;

        c.close();
        return favorite;
    }

    /**
     * Sets hint to -1 and the main presence to available on every row, since no where clause is
     * given.
     */
    public static void resetPresence(SQLiteDatabase db) {

        ContentValues cv=new ContentValues();
        cv.put(HINT,-1);
        cv.put(MAIN_IM_PRESENCE,Extension.MAIN_IM_PRESENCE_AVAILABLE);

        db.update(TABLE,cv,null,null);
    }

    /**
     * True if any row has that extension number, compared as a bound string argument.
     */
    public static boolean isExtension(SQLiteDatabase db,String number){
        boolean extension=false;

        Cursor c=db.query(TABLE,null,Extension.EXTENSION+"=?",new String[]{number},null,null,null);

        if(c.moveToFirst()){ // valid number if its extension exists
            extension=true;
        }

        c.close();
        return extension;
    }

    /**
     * Builds the first matching row, or returns null when there is none.
     */
    public  static Extension getByExtension(SQLiteDatabase db,String extension){
        Extension e=null;
        Cursor c=db.query(TABLE,null,Extension.EXTENSION+"=?",new String[]{extension},null,null,null);
        if(c.moveToFirst()){
            e= createFromCursor(db,c);
        }
        c.close();
        return e;
    }

    /**
     * The cursor must include every column read here, as a SELECT * does; getColumnIndex returns
     * -1 for a missing column and the read then fails. Departments and phone numbers must be
     * non-null because they are split. Subscription, dnd and the other unstored fields keep the
     * constructor defaults.
     */
    static Extension createFromCursor(SQLiteDatabase db,Cursor c) {
        Extension e=new Extension();

        e.setDepartments(c.getString(c.getColumnIndex(DEPARTMENTS)));

        e.description=c.getString(c.getColumnIndex(DESCRIPTION));
        e.email=c.getString(c.getColumnIndex(EMAIL));
        e.extension=c.getString(c.getColumnIndex(EXTENSION));


        e.location=c.getString(c.getColumnIndex(LOCATION));
        e.name=c.getString(c.getColumnIndex(NAME));
        e.protocol=c.getString(c.getColumnIndex(PROTOCOL));
        e.title=c.getString(c.getColumnIndex(TITLE));
        e.videoSupport=c.getString(c.getColumnIndex(VIDEO_SUPPORT));
        e.voiceMail=c.getString(c.getColumnIndex(VOICEMAIL));
        e.mainImPresence=c.getString(c.getColumnIndex(MAIN_IM_PRESENCE));
        e.imPresence=c.getString(c.getColumnIndex(EXTENDED_IM_PRESENCE));
        e.personalMessage=c.getString(c.getColumnIndex(PERSONAL_MESSAGE));
        // Runs one extra query on extensions_favorites for each row built.
        e.favorite =isFavorite(db,e.extension);
        e.avatarFileName=c.getString(c.getColumnIndex(Extension.AVATAR_FILE_NAME));
        e.phoneNumbers = unpackPhoneNumbers(c.getString(c.getColumnIndex(PHONE_NUMBERS)));
        e.resource = c.getString(c.getColumnIndex(RESOURCE));
        e.hint=c.getInt(c.getColumnIndex(HINT));

        return e;

    }

    /**
     * Example: "101:work;202:home" gives ("101","work") and ("202","home"). An empty or blank
     * string gives an empty list, and a trailing ';' is dropped by split. Each part needs a ':',
     * because a part without one has no phone[1] and throws. Anything after a second ':' is
     * ignored.
     */
    public static List<CountryAndPhoneFragment.PhoneNumber> unpackPhoneNumbers(String packedNumbers ){
        Logger.d(TAG,"unpackPhoneNumbers packedNumbers="+packedNumbers);
        List<CountryAndPhoneFragment.PhoneNumber> phoneNumbers = new ArrayList<>();
        if(!packedNumbers.trim().isEmpty()) {
            String[] ss = packedNumbers.split(";");
            for (String s : ss) {
                String[] phone = s.split(":");
                phoneNumbers.add(new CountryAndPhoneFragment.PhoneNumber(phone[0], phone[1]));
            }
        }
        return phoneNumbers;
    }

    /**
     * Needs two bound LIKE patterns, the first matched against the extension and the second
     * against the name; a row matching either is returned.
     */
    public static String getSearchQuery(){
        return "SELECT * FROM "+TABLE+
                " WHERE "+EXTENSION+" LIKE ?"+
                 " OR "+ NAME+" LIKE ?";
    }

    /**
     * True only for hint values 1, 2, 8 and 16; the default -1 and every other value give false.
     */
    public static boolean isOnCall(int hint){

        return hint == 8 || hint == 16 || hint == 1 || hint == 2;
    }

    /**
     * Applies any caller-supplied column values to the rows with that extension number; no row
     * matching changes nothing.
     */
    public static void update(SQLiteDatabase db,String extension, ContentValues cv) {
        db.update(TABLE,cv, Extension.EXTENSION+"=?",new String[]{extension});
    }

    /**
     * Joins departments with commas, so ["a","b"] becomes "a,b", which setDepartments splits back.
     * An empty list gives "".
     */
    public String getDepartmentsAsString(){
        String dept = "";
        for (int i = 0; i<departments.size(); i++){
            dept += (i > 0 ? "," : "") + departments.get(i);
        }

        return dept;
    }

    /**
     * Inverse of getDepartmentsAsString. Arrays.asList returns a fixed-size list, so a later add
     * throws UnsupportedOperationException. An empty string gives a list holding one empty entry,
     * not an empty list.
     */
    public void setDepartments(String departments){
        this.departments = Arrays.asList(departments.split(","));
    }

    public List<String> getDepartments() {
        return this.departments;
    }

    /**
     * Needs one bound extension and returns its row only when it is also in extensions_favorites.
     */
    public static String getExtensionQuery() {
        return "SELECT * FROM "+TABLE+" e, extensions_favorites ef WHERE e."+EXTENSION+"=ef.fav_extension AND e."+EXTENSION+"=?";
    }

    /**
     * Clears both tables, so favorites do not outlive the extensions they point to.
     */
    public static void deleteAll(SQLiteDatabase db){
        db.delete(TABLE,null,null);
        db.delete("extensions_favorites",null,null);
    }

    /**
     * The path depends only on the extension number, under the app's files directory in "avatars";
     * avatarFileName is not used.
     */
    public String getAvatarUri(Context context) {
        return context.getFilesDir()+"/avatars/"+extension+".png";
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }

    public void setAvatarFileName(String avatarFileName) {
        this.avatarFileName = avatarFileName;
    }

    /**
     * One entry per row, so it may hold duplicates or nulls if the column does.
     */
    public static List<String> getAvatarFileNames(SQLiteDatabase db) {
        List<String> avatarFileNames = new ArrayList<>();
        Cursor c =db.query(TABLE, new String[]{AVATAR_FILE_NAME}, null, null, null, null, null);
        while(c.moveToNext()){
            avatarFileNames.add(c.getString(c.getColumnIndex(AVATAR_FILE_NAME)));
        }
        c.close();
        return avatarFileNames;
    }

    /**
     * Returns "" when no row has that extension, and the stored value, possibly null, otherwise.
     */
    public static String getAvatarFileName(SQLiteDatabase db,String extension){
        String avatarFileName = "";
        Cursor c= db.query(TABLE,new String[]{AVATAR_FILE_NAME},EXTENSION+"=?",new String[] {extension},null,null,null);
        if(c.moveToFirst()){
            avatarFileName = c.getString(c.getColumnIndex(AVATAR_FILE_NAME));
        }
        c.close();
        return avatarFileName;
    }

    /**
     * Maps extension number to avatar file name. ConcurrentHashMap rejects null keys and values,
     * so a row with a null avatar column makes put throw.
     */
    public static ConcurrentHashMap<String, String> getExtensionsAvatars(SQLiteDatabase db) {
        ConcurrentHashMap<String,String> extensionsAvatars = new ConcurrentHashMap<>();
        Cursor cursor =db.query(TABLE,new String[]{EXTENSION, AVATAR_FILE_NAME},null,null,null,null,null);
         while(cursor.moveToNext()){
             String extension  = cursor.getString(cursor.getColumnIndex(EXTENSION));
             String fileName = cursor.getString(cursor.getColumnIndex(AVATAR_FILE_NAME));
             extensionsAvatars.put(extension,fileName);
         }
        cursor.close();
        return extensionsAvatars;
    }

    /**
     * Returns the first stored number, or "" when the list is empty.
     */
    public String getDefaultPhoneNumber() {
        return phoneNumbers.size()>0?phoneNumbers.get(0).phoneNumber:"";
    }

    /**
     * True for the default -1 and for 4.
     */
    public static boolean isOfflineOnPhone(int hint) {
        return hint == -1 || hint == 4;
    }

    @Override
    public String toString() {
        return "Extension{" +
                "avatarFileName='" + avatarFileName + '\'' +
                ", departments=" + departments +
                ", description='" + description + '\'' +
                ", dnd=" + dnd +
                ", email='" + email + '\'' +
                ", extension='" + extension + '\'' +
                ", hint=" + hint +
                ", location='" + location + '\'' +
                ", name='" + name + '\'' +
                ", onlineDuration=" + onlineDuration +
                ", protocol='" + protocol + '\'' +
                ", queueMemberStatus=" + queueMemberStatus +
                ", title='" + title + '\'' +
                ", videoSupport='" + videoSupport + '\'' +
                ", voiceMail='" + voiceMail + '\'' +
                ", phoneNumbers=" + phoneNumbers +
                ", favorite=" + favorite +
                ", mainImPresence='" + mainImPresence + '\'' +
                ", imPresence='" + imPresence + '\'' +
                ", personalMessage='" + personalMessage + '\'' +
                ", subscription='" + subscription + '\'' +
                ", resource='" + resource + '\'' +
                '}';
    }
}
