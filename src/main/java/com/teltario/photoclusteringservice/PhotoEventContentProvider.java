/*
 * Serves a single SQLite photoevent table through a content provider reached by several URI paths.
 * The plain and id paths support query, update and delete, and only the plain path supports
 * insert. The link paths return rows whose cover is replaced by the first MediaStore image of the
 * row's bucket. The weather path returns each row's weather JSON narrowed to the entry that
 * matches a time read from the selection. The existence path reports a migration flag from shared
 * preferences. Every update, delete and successful-path insert notifies observers on the URI that
 * was passed in.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoEventContentProvider extends ContentProvider {
    
    /**
     * Created in onCreate; every operation opens the database through it.
     */
    private PhotoEventSQLiteOpenHelper database;

    // Used for the UriMatcher
    private static final int PHOTOEVENTS = 1;
    private static final int PHOTOEVENT_ID = 2;
    //links between photo events and calendar events
    private static final int PHOTO_EVENT_LINK  = 3;
    private static final int PHOTO_EVENT_LINK_ID = 4;
    //Internal URI , a copy of the actual one
    private static final int PHOTOEVENTS_INTERNAL = 5;
    private static final int PHOTOEVENT_ID_INTERNAL = 6;
    //Internal weather URI , returns the weather data matching a taken time
    private static final int PHOTOEVENT_WEATHER = 7;
    //returns a row only when the migration is done
    private static final int PROVIDER_EXIST = 8;


    private static final String AUTHORITY = "com.teltario.photoclusteringservice.contentprovider";

    private static final String BASE_PATH = "photoevents";
    private static final String PRIVATE_BASE_PATH = "photoeventsInternal";

    /**
     * PhotoEvent.getUri appends row ids to this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    
    public static final Uri PRIVATE_URI = Uri.parse("content://" + AUTHORITY + "/" + PRIVATE_BASE_PATH);

    public static final Uri CAL_CLIENT_CONTENT_URI = Uri.parse("content://" + AUTHORITY +  "/photoEventLink");

    public static final Uri PHOTO_WEATHER_URI = Uri.parse("content://" + AUTHORITY +  "/photoWeather");

    public static final Uri PRVIDER_EXIST = Uri.parse("content://" + AUTHORITY + "/contentProviderExist");

    /**
     * Each path maps to one of the codes above; a path with a trailing # matches only numeric ids,
     * so getLastPathSegment gives digits for those codes.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, "photoevents", PHOTOEVENTS);
        sURIMatcher.addURI(AUTHORITY, "photoevents/#", PHOTOEVENT_ID);
        sURIMatcher.addURI(AUTHORITY, "photoEventLink", PHOTO_EVENT_LINK);
        sURIMatcher.addURI(AUTHORITY, "photoEventLink/#", PHOTO_EVENT_LINK_ID);
        sURIMatcher.addURI(AUTHORITY, "photoeventsInternal", PHOTOEVENTS_INTERNAL);
        sURIMatcher.addURI(AUTHORITY, "photoeventsInternal/#", PHOTOEVENT_ID_INTERNAL);
        sURIMatcher.addURI(AUTHORITY, "photoWeather", PHOTOEVENT_WEATHER);
        sURIMatcher.addURI(AUTHORITY, "contentProviderExist", PROVIDER_EXIST);
    }
    
    @Override
	public void shutdown() {
		super.shutdown();
	}

	/**
	 * Handles only the plain and single-id paths; any other URI throws IllegalArgumentException.
	 */
	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case PHOTOEVENTS:
                rowsDeleted = sqlDB.delete(
                        PhotoEventSQLiteOpenHelper.PHOTOEVENT_TABLE_NAME, selection, selectionArgs);
                break;
            case PHOTOEVENT_ID:
                final String id = uri.getLastPathSegment();
                // Without a caller selection the id alone picks the row; otherwise the id clause
                // is joined to the selection with AND.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB
                            .delete(PhotoEventSQLiteOpenHelper.PHOTOEVENT_TABLE_NAME, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID
                                    + "=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete(PhotoEventSQLiteOpenHelper.PHOTOEVENT_TABLE_NAME,
                            PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID + "=" + id + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only the plain path accepts inserts.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        switch (uriType) {
            case PHOTOEVENTS:
                long id = 0;
                // SQLiteDatabase.insert returns -1 when the row is rejected, so the returned URI
                // then ends in /-1.
                id = sqlDB.insert(PhotoEventSQLiteOpenHelper.PHOTOEVENT_TABLE_NAME, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(uri + "/" + id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the file; the database is created or upgraded on the
        // first getWritableDatabase call.
        database = new PhotoEventSQLiteOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Runs before the URI is matched, so an unknown column fails on every path; a null
        // projection passes and selects all columns.
        checkColumns(projection);
        // Set the table
        queryBuilder.setTables(PhotoEventSQLiteOpenHelper.PHOTOEVENT_TABLE_NAME);

        int uriType = sURIMatcher.match(uri);
        Cursor cursor;
        switch (uriType) {
            // The id cases append the id clause and then fall through on purpose into the shared
            // query branch below.
            case PHOTOEVENT_ID:
            case PHOTO_EVENT_LINK_ID:
            case PHOTOEVENT_ID_INTERNAL:
                // adding the ID to the original query
                queryBuilder.appendWhere(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID + "="
                        + uri.getLastPathSegment());
            case PHOTOEVENTS:
            case PHOTO_EVENT_LINK:
            case PHOTOEVENTS_INTERNAL:
            case PHOTOEVENT_WEATHER: {
                 
                // A writable handle is used even for reads, which also triggers creation or
                // upgrade on first use.
                SQLiteDatabase db = database.getWritableDatabase();
                // filter out LEGACY items, except for the base, internal and weather queries
        			  if (uriType != PHOTOEVENTS_INTERNAL &&
        			  	  uriType != PHOTOEVENT_ID_INTERNAL &&
        			  	  uriType != PHOTOEVENTS &&
        			  	  uriType != PHOTOEVENT_WEATHER) {
        			  	// Applies to the single-id path and both link paths; for example LEGACY
        			  	// has ordinal 2, giving "state!=2 AND " followed by any caller selection.
        			  	String stateMask = PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_STATE + "!="+PhotoEvent.EVENT_STATE.LEGACY.ordinal();
        			  	if(selection != null && !selection.isEmpty()){
        			  		selection = stateMask + " AND " + selection;
        			  	} else {
        			  		selection = stateMask;
        			  	}
        			  }
        			  
        			  // The link list path always gets this projection, while the link id path
        			  // gets it only when the bucket column is absent, because
        			  // getLinkedEventCursor reads that column.
        			  if (uriType == PHOTO_EVENT_LINK || (uriType == PHOTO_EVENT_LINK_ID && (projection == null || projection.length == 0 || !Arrays.asList(projection).contains(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH)))){
        			  	/*need to query bucket id as well for each event,
        			  	*and query real cover image uri in MediaStore.Image.Media.EXTERNAL_CONTENT_URI
        			  	*through bucket id,no need to query entire bucket at query,
        			  	*only the first image as the cover by sort order
        			  	*/
        			  	projection = new String[] { PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_URI};
        			  }
        			  // The weather path always reads only the id and weather columns, whatever
        			  // the caller asked for.
        			  if (uriType == PHOTOEVENT_WEATHER) {
        			  	projection = new String[] { PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_INSTAWEATHER_JSON };
        			  }
                cursor = queryBuilder.query(db, projection, selection,
                        selectionArgs, null, null, sortOrder);
                // Only non-empty results are rebuilt into MatrixCursors, and those carry no
                // notification URI; empty results fall through to the raw cursor with one.
                if ((uriType == PHOTO_EVENT_LINK || uriType == PHOTO_EVENT_LINK_ID) && cursor.getCount() > 0) {
                	cursor = getLinkedEventCursor(cursor, projection, selection);
                } else if (uriType == PHOTOEVENT_WEATHER && cursor.getCount() > 0) {
                	cursor = getPhotoWeatherCursor(cursor, projection, selection);
                } else {
                	// make sure that potential listeners are getting notified
                	cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            }
            case PROVIDER_EXIST: {
            	// Answers from shared preferences without touching the database.
            	cursor = checkDoMigration() ;
            	break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        switch (uriType) {
            case PHOTOEVENTS:
                rowsUpdated = sqlDB.update(PhotoEventSQLiteOpenHelper.PHOTOEVENT_TABLE_NAME,
                        values, selection, selectionArgs);
                break;
            case PHOTOEVENT_ID:
                // Linking is exclusive: before a row takes a calendar URI, every row that
                // currently holds that URI has it reset to blank, so each calendar event stays
                // linked to at most one row.
                final String id = uri.getLastPathSegment();
                // if to update a new link to event , remove old link first
                if(values.containsKey(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI)){
                	String uriToLink = values.getAsString(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI);
                	if(uriToLink != null  && !uriToLink.isEmpty()){
                		ContentValues removeUri = new ContentValues();
                		removeUri.put(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI, "");// set to blank to remove link
                		// This count is overwritten by the main update below, so the method
                		// returns only the rows matched by the id update.
                		rowsUpdated = sqlDB.update(PhotoEventSQLiteOpenHelper.PHOTOEVENT_TABLE_NAME,
                				removeUri, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI+ "=?", new String[]{uriToLink});
                	}
                	
                }
                // Same id and selection joining rule as in delete.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update(PhotoEventSQLiteOpenHelper.PHOTOEVENT_TABLE_NAME,
                            values,
                            PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(PhotoEventSQLiteOpenHelper.PHOTOEVENT_TABLE_NAME,
                            values,
                            PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies on the URI passed in, not on the rows whose links were cleared.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Checks the requested columns against a fixed list of known ones and throws
     * IllegalArgumentException on any other name.
     */
    private void checkColumns(String[] projection) {
        String[] available = { PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID,
                PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_COUNT, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_URI, 
                PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_LATITUDE, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_LONGITUDE, 
                PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_END, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LATITUDE, 
                PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LONGITUDE, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH,
                PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_START, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_STATE, 
                PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_TAG, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_INSTAWEATHER_JSON,
                PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(
                    Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(
                    Arrays.asList(available));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException(
                        "Unknown columns in projection");
            }
        }
    }

    
    /**
     * Consumes and closes the given cursor; it expects a non-empty cursor positioned before its
     * first row, as query supplies.
     */
    private Cursor getLinkedEventCursor(Cursor cursor , String[] projection, String selection){
			if (projection == null || projection.length == 0) {
				projection = new String[]{PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_LINKED_EVENT_URI, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH, PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_URI};
			}
    	
			// The output columns come from the projection, but each row is filled in the input
			// cursor's column order, so the two must match, as they do when query used the same
			// projection.
			final MatrixCursor matrixCursor = new MatrixCursor(projection);
			Map<String, String> bucketToCoverMap = new HashMap<String, String>();
			final StringBuilder where = new StringBuilder();
			try {
				// DBUtils decides the image order, which in turn decides which image counts as
				// first for each bucket.
				final String sortOrder = DBUtils.chronologicalSortOrder(true);
				final String[] columns = new String[] { MediaStore.Images.Media._ID, "bucket_id" };
				where.append(MediaStore.Images.Media.BUCKET_ID).append(" IN (");
				boolean needComma = false;
				// Collects the escaped bucket ids of all rows into one IN list, skipping rows with
				// an empty path, so MediaStore is asked only once.
				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH));
					if(path != null && !path.isEmpty()){
						if(needComma)
							where.append(",");
						where.append(DatabaseUtils.sqlEscapeString(cursor.getString(cursor.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH))));
						needComma = true;
					}
				}
				where.append(")");
				Cursor imageCur = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where.toString(), null, sortOrder);
				if (imageCur != null) {
					try {
						// need to find the cover image for each bucket, using sort order, only need to get the first one
						while (imageCur.moveToNext()) {
							String bucketId = imageCur.getString(imageCur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
							// Only the first image of each bucket in sort order is kept as its
							// cover.
							if (!bucketToCoverMap.containsKey(bucketId)) {
								String coverId = imageCur.getString(imageCur.getColumnIndex(MediaStore.Images.Media._ID));
								// The cover becomes the image content URI with its id appended,
								// for example EXTERNAL_CONTENT_URI followed by /42.
								String uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, coverId).toString();
								bucketToCoverMap.put(bucketId, uri);
							}
						}
					} finally {
						imageCur.close();
					}
				}
				// Rewinds after the scan above; the do-while relies on the caller passing a cursor
				// with at least one row.
				cursor.moveToFirst();
				do {
					String bucketPath = cursor.getString(cursor.getColumnIndex(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_IMAGE_PATH));
					// Rows whose bucket has no image in MediaStore are left out of the result.
					if (bucketToCoverMap.containsKey(bucketPath)) {
						List<Object> columnVal = new ArrayList<Object>();
						for (int i = 0; i < cursor.getColumnCount(); ++i) {
							if (cursor.getColumnName(i).equals(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_COVER_URI))
								columnVal.add(bucketToCoverMap.get(bucketPath));
							else
								columnVal.add(cursor.getString(i));
						}
						matrixCursor.addRow(columnVal.toArray(new Object[columnVal.size()]));
					}
				} while (cursor.moveToNext());
			} finally {
				// The input cursor is closed on every exit, including failures, and only the
				// MatrixCursor reaches the caller.
				cursor.close();
			}
			return matrixCursor;
		}
    
    /**
     * Consumes and closes the given cursor, returning id and weather JSON for each row in the same
     * order.
     */
    private Cursor getPhotoWeatherCursor (Cursor cursor , final String[] projection, String selection) {
		MatrixCursor photoWeatherCursor ; 
    	try {
    		photoWeatherCursor = new MatrixCursor(new String[]{PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID ,PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_INSTAWEATHER_JSON });
    		//Regular expression , takes the first number of two or more digits in the selection as the taken time
			String regex = "(\\d{2,})";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(selection == null ? "" : selection);
			long takenTime = Long.MAX_VALUE;
			if (m.find()) {
				takenTime = Long.valueOf(m.group());
			}
			
			while (cursor.moveToNext()) {
				List<Object> columnVal = new ArrayList<Object>();
				for (int i = 0; i < cursor.getColumnCount(); ++i) {
					if (cursor.getColumnName(i).equals(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_ID)) {
						columnVal.add(cursor.getLong(i));	
					} else if (cursor.getColumnName(i).equals(PhotoEventTable.TABLE_PHOTOEVENT_COLUMN_INSTAWEATHER_JSON)) {
						String weatherData = cursor.getString(i);
						if (!TextUtils.isEmpty(weatherData)) {
							try {
								JSONArray weatherArray = new JSONArray(weatherData);
								// Keeps the last entry whose lastupdate_long is not after the
								// taken time; the first entry is always kept. With updates 100,
								// 200 and 300 and a time of 250, entries 0 and 1 are kept and
								// entry 2 stops the loop, leaving the 200 entry.
								for (int weatherIndex = 0 ; weatherIndex < weatherArray.length(); weatherIndex++) {
									JSONObject weather = weatherArray.optJSONObject(weatherIndex);
									// keep the last entry not updated after the taken time
									if (weatherIndex > 0 && weather.optLong("lastupdate_long", -1) > takenTime) 
											break;
									
									weatherData = weather.toString();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						columnVal.add(weatherData);
					}
				}
				photoWeatherCursor.addRow(columnVal.toArray(new Object[columnVal.size()]));
			}
		} finally {
			cursor.close();
		}
		return photoWeatherCursor;
    }
    
    /**
     * Returns a single row with _id 1 when the flag is set and an empty cursor otherwise, so
     * callers test the row count.
     */
    private Cursor checkDoMigration() {
    			final MatrixCursor contentProviderExistCursor = new MatrixCursor(new String[] {"_id"});
    			// MODE_MULTI_PROCESS makes this read pick up a flag written by another process.
    			final boolean migrationDone = this.getContext().getSharedPreferences("migration" , Context.MODE_MULTI_PROCESS).getBoolean("migration_done", false);
    			if (migrationDone) {
    				final List<Object> columnValues = new ArrayList<Object>();
    				columnValues.add(Integer.valueOf(1));
    				contentProviderExistCursor.addRow(columnValues);
    			}
    	return contentProviderExistCursor;
    }
    
    /**
     * Delegates schema work to PhotoEventTable; raising the version runs onUpgrade, which drops
     * all stored events.
     */
    private static final class PhotoEventSQLiteOpenHelper extends SQLiteOpenHelper {
        /**
         * Must match the table name literal used in PhotoEventTable.onCreate.
         */
        private static final String PHOTOEVENT_TABLE_NAME = "photoevent"; 
        private static final int DATABASE_VERSION = 2;
        private static final String DATABASE_NAME = "photoevent.db";
        /**
         * SQLiteOpenHelper.
         * 
         * @param context the context.
         */
        public PhotoEventSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            PhotoEventTable.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            PhotoEventTable.onUpgrade(db, oldVersion, newVersion);
        }

    }
    
}
