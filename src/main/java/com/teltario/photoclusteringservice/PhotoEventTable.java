/*
 * Column names and schema for the photoevent table, shared by PhotoEvent and the content provider.
 * onCreate builds the table, and onUpgrade drops and rebuilds it, so any version change discards
 * every stored event.
 */
package com.teltario.photoclusteringservice;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class PhotoEventTable {    
    /**
     * The standard _id column, which PhotoEvent keeps as its index.
     */
    public static final String TABLE_PHOTOEVENT_COLUMN_ID = BaseColumns._ID;
    public static final String TABLE_PHOTOEVENT_COLUMN_LATITUDE = "lat";
    public static final String TABLE_PHOTOEVENT_COLUMN_LONGITUDE = "lng";
    public static final String TABLE_PHOTOEVENT_COLUMN_TAG = "title";
    /**
     * Holds the MediaStore bucket id of the event, not a file path.
     */
    public static final String TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH = "path";
    public static final String TABLE_PHOTOEVENT_COLUMN_STATE = "state";
    public static final String TABLE_PHOTOEVENT_COLUMN_IMAGE_COUNT = "count";
    public static final String TABLE_PHOTOEVENT_COLUMN_START = "start";
    public static final String TABLE_PHOTOEVENT_COLUMN_END = "end";
    public static final String TABLE_PHOTOEVENT_COLUMN_COVER_URI = "cover";
    public static final String TABLE_PHOTOEVENT_COLUMN_COVER_LATITUDE = "coverLat";
    public static final String TABLE_PHOTOEVENT_COLUMN_COVER_LONGITUDE = "coverLng";
    public static final String TABLE_PHOTOEVENT_COLUMN_INSTAWEATHER_JSON = "weather";
    public static final String TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI = "calEvent";

    public static void onCreate(SQLiteDatabase database) {
        // The coordinates are TEXT columns, so SQLite stores the doubles PhotoEvent writes as text
        // and getDouble converts them back. The cover column is not null. The weather JSON is held
        // in a BLOB column.
        database.execSQL("create table "
                + "photoevent" + "(" 
                + TABLE_PHOTOEVENT_COLUMN_ID + " integer primary key autoincrement, "
                + TABLE_PHOTOEVENT_COLUMN_LATITUDE + " TEXT , " 
                + TABLE_PHOTOEVENT_COLUMN_LONGITUDE + " TEXT ," 
                + TABLE_PHOTOEVENT_COLUMN_TAG + " TEXT ,"
                + TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH + " TEXT ,"
                + TABLE_PHOTOEVENT_COLUMN_STATE + " INTEGER not null,"
                + TABLE_PHOTOEVENT_COLUMN_IMAGE_COUNT + " INTEGER not null,"
                + TABLE_PHOTOEVENT_COLUMN_START + " INTEGER not null,"
                + TABLE_PHOTOEVENT_COLUMN_END + " INTEGER not null,"
                + TABLE_PHOTOEVENT_COLUMN_COVER_URI + " TEXT not null,"
                + TABLE_PHOTOEVENT_COLUMN_COVER_LATITUDE + " TEXT ,"
                + TABLE_PHOTOEVENT_COLUMN_COVER_LONGITUDE + " TEXT ,"
                + TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI + " TEXT ,"
                + TABLE_PHOTOEVENT_COLUMN_INSTAWEATHER_JSON + " BLOB "
                +");");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // drop the old data and recreate the table
        database.execSQL("DROP TABLE IF EXISTS " + "photoevent");
        // Recreates the table empty; no rows survive an upgrade.
        onCreate(database);
    }

}
