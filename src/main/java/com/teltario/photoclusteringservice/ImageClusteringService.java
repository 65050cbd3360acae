/*
 * Keeps a table of photo events in step with the camera photos and videos in MediaStore, driven by
 * intents passed to onHandleIntent. The first intent it handles copies events from an older
 * provider through two SPARQL queries and does nothing else. Later intents load the stored events
 * and keep only the VIRTUAL ones. They recount each event's tagged images, cluster untagged images
 * with DBSCAN.clustering and write the dirty events back. Each written event's images get a
 * "PE_<id>_" prefix in their MediaStore description, which is how checkExistingCluster finds an
 * event's members on the next run. The field neeedToNotifyForUpdate is shared by these steps and
 * decides whether an update broadcast goes out.
 */
package com.teltario.photoclusteringservice;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.teltario.pkgservice.photoclustering.BounedIntentService;
import com.teltario.sitd.tool.AsusSystemProperties;
import com.teltario.sitd.whatsnext.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageClusteringService extends BounedIntentService {

    /**
     * The micro SD mount point comes from a system property, with "/Removable/MicroSD" as the
     * fallback. The camera folder path is built under it.
     */
    static private final String SD_CAMERA_BUCKET_PATH = AsusSystemProperties.get("ro.epad.mount_point.microsd", "/Removable/MicroSD") + "/DCIM/Camera";
    /**
     * The bucket ID is the decimal String.hashCode of the lowercased folder path, the value
     * compared with MediaStore's bucket_id column in checkExistingCluster. Locale.ENGLISH keeps
     * the lowercasing the same on every device locale, so the hash does not change with the user's
     * language.
     */
    static final String SD_CAMERA_BUCKET_ID = String.valueOf(SD_CAMERA_BUCKET_PATH.toLowerCase(Locale.ENGLISH).hashCode());
    /**
     * This is built the same way as the SD bucket ID, from the primary external storage path plus
     * "/DCIM/Camera". Both IDs are passed as the two bucket_id arguments, so only these two camera
     * folders are searched.
     */
    static final String INTERNAL_CAMERA_BUCKET_ID = String.valueOf((Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera").toLowerCase(Locale.ENGLISH).hashCode());

    /**
     * The query is passed as the selection of a query on pkgProviderUri during migration. It
     * returns one row per photo event with count, weather, start, end, title, cover and cover
     * location, and state. Location, calendar event, path, POIs and overlapping events are
     * OPTIONAL. POIs and overlapping calendar events are joined with tab separators, events with
     * an empty URI are filtered out, and rows come newest start first.
     */
    public static final String ALL_PE_QUERY = "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
            "SELECT * WHERE {" +
            "{SELECT ?photoEvent ?lat ?lng ?title ?calEvent ?weather ?coverLat ?coverLng ?path ?state ?count ?start ?end ?cover " +
            "(GROUP_CONCAT(DISTINCT ?poi; separator=\"\t\") AS ?pois) " +
            "(GROUP_CONCAT(DISTINCT ?overlapCalEvent; separator=\"\t\") AS ?overlapCalEvents) " +
            " WHERE { \n" +
            "?photoEvent a echo:PhotoEvent . \n" +
            "?photoEvent echo:photoCount ?count . \n" +
            "?photoEvent echo:instaWeather ?weather . \n" +
            "?photoEvent echo:startTime ?start . \n" +
            "?photoEvent echo:endTime ?end . \n" +
            "OPTIONAL { ?photoEvent echo:hasLatitude ?lat . \n" +
            "?photoEvent echo:hasLongitude ?lng } . \n" +
            "?photoEvent echo:hasSubject ?title . \n" +
            "OPTIONAL {?photoEvent echo:isAssociatedTo ?calEvent . \n" +
            "?calEvent a echo:CalendarEvent } . \n" +
            "?photoEvent echo:hasCoverPhoto ?cover . \n" +
            "?photoEvent echo:coverLongitude ?coverLng . \n" +
            "?photoEvent echo:coverLatitude ?coverLat . \n" +
            "?photoEvent echo:state ?state . \n" +
            "OPTIONAL {?photoEvent echo:hasPoi ?poi} \n" +
            "OPTIONAL {?photoEvent echo:path ?path} \n" +
            "OPTIONAL {?photoEvent echo:overlapsWith ?overlapCalEvent}" +
            "} GROUP BY ?photoEvent ?lat ?lng ?title ?calEvent " +
            " ?start ?end ?cover ?count ?weather ?coverLng ?coverLat ?path ?state} . FILTER (str(?photoEvent) != \"\")} ORDER BY DESC(?start) ";
    /**
     * This query is the same as ALL_PE_QUERY except that isAssociatedTo is required rather than
     * OPTIONAL and is not checked to be a CalendarEvent. Only events linked to something are
     * returned. doDataMigration uses these rows to fill calEvent in preference to the value from
     * ALL_PE_QUERY.
     */
    public static final String ALL_LINKED_EVENTS =
            "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
                    "SELECT * WHERE {" +
                    "{SELECT ?photoEvent ?lat ?lng ?title ?calEvent ?weather ?coverLat ?coverLng ?path ?state ?count ?start ?end ?cover " +
                    "(GROUP_CONCAT(DISTINCT ?poi; separator=\"\t\") AS ?pois) " +
                    "(GROUP_CONCAT(DISTINCT ?overlapCalEvent; separator=\"\t\") AS ?overlapCalEvents) " +
                    " WHERE { \n" +
                    "?photoEvent a echo:PhotoEvent . \n" +
                    "?photoEvent echo:photoCount ?count . \n" +
                    "?photoEvent echo:instaWeather ?weather . \n" +
                    "?photoEvent echo:startTime ?start . \n" +
                    "?photoEvent echo:endTime ?end . \n" +
                    "OPTIONAL { ?photoEvent echo:hasLatitude ?lat . \n" +
                    "?photoEvent echo:hasLongitude ?lng } . \n" +
                    "?photoEvent echo:hasSubject ?title . \n" +
                    "{ ?photoEvent echo:isAssociatedTo ?calEvent .} . \n" +
                    "?photoEvent echo:hasCoverPhoto ?cover . \n" +
                    "?photoEvent echo:coverLongitude ?coverLng . \n" +
                    "?photoEvent echo:coverLatitude ?coverLat . \n" +
                    "?photoEvent echo:state ?state . \n" +
                    "OPTIONAL {?photoEvent echo:hasPoi ?poi} \n" +
                    "OPTIONAL {?photoEvent echo:path ?path} \n" +
                    "OPTIONAL {?photoEvent echo:overlapsWith ?overlapCalEvent}" +
                    "} GROUP BY ?photoEvent ?lat ?lng ?title ?calEvent " +
                    " ?start ?end ?cover ?count ?weather ?coverLng ?coverLat ?path ?state} . FILTER (str(?photoEvent) != \"\")} ORDER BY DESC(?start) ";
    /**
     * Both migration queries go to this single-entry URI of the older provider, with the SPARQL
     * text in the selection argument.
     */
    public static final Uri pkgProviderUri = Uri.parse("content://com.teltario.pkgservice.dataprovider/single-entry");
    /**
     * This flag is set by checkExistingCluster when an event loses all its images and by
     * updateExistingClusters when a dirty event is stored. It is cleared at the start of each
     * normal run and read once at the end of updatePhotoEvents.
     */
    private boolean neeedToNotifyForUpdate = false;


    public ImageClusteringService() {
        super("ImageClusteringService");
    }


    /**
     * Returning null means clients cannot bind; work arrives only as intents to onHandleIntent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent does nothing. A run that migrates returns without clustering, so new photos
     * are only picked up by the next intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The "migration" preferences also hold latest_weather_update_time, which
            // updateExistingClusters reads and resets.
            SharedPreferences prefs = getSharedPreferences("migration", Context.MODE_MULTI_PROCESS);
            boolean doMigration = !prefs.getBoolean("migration_done", false);
            if (doMigration) {
                Logger.w(this, "Upgrade from PKG, do data migration first...");
                doDataMigration();
                // migration_done is committed only after doDataMigration returns, so a run that
                // throws during migration repeats the migration on the next intent.
                prefs.edit().putBoolean("migration_done", true).commit();
                sendBroadcast(new Intent("com.teltario.photoclusteringservice.MIGRATION_DONE"));
                sendBroadcast(new Intent("com.teltario.photoclusteringservice.refresh"));

            } else {
                // The flag is reset before each update so a broadcast reflects only changes made
                // in this run.
                neeedToNotifyForUpdate = false;
                updatePhotoEvents();
            }
        }
    }

    /**
     * Steps run in a fixed order: recount and retire existing events, then cluster new images
     * against what is left, then store dirty events and tag their images. Any exception stops the
     * rest of the run and is only logged, so no EVENT_UPDATE broadcast is sent for that run.
     */
    private void updatePhotoEvents() {
        try {
            List<PhotoEvent> existingClusters = getAllNonLegacyPhotoEvents();
            List<PhotoEvent> concreteEvents = new ArrayList<>();

            Logger.d(this, "We got " + existingClusters.size() + " photo events before analyze");
            // The list is sorted by PhotoEvent's natural ordering before splitting.
            Collections.sort(existingClusters);
            Iterator<PhotoEvent> photoEventItr = existingClusters.iterator();
            // Every non-VIRTUAL event is moved out of existingClusters, so only VIRTUAL events are
            // recounted, clustered against and written. The removed events are only counted in the
            // log.
            while (photoEventItr.hasNext()) {
                PhotoEvent event = photoEventItr.next();
                if (event.getState() != PhotoEvent.EVENT_STATE.VIRTUAL) {
                    photoEventItr.remove();
                    concreteEvents.add(event);
                }
            }
            Logger.d(this, "Concrete event count " + concreteEvents.size());
            Logger.d(this, "Active event count " + existingClusters.size());


            // This may remove events with no remaining images from existingClusters, so clustering
            // below never merges new images into a retired event.
            checkExistingCluster(existingClusters);

            // The result is either the same list, when there are no unclustered images, or the
            // list returned by DBSCAN.clustering.
            List<PhotoEvent> clusters = processUnClusteredImages(existingClusters);

            updateExistingClusters(clusters);

            if (neeedToNotifyForUpdate) {
                sendBroadcast(new Intent("com.teltario.sitd.pkg.photoclustering.EVENT_UPDATE"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(ImageClusteringService.class, "Exception caught duing doiong photo clustering" + e.getMessage());
        }
    }

    /**
     * The method returns every row the provider gives for PRIVATE_URI, highest _id first, with no
     * selection applied here. The list is empty if the query returns a null cursor.
     */
    private List<PhotoEvent> getAllNonLegacyPhotoEvents() {
        List<PhotoEvent> clusters = new ArrayList<>();

        Cursor cur = getContentResolver().query(PhotoEventContentProvider.PRIVATE_URI, null, null, null, BaseColumns._ID + " DESC");
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    PhotoEvent event = PhotoEvent.fromCursor(cur);
                    clusters.add(event);
                }
            } finally {
                cur.close();
            }

        }
        return clusters;
    }

    /**
     * One MediaStore update is built for each image of each given event. The events must already
     * have their final index, which updateExistingClusters assigns before calling this.
     */
    private void updateImageDescription(List<PhotoEvent> clusters) {
        ArrayList<ContentProviderOperation> updateOperations = new ArrayList<>();

        for (PhotoEvent c : clusters) {
            for (Image img : c.getImages()) {
                StringBuilder newDescriptionBuilder = new StringBuilder();
                // Strip any previous event tag before prepending the current one
                String newDescription = img.getDescription().replaceAll("[_]*(PE_|Event_)[0-9]+[_]+", "");
                // For example, an image of event 7 whose description is "PE_12_Beach" is stripped
                // to "Beach" and written as "PE_7_Beach". An empty description becomes "PE_7_".
                newDescriptionBuilder.append("PE_").append(c.getIndex()).append("_").append(newDescription);
                ContentProviderOperation updateOp = ContentProviderOperation.newUpdate(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(img.getId())))
                        .withValue(MediaStore.Images.ImageColumns.DESCRIPTION, newDescriptionBuilder.toString())
                        .build();
                updateOperations.add(updateOp);
            }
        }

        try {
            // All images go in one batch. If the batch fails, each image is updated on its own,
            // and the event rows already written stay as they are.
            getContentResolver().applyBatch(MediaStore.AUTHORITY, updateOperations);
        } catch (RemoteException e) {
            Logger.w(this, "Batch update fail e1");
            e.printStackTrace();
            applyEachOperation(updateOperations);
        } catch (OperationApplicationException e) {
            Logger.w(this, "Batch update fail e2");
            e.printStackTrace();
            applyEachOperation(updateOperations);
        }
    }

    /**
     * Each operation is sent as its own batch, so a failing image is logged and skipped while the
     * rest still get updated.
     */
    private void applyEachOperation(ArrayList<ContentProviderOperation> operations) {
        for (ContentProviderOperation op : operations) {
            ArrayList<ContentProviderOperation> single = new ArrayList<>();
            single.add(op);
            try {
                getContentResolver().applyBatch(MediaStore.AUTHORITY, single);
            } catch (RemoteException | OperationApplicationException e) {
                Logger.w(this, "Image update fail");
                e.printStackTrace();
            }
        }
    }

    /**
     * Only dirty events are written; clean events are left out of both the database write and the
     * description update.
     */
    private void updateExistingClusters(List<PhotoEvent> clusters) {
        // only clusters updated will be stored into the db;
        List<PhotoEvent> updatedClusters = new ArrayList<>();
        // now cluster is ready. Let's try to store them in the db.
        Collections.sort(clusters, new Comparator<PhotoEvent>() {
            @Override
            public int compare(PhotoEvent lhs, PhotoEvent rhs) {
                // The arguments are reversed, so events are stored latest end time first.
                return Long.compare(rhs.getEndTime(), lhs.getEndTime());
            }
        });
        for (PhotoEvent event : clusters) {
            if (event.isDirty()) {
                neeedToNotifyForUpdate = true;
                Logger.d(this, "Update event: id " + event.getIndex() + ", count " + event.getImageCount());
                ContentValues cv = event.toContentValues();
                // Update latest weather if needed
                long lastWeatherUpdateTime = getSharedPreferences("migration", Context.MODE_MULTI_PROCESS).getLong("latest_weather_update_time", -1);
                // Weather is touched only for events taken today. For those, the stored weather is
                // a JSON array to which the current local forecast can be added.
                if (event.isTodayEvent()) {
                    JSONObject simpleWeather = getLocalForecast(this);
                    // When an event has no weather yet, it gets a one-element array holding the
                    // current forecast.
                    if (event.getInstaWeatherJSON().isEmpty()) {
                        JSONArray weatherArray = new JSONArray();
                        weatherArray.put(simpleWeather);
                        cv.put("weather", weatherArray.toString());
                        Logger.d(this, "Event " + event.getIndex() + " is taken today, and we need to keep weather data");
                    } else {
                        // The forecast is appended only if a last update time was recorded and
                        // this event ended after it. Because the time is then reset to -1, at most
                        // one event per run gets the append.
                        if (lastWeatherUpdateTime != -1 && event.getEndTime() > lastWeatherUpdateTime) {
                            // clear last weather update time
                            getSharedPreferences("migration", Context.MODE_MULTI_PROCESS).edit().putLong("latest_weather_update_time", -1).commit();

                            String weatherData = (event.getInstaWeatherJSON());
                            JSONArray weatherArray;
                            // Stored weather may be an array or a single object. An object such as
                            // {"cityname":"X"} fails as an array, is wrapped, and becomes
                            // [{"cityname":"X"}, forecast]. If it is neither, the array holds only
                            // the new forecast.
                            try {
                                weatherArray = new JSONArray(weatherData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                weatherArray = new JSONArray();
                                try {
                                    JSONObject weatherObj = new JSONObject(weatherData);
                                    weatherArray.put(weatherObj);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            weatherArray.put(simpleWeather);
                            cv.put("weather", weatherArray.toString());
                        }

                    }
                }

                // A negative index marks an event not yet in the table. Zero or more is treated as
                // the _id of an existing row.
                if (event.getIndex() >= 0) {
                    getContentResolver().update(PhotoEventContentProvider.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(event.getIndex())});
                    Logger.i(this, "Event " + event.getIndex() + " updated");
                } else {
                    // We don't have this event in the db yet, insert
                    Uri photoEventUri = getContentResolver().insert(PhotoEventContentProvider.CONTENT_URI, cv);
                    Logger.d(this, "PhotoEvent Uri" + photoEventUri);
                    // The new _id is read from the last path segment of the returned URI, e.g. a
                    // URI ending in "/15" sets the index to 15. This must happen before
                    // updateImageDescription so the images are tagged "PE_15_".
                    event.setIndex(Integer.valueOf(photoEventUri.getLastPathSegment()));
                    Logger.i(this, "Event " + event.getIndex() + " inserted");
                }
                updatedClusters.add(event);
            }
        }
        // update image description
        if (!updatedClusters.isEmpty()) {
            // Descriptions are written after all event rows, so every tag uses a real row id.
            updateImageDescription(updatedClusters);
        }
    }

    /**
     * getProviderInfo throws NameNotFoundException when that component is not installed; any other
     * outcome counts as present.
     */
    private boolean isPKGProviderExist() {
        boolean isExist = false;

        try {
            getPackageManager().getProviderInfo(new ComponentName("com.teltario.sitd.whatsnext", "com.teltario.pkgservice.RDFContentProvider"), PackageManager.GET_META_DATA);
            isExist = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return isExist;
    }

    /**
     * Migration happens only when the older provider is installed; otherwise it does nothing and
     * the caller still marks it done. Each row returned by ALL_PE_QUERY becomes one insert into
     * the local event table.
     */
    private void doDataMigration() {
        if (isPKGProviderExist()) {
            // The first pass builds a map from photo event URI to its linked calEvent value. The
            // second pass uses this map in preference to the calEvent column of ALL_PE_QUERY.
            Cursor linkCur = getContentResolver().query(pkgProviderUri, null, ALL_LINKED_EVENTS, null, null);
            Map<String, String> lookupMap = new HashMap<>();
            if (linkCur != null) {
                try {
                    // Rows without a photoEvent column are skipped. A duplicate photoEvent URI
                    // keeps the last calEvent seen.
                    while (linkCur.moveToNext()) {
                        int uriIndex = linkCur.getColumnIndex("photoEvent");
                        if (uriIndex == -1) {
                            continue;
                        }
                        int calEventIndex = linkCur.getColumnIndex("calEvent");
                        if (calEventIndex != -1) {
                            lookupMap.put(linkCur.getString(uriIndex), linkCur.getString(calEventIndex));
                            Logger.d(this, linkCur.getString(uriIndex) + "-" + linkCur.getString(calEventIndex));
                        }
                    }
                } finally {
                    linkCur.close();
                }
            }
            Cursor cur = getContentResolver().query(pkgProviderUri, null, ALL_PE_QUERY, null, null);
            if (cur != null) {
                try {
                    while (cur.moveToNext()) {
                        ContentValues cv = new ContentValues();
                        if (cur.getColumnIndex("photoEvent") != -1) {
                            String uriString = cur.getString(cur.getColumnIndex("photoEvent"));
                            // The local _id is the last path segment of the event URI parsed as an
                            // integer. For example, a URI ending in "/42" is inserted as row 42,
                            // so old and new ids match.
                            cv.put("_id", Integer.valueOf(Uri.parse(uriString).getLastPathSegment()));
                            if (lookupMap.containsKey(uriString)) {
                                cv.put("calEvent", lookupMap.get(uriString));
                            }
                        }
                        if (cur.getColumnIndex("title") != -1) {
                            cv.put("title", cur.getString(cur.getColumnIndex("title")));
                        }
                        if (cur.getColumnIndex("count") != -1) {
                            cv.put("count", cur.getInt(cur.getColumnIndex("count")));
                        }
                        if (cur.getColumnIndex("start") != -1) {
                            cv.put("start", cur.getLong(cur.getColumnIndex("start")));
                        }
                        if (cur.getColumnIndex("end") != -1) {
                            cv.put("end", cur.getLong(cur.getColumnIndex("end")));
                        }
                        // lat and lng are OPTIONAL in the query and can be unbound. Checking the
                        // string for null first keeps a missing location out of the values rather
                        // than writing a number for it.
                        if (cur.getColumnIndex("lat") != -1) {
                            if (cur.getString(cur.getColumnIndex("lat")) != null) {
                                cv.put("lat", cur.getDouble(cur.getColumnIndex("lat")));
                            }
                        }
                        if (cur.getColumnIndex("lng") != -1) {
                            if (cur.getString(cur.getColumnIndex("lng")) != null) {
                                cv.put("lng", cur.getDouble(cur.getColumnIndex("lng")));
                            }
                        }
                        // Weather is parsed as one JSON object and stored as a one-element array,
                        // the same array form updateExistingClusters extends. If parsing fails,
                        // weather is left out of the row.
                        if (cur.getColumnIndex("weather") != -1) {
                            try {
                                JSONObject weatherObj = new JSONObject(cur.getString(cur.getColumnIndex("weather")));
                                JSONArray array = new JSONArray();
                                array.put(weatherObj);
                                cv.put("weather", array.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (cur.getColumnIndex("lat") != -1) {
                            if (cur.getString(cur.getColumnIndex("lat")) != null) {
                                cv.put("lat", cur.getDouble(cur.getColumnIndex("lat")));
                            }
                        }
                        if (cur.getColumnIndex("lng") != -1) {
                            if (cur.getString(cur.getColumnIndex("lng")) != null) {
                                cv.put("lng", cur.getDouble(cur.getColumnIndex("lng")));
                            }
                        }

                        if (cur.getColumnIndex("coverLat") != -1) {
                            cv.put("coverLat", cur.getString(cur.getColumnIndex("coverLat")));
                        }
                        if (cur.getColumnIndex("coverLng") != -1) {
                            cv.put("coverLng", cur.getString(cur.getColumnIndex("coverLng")));
                        }
                        // State arrives as the enum name and is stored as its ordinal, the same
                        // form checkExistingCluster writes for LEGACY.
                        if (cur.getColumnIndex("state") != -1) {
                            cv.put("state", PhotoEvent.EVENT_STATE.valueOf(cur.getString(cur.getColumnIndex("state"))).ordinal());
                        }
                        if (cur.getColumnIndex("path") != -1) {
                            cv.put("path", cur.getString(cur.getColumnIndex("path")));
                        }
                        if (cur.getColumnIndex("cover") != -1) {
                            cv.put("cover", cur.getString(cur.getColumnIndex("cover")));
                        }
                        // calEvent from the linked-events map, already put above, wins. The column
                        // from this query is used only when the map had no entry.
                        if (cur.getColumnIndex("calEvent") != -1) {
                            if (!cv.containsKey("calEvent")) {
                                cv.put("calEvent", cur.getString(cur.getColumnIndex("calEvent")));

                            }
                        }
                        getContentResolver().insert(PhotoEventContentProvider.CONTENT_URI, cv);
                    }
                } finally {
                    cur.close();
                }
            }
        }
    }

    /**
     * Untagged camera images are found through Query.generateQuery, given the ids of the remaining
     * events when there are any. If none are found, the input list is returned unchanged.
     */
    private List<PhotoEvent> processUnClusteredImages(List<PhotoEvent> existingClusters) {
        Query query;
        List<PhotoEvent> clusters = existingClusters;
        if (existingClusters.isEmpty()) {
            query = Query.generateQuery();
        } else {

            String[] ids = new String[existingClusters.size()];
            int index = 0;
            for (PhotoEvent c : existingClusters) {
                ids[index++] = String.valueOf(c.getIndex());
            }
            query = Query.generateQuery(ids);
        }

        Cursor cur = getContentResolver().query(query.uri, query.projection, query.selection, query.selectionArgs, query.sortOrder);
        List<Image> images = new LinkedList<>();
        if (cur != null) {
            Logger.d(this, "Unclustered Images " + cur.getCount());
            try {
                while (cur.moveToNext()) {
                    Image image = Image.createFromCursor(cur);
                    images.add(image);
                }
            } finally {
                cur.close();
            }
        }
        if (images.isEmpty()) {
            Logger.d(this, "No un clustered image");
        } else {
            Logger.d(this, "Start analyze " + images.size() + " photos");
            // Existing events and the new images go together to DBSCAN.clustering, whose returned
            // list replaces the input. Which events come back dirty decides what
            // updateExistingClusters writes.
            List<PhotoEvent> newClusters = DBSCAN.clustering(existingClusters, images);
            Logger.d(this, "Now we have " + newClusters.size() + " clusters");
            clusters = newClusters;
        }
        return clusters;
    }

    /**
     * The method recounts the images tagged for each given event, picks a cover and location from
     * the first tagged row, and marks events with no tagged images as LEGACY. It removes those
     * events from the list.
     */
    private void checkExistingCluster(List<PhotoEvent> mExistingClusters) {
        if (mExistingClusters.isEmpty()) {
            return;
        }
        Iterator<PhotoEvent> photoEventItr = mExistingClusters.iterator();
        SparseArray<PhotoEvent> photoEventLookup = new SparseArray<>();

        // Each event's tempCount is reset to 0 before counting, and events are indexed by id so a
        // tagged row maps straight back to its event.
        int eventIds[] = new int[mExistingClusters.size()];
        int i = 0;
        for (PhotoEvent e : mExistingClusters) {
            e.setTempCount(0);
            eventIds[i++] = e.getIndex();
            photoEventLookup.put(e.getIndex(), e);
        }
        StringBuilder whereBuilder = new StringBuilder();
        // Media types 1 and 3 are MediaStore's image and video types. The two bucket arguments
        // limit the search to the internal and SD camera folders.
        whereBuilder.append("(media_type = 1 OR media_type = 3) AND bucket_id IN (?,?) AND ( ");
        List<String> args = new ArrayList<>();
        args.add(INTERNAL_CAMERA_BUCKET_ID);
        args.add(SD_CAMERA_BUCKET_ID);
        for (int i2 = 0; i2 < eventIds.length; i2++) {
            whereBuilder.append("description").append(" LIKE ? ESCAPE ?");
            // LIKE treats "_" as a single-character wildcard, so it is escaped with the backslash
            // passed as the ESCAPE argument. For events 12 and 7 the arguments are the two bucket
            // IDs, then "PE\_12\_%", "\", "PE\_7\_%", "\".
            args.add("PE\\_" + eventIds[i2] + "\\_%");
            args.add("\\");
            if (i2 != eventIds.length - 1) {
                whereBuilder.append(" OR ");
            }
        }
        whereBuilder.append(" )");
        Cursor imageCur = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_id", "latitude", "longitude", "description"},
                whereBuilder.toString(), args.toArray(new String[args.size()]), DBUtils.chronologicalSortOrder(true));


        if (imageCur != null) {
            try {
                while (imageCur.moveToNext()) {
                    String description = imageCur.getString(3);
                    // The id sits between the "PE_" prefix and the next underscore. For
                    // "PE_12_Beach", indexOf("_", 3) is 5 and substring(3, 5) is "12".
                    String pefix = description.substring(3, description.indexOf("_", 3));
                    int id = Integer.parseInt(pefix);

                    PhotoEvent pe = photoEventLookup.get(id);
                    if (pe != null) {
                        // The cover is taken from the first row the sort order gives for each
                        // event, since tempCount is still 0 only then.
                        if (pe.getTempCount() == 0) {
                            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageCur.getInt(0)));
                            String lat = imageCur.getString(1);
                            String lng = imageCur.getString(2);
                            pe.setCoverImageUriAndGeoLoc(uri, lat, lng);

                        }
                        pe.setTempCount(pe.getTempCount() + 1);
                    }
                }
            } finally {
                imageCur.close();
            }
        }

        // This iterator was created before counting and the list is not changed in between, so it
        // walks every event once. Each event's image count becomes the number of rows matched.
        for (; photoEventItr.hasNext(); ) {
            PhotoEvent photoEvent = photoEventItr.next();
            photoEvent.setImageCount(photoEvent.getTempCount());
            // An event with no matching images is dropped from the working list and its row is set
            // to LEGACY. This also turns on the update broadcast.
            if (photoEvent.getTempCount() == 0) {
                neeedToNotifyForUpdate = true;
                // Set state as LEGACY for deleted event if image removed.
                photoEventItr.remove();
                Logger.d(this, "Delete event" + photoEvent.getUri());
                ContentValues cv = new ContentValues();
                cv.put("state", PhotoEvent.EVENT_STATE.LEGACY.ordinal());
                getContentResolver().update(photoEvent.getUri(), cv, null, null);
            }
        }
    }

    /**
     * The method builds a flat forecast object from the first row the weather provider returns for
     * "currentLocation = 0". It returns an empty object if the cursor is null or has no rows, and
     * a partly filled object if a JSONException stops it midway.
     */
    private JSONObject getLocalForecast(Context ctx) {

        Uri uri = Uri.parse("content://com.teltario.weathertime.provider/cityweather");
        Cursor cur = ctx.getContentResolver().query(uri, null, "currentLocation = 0", null, null);
        JSONObject simpleWeatherData = new JSONObject();
        if (cur == null) {
            return simpleWeatherData;
        }

        try {
            if (cur.moveToNext()) {
                // Temperature units come from the first widgetcity row. If that query gives
                // nothing, the tempunits key is simply absent.
                Cursor weatherUnit = ctx.getContentResolver().query(Uri.parse("content://com.teltario.weathertime.provider/widgetcity"), null, null, null, null);
                if (weatherUnit != null) {
                    try {
                        if (weatherUnit.moveToNext()) {
                            simpleWeatherData.put("tempunits", weatherUnit.getString(weatherUnit.getColumnIndex("tempunits")));
                        }
                    } finally {
                        weatherUnit.close();
                    }
                }

                simpleWeatherData.put("cityname", cur.getString(cur.getColumnIndex("cityname")));
                simpleWeatherData.put("weathericon", cur.getInt(cur.getColumnIndex("weathericon")));
                // Float values are rounded with Math.round, so 23.5 is stored as 24 and 23.4 as
                // 23.
                simpleWeatherData.put("temperature", Math.round(cur.getFloat(cur.getColumnIndex("temperature"))));
                simpleWeatherData.put("weathertext", cur.getString(cur.getColumnIndex("weathertext")));
                simpleWeatherData.put("adminArea", cur.getString(cur.getColumnIndex("adminArea")));
                simpleWeatherData.put("country", cur.getString(cur.getColumnIndex("country")));
                simpleWeatherData.put("realfeel", Math.round(cur.getFloat(cur.getColumnIndex("realfeel"))));
                simpleWeatherData.put("humidity", cur.getString(cur.getColumnIndex("humidity")));
                simpleWeatherData.put("windspeed", cur.getString(cur.getColumnIndex("windspeed")));
                simpleWeatherData.put("winddirection", cur.getString(cur.getColumnIndex("winddirection")));
                simpleWeatherData.put("speedunits", cur.getString(cur.getColumnIndex("speedunits")));
                // Columns ending in 0 are stored under keys without the suffix. For example,
                // sunrise0 becomes "sunrise" and hightemp_day0 becomes "hightemp_day".
                simpleWeatherData.put("sunrise", cur.getString(cur.getColumnIndex("sunrise0")));
                simpleWeatherData.put("sunset", cur.getString(cur.getColumnIndex("sunset0")));
                simpleWeatherData.put("hightemp_day", Math.round(cur.getFloat(cur.getColumnIndex("hightemp_day0"))));
                simpleWeatherData.put("lowtemp_day", Math.round(cur.getFloat(cur.getColumnIndex("lowtemp_day0"))));
                simpleWeatherData.put("hightemp_night", Math.round(cur.getFloat(cur.getColumnIndex("hightemp_night0"))));
                simpleWeatherData.put("lowtemp_night", Math.round(cur.getFloat(cur.getColumnIndex("lowtemp_night0"))));
                simpleWeatherData.put("feel_hightemp", Math.round(cur.getFloat(cur.getColumnIndex("feel_hightemp0"))));
                simpleWeatherData.put("feel_lowtemp", Math.round(cur.getFloat(cur.getColumnIndex("feel_lowtemp0"))));
                simpleWeatherData.put("lastupdate_long", cur.getLong(cur.getColumnIndex("lastupdate_long")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(this, "Error while parsing weather data.");
        } finally {
            cur.close();
        }

        return simpleWeatherData;
    }
}
