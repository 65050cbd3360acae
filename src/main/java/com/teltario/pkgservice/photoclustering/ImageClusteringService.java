/*
 * Groups the photos and videos in the camera buckets into photo events and keeps those events in
 * step with a content provider that stores them as triples. Each handled intent loads the stored
 * events and splits them by state. It refreshes the cover photos of concrete events and checks
 * virtual events against the images still tagged with their index, marking empty ones LEGACY.
 * Images not tagged with a remaining virtual event are then clustered with those events by
 * DBSCAN.clustering, their MediaStore descriptions are rewritten with the event index, and dirty
 * events are written back. The run ends by dropping calendar links of events whose bucket is now
 * empty. mExistingClusters is the working list handed between these steps, so their order matters.
 */
package com.teltario.pkgservice.photoclustering;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pkgservice.IntentType;
import com.teltario.sitd.tool.AsusSystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageClusteringService extends BounedIntentService {

    /**
     * SPARQL query for every stored photo event with its required and optional properties. POIs
     * and overlapping calendar events are each collapsed into one tab-separated string per event,
     * and rows come newest start time first. PhotoEvent.fromCursor reads each row.
     */
    public static
    final String ALL_PE_QUERY =
            "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                    + "SELECT * WHERE {"
                    + "{SELECT ?photoEvent ?lat ?lng ?title ?calEvent ?weather ?coverLat ?coverLng ?path ?state ?count ?start ?end ?cover "
                    + "(GROUP_CONCAT(DISTINCT ?poi; separator=\"\t\") AS ?pois) "
                    + "(GROUP_CONCAT(DISTINCT ?overlapCalEvent; separator=\"\t\") AS ?overlapCalEvents) "
                    + " WHERE { \n" + "?photoEvent a echo:PhotoEvent . \n"
                    + "?photoEvent echo:photoCount ?count . \n"
                    + "?photoEvent echo:instaWeather ?weather . \n"
                    + "?photoEvent echo:startTime ?start . \n" + "?photoEvent echo:endTime ?end . \n"
                    + "OPTIONAL { ?photoEvent echo:hasLatitude ?lat . \n"
                    + "?photoEvent echo:hasLongitude ?lng } . \n"
                    + "?photoEvent echo:hasSubject ?title . \n"
                    + "OPTIONAL {?photoEvent echo:isAssociatedTo ?calEvent . \n?calEvent a echo:CalendarEvent } . \n"
                    + "?photoEvent echo:hasCoverPhoto ?cover . \n"
                    + "?photoEvent echo:coverLongitude ?coverLng . \n"
                    + "?photoEvent echo:coverLatitude ?coverLat . \n"
                    + "?photoEvent echo:state ?state . \n"
                    + "OPTIONAL {?photoEvent echo:hasPoi ?poi} \n"
                    + "OPTIONAL {?photoEvent echo:path ?path} \n"
                    + "OPTIONAL {?photoEvent echo:overlapsWith ?overlapCalEvent}"
                    + "} GROUP BY ?photoEvent ?lat ?lng ?title ?calEvent "
                    + " ?start ?end ?cover ?count ?weather ?coverLng ?coverLat ?path ?state} . FILTER (str(?photoEvent) != \"\")} ORDER BY DESC(?start) ";

    /**
     * Working list shared by the steps of onHandleIntent. It first holds all loaded events, then
     * only the virtual ones, and finally the list returned by clustering.
     */
    private List<PhotoEvent> mExistingClusters = new ArrayList<>();

    /**
     * Camera folder on the removable card. The mount point comes from a system property and falls
     * back to the given default path when the property is unset.
     */
    private static final String SD_CAMERA_BUCKET_PATH =
            AsusSystemProperties.get("ro.epad.mount_point.microsd", "/Removable/MicroSD") + "/DCIM/Camera";

    /**
     * A bucket id is the string form of the hashCode of the lower-cased folder path. The
     * camera-bucket queries below compare it against MediaStore's BUCKET_ID column.
     */
    private static String SD_CAMERA_BUCKET_ID =
            String.valueOf(SD_CAMERA_BUCKET_PATH.toLowerCase().hashCode());
    /**
     * Same derivation, applied to the Camera folder on primary external storage.
     */
    private static String INTERNAL_CAMERA_BUCKET_ID = String.valueOf(
            (Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera").toLowerCase()
                    .hashCode());

    public ImageClusteringService() {
        super("ImageClusteringService");
    }

    /**
     * Runs one full clustering pass. Any exception is logged and swallowed, so a failure part way
     * through leaves the remaining steps undone for this run.
     */
    @Override protected void onHandleIntent(Intent intent) {
        try {
            // The field may still hold the previous pass's list, so it is emptied before
            // reloading.
            mExistingClusters.clear();
            final Cursor cur = getContentResolver().
                    query(IntentType.provider_uri, null, ALL_PE_QUERY, null, null);
            if (cur != null) {
                try {
                    while (cur.moveToNext()) {
                        mExistingClusters.add(PhotoEvent.fromCursor(cur));
                    }
                } finally {
                    cur.close();
                }
            }
            Logger.d(this, "We got " + mExistingClusters.size() + " clusters before analyze");
            // Sorts by index, highest first, only to read the largest index.
            Collections.sort(mExistingClusters, new Comparator<PhotoEvent>() {
                @Override public int compare(PhotoEvent lhs, PhotoEvent rhs) {
                    return lhs.getIndex() > rhs.getIndex() ?
                            -1 : (lhs.getIndex() < rhs.getIndex()) ? 1 : 0;
                }
            });
            // The next new event gets the highest stored index plus one, so indexes 2, 9 and 5
            // give 10. With no stored events, numbering starts at 1.
            if (!mExistingClusters.isEmpty()) {
                PhotoEvent.sSerialIndex = mExistingClusters.get(0).getIndex() + 1;
            } else {
                PhotoEvent.sSerialIndex = 1;
            }
            // Restores PhotoEvent's own natural ordering for the later steps.
            Collections.sort(mExistingClusters);

            ArrayList<PhotoEvent> virtualEvents = new ArrayList<>();
            ArrayList<PhotoEvent> concreteEvents = new ArrayList<>();
            // Events in any other state go into neither list and are not touched again in this
            // pass.
            for (PhotoEvent event : mExistingClusters) {
                if (event.getState() == PhotoEvent.EVENT_STATE.VIRTUAL) {
                    virtualEvents.add(event);
                } else if (event.getState() == PhotoEvent.EVENT_STATE.CONCRETE) {
                    concreteEvents.add(event);
                }
            }

            updateConcreteEventCoverImage(concreteEvents);
            // Concrete events only get cover refreshes. From here on the working list holds just
            // the virtual events, and checkExistingCluster prunes it in place.
            mExistingClusters = virtualEvents;
            checkExistingCluster();

            // Returns the working list unchanged when no unclustered images are found, otherwise
            // the new cluster list. updateExistingClusters then adopts whichever list comes back.
            List<PhotoEvent> newClusters = processUnClusteredImages(mExistingClusters);
            updateExistingClusters(newClusters);
            checkExistingLinkedBucket();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(ImageClusteringService.class,
                    "Exception caught duing doiong photo clustering");
        }
    }

    /**
     * Holds the five arguments of one ContentResolver.query call so that generateQuery can return
     * them together.
     */
    private static class Query {
        Uri uri;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        private Query(Uri u, String[] p, String s, String[] sa, String so) {
            uri = u;
            projection = p;
            selection = s;
            selectionArgs = sa;
            sortOrder = so;
        }

        /**
         * A null or empty id list selects every image and video in the two camera buckets, sorted
         * by DBUtils.chronologicalSortOrder(true). With ids, the extra description test skips
         * images already tagged with one of those events.
         */
        public static Query generateQuery(String... ids) {
            Query q;
            if (ids == null || ids.length == 0) {
                q = new Query(MediaStore.Files.getContentUri("external"),
                        Image.IMAGE_DATA_PROJECTION,
                        "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                                + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") "
                                + "AND " + MediaStore.Images.ImageColumns.BUCKET_ID + " IN (?,?) ",
                        new String[] { INTERNAL_CAMERA_BUCKET_ID, SD_CAMERA_BUCKET_ID },
                        DBUtils.chronologicalSortOrder(true));
            } else {
                // Images in the camera buckets not yet tagged with any of the given events
                StringBuilder sb = new StringBuilder();
                sb.append("(").append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" = ")
                        .append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).append(" OR ")
                        .append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" = ")
                        .append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO).append(") ")
                        .append("AND ");
                sb.append(MediaStore.Images.ImageColumns.BUCKET_ID).append(" IN (?,?) AND ((");
                // One NOT LIKE clause per id, joined with AND, so an image is kept only if its
                // description matches none of the patterns.
                for (int i = 0; i < ids.length; i++) {
                    if (i > 0) {
                        sb.append(" AND ");
                    }
                    sb.append("(").append(MediaStore.Images.ImageColumns.DESCRIPTION)
                            .append(" not LIKE ?)");
                }
                // A null description is tested separately because NOT LIKE on NULL is not true in
                // SQL, and untagged images would otherwise be dropped.
                sb.append(") or ").append(MediaStore.Images.ImageColumns.DESCRIPTION).append(" isnull)");

                // Argument order must follow the placeholders: the two bucket ids first, then one
                // pattern per id. For example, ids {"3","5"} give [internal bucket, SD bucket,
                // "Event_3%", "Event_5%"].
                String[] selectionArgs = new String[2 + ids.length];
                selectionArgs[0] = ImageClusteringService.INTERNAL_CAMERA_BUCKET_ID;
                selectionArgs[1] = ImageClusteringService.SD_CAMERA_BUCKET_ID;
                int i = 2;
                for (String id : ids) {
                    selectionArgs[i++] = "Event_" + id + "%";
                }
                q = new Query(MediaStore.Files.getContentUri("external"),
                        Image.IMAGE_DATA_PROJECTION, sb.toString(), selectionArgs,
                        DBUtils.chronologicalSortOrder(true));
            }
            return q;
        }

    }

    /**
     * Tags every image of each cluster with its event index by rewriting the image's MediaStore
     * description.
     */
    private void updateImageDescription(List<PhotoEvent> clusters) {
        ArrayList<ContentProviderOperation> updateOperations = new ArrayList<>();
        for (PhotoEvent c : clusters) {
            for (Image img : c.getImages()) {
                StringBuilder newTitleBuilder = new StringBuilder();
                // Removes any existing Event_<digits> tag and its surrounding underscores before
                // prefixing the new one. For example, "Event_4_beach" in cluster 7 becomes "beach"
                // and then "Event_7_beach".
                String newDescription = img.getDescription()
                        .replaceAll("[_]*Event_[0-9]+[_]*", "");
                newTitleBuilder.append("Event_").append(c.getIndex()).append("_")
                        .append(newDescription);
                // Each update targets the image's row by its id under the external images URI.
                ContentProviderOperation updateOp = ContentProviderOperation
                        .newUpdate(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(img.getIndex())))
                        .withValue(MediaStore.Images.ImageColumns.DESCRIPTION,
                                newTitleBuilder.toString()).build();
                updateOperations.add(updateOp);
            }
        }
        // All updates are sent as one batch. If the batch fails, each image is updated on its own.
        try {
            getContentResolver().applyBatch(MediaStore.AUTHORITY, updateOperations);
        } catch (RemoteException e) {
            e.printStackTrace();
            applyEachOperation(updateOperations);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            applyEachOperation(updateOperations);
        }
    }

    /**
     * Applies the operations one per batch so that a failing one does not stop the rest. Failures
     * are only printed.
     */
    private void applyEachOperation(ArrayList<ContentProviderOperation> operations) {
        for (ContentProviderOperation op : operations) {
            ArrayList<ContentProviderOperation> single = new ArrayList<>();
            single.add(op);
            try {
                getContentResolver().applyBatch(MediaStore.AUTHORITY, single);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adopts the given list as the working list and writes each dirty event back to the provider.
     * It then broadcasts EVENT_UPDATE whether or not anything changed.
     */
    private void updateExistingClusters(List<PhotoEvent> clusters) {
        mExistingClusters = clusters;

        for (PhotoEvent event : clusters) {
            if (event.isDirty()) {
                Logger.d(this, "Update event: id " + event.getIndex() + ", count "
                        + event.getImageCount());
                ContentValues cv = new ContentValues();

                /**
                 Update Event
                 **/
                cv.put("update", event.getUpdateIntent().toJsonString());
                // The provider receives writes as inserts that carry the update as a JSON string
                // under the "update" key.
                getContentResolver().insert(IntentType.provider_uri, cv);

                // Weather is stored only for events taken today, and only once: an event that
                // already has instaWeather JSON keeps it.
                if (event.isTodayEvent()) {
                    if (event.getInstaWeatherJSON().isEmpty()) {
                        List<Triple> additions = new ArrayList<>();
                        // When the weather provider has no matching row this is an empty object,
                        // and its string "{}" is what gets stored.
                        JSONObject simpleWeather = getLocalForecast(this);
                        additions.add(new Triple(event.getUri(), "http://echo.teltario.com/pkg/schema#instaWeather", simpleWeather.toString(), Triple.Type.DATATYPE));
                        Update u = new Update(additions, Collections.<Triple>emptyList(), Collections.<String>emptyList(),
                                event.getUri());
                        ContentValues contentValue = new ContentValues();
                        contentValue.put("update", u.toJsonString());
                        getContentResolver().insert(IntentType.provider_uri, contentValue);

                        Logger.d(this, "Event " + event.getIndex() + " is taken today, and we need to keep weather data");
                    }
                } else {
                    Logger.d(this, "Event " + event.getIndex() + " is not taken today");
                }
            }
        }
        sendBroadcast(new Intent("com.teltario.sitd.pkg.photoclustering.EVENT_UPDATE"));
    }

    /**
     * Queries camera images not yet tagged with any of the given events (all camera images when
     * there are none) and clusters them with the current working list.
     */
    private List<PhotoEvent> processUnClusteredImages(List<PhotoEvent> clusters) {
        Query query;
        if (clusters.isEmpty()) {
            query = Query.generateQuery();
        } else {
            // The event indexes become the ids whose Event_<id> tags exclude images that are
            // already assigned.
            String[] ids = new String[clusters.size()];
            int index = 0;
            for (PhotoEvent c : clusters) {
                ids[index++] = String.valueOf(c.getIndex());
            }
            query = Query.generateQuery(ids);
        }

        final Cursor cur = getContentResolver()
                .query(query.uri, query.projection, query.selection, query.selectionArgs,
                        query.sortOrder);
        List<Image> images = new LinkedList<>();

        if (cur != null) {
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

            // mExistingClusters is the same list the caller passed in as clusters.
            List<PhotoEvent> newClusters = DBSCAN.clustering(mExistingClusters, images);
            // Descriptions are rewritten right after clustering, so the next pass sees these
            // images as tagged and skips them.
            updateImageDescription(newClusters);
            Logger.d(this, "Now we have " + newClusters.size() + " clusters");
            clusters = newClusters;
        }
        // When there were no new images, the input list is returned as is.
        return clusters;
    }

    /**
     * Removes from the working list the virtual events whose tagged images are all gone. For the
     * rest it refreshes the image count, cover image and cover location. Removed events are then
     * marked LEGACY in the provider.
     */
    private void checkExistingCluster() {
        List<String> resourceToDelete = new LinkedList<>();
        // Uses an index loop instead of an iterator because elements are removed in place.
        for (int i = 0; i < mExistingClusters.size(); i++) {
            PhotoEvent c = mExistingClusters.get(i);
            if (c.getState() == PhotoEvent.EVENT_STATE.VIRTUAL) {
                // Underscores are escaped with the ESCAPE character so they match literally.
                // Unescaped, the pattern for event 1, Event_1_%, would also match a description
                // such as Event_12_x, because _ matches any single character.
                final Cursor imageCur = getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        new String[] { MediaStore.Files.FileColumns._ID,
                                MediaStore.Images.ImageColumns.LATITUDE,
                                MediaStore.Images.ImageColumns.LONGITUDE },
                        "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                                + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND "
                                + MediaStore.Images.ImageColumns.BUCKET_ID + " IN (?,?) AND "
                                + MediaStore.Images.ImageColumns.DESCRIPTION + " LIKE ? ESCAPE ?",
                        new String[] { INTERNAL_CAMERA_BUCKET_ID, SD_CAMERA_BUCKET_ID,
                                "Event\\_" + c.getIndex() + "\\_%", "\\" },
                        DBUtils.chronologicalSortOrder(true));
                if (imageCur != null) {
                    try {
                        if (imageCur.getCount() == 0) {
                            PhotoEvent deletedCluster = mExistingClusters.remove(i);
                            // Stepping back makes the next iteration read the element that shifted
                            // into slot i.
                            i--;
                            Logger.d(this, "Delete event" + deletedCluster.getUri());
                            resourceToDelete.add(deletedCluster.getUri());
                        } else {
                            // The first row in the chronological sort order becomes the cover, and
                            // getCount gives the event's total number of tagged images.
                            imageCur.moveToNext();
                            mExistingClusters.get(i).setImageCount(imageCur.getCount());
                            Uri uri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String
                                            .valueOf(imageCur.getInt(
                                                    imageCur.getColumnIndex(MediaStore.Files.FileColumns._ID))));

                            String lat = imageCur.getString(imageCur
                                    .getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
                            String lng = imageCur.getString(imageCur
                                    .getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));
                            mExistingClusters.get(i).setCoverImageUriAndGeoLoc(uri, lat, lng);
                            Logger.d(this,
                                    "Event " + c.getIndex() + " has " + imageCur.getCount()
                                            + " photos cover " + uri + " lat" + lat);

                        }
                    } finally {
                        imageCur.close();
                    }
                }
            }
        }

        // Deletions are sent after the loop. Each one is a state triple that sets the event to
        // LEGACY rather than removing it.
        for (String uri : resourceToDelete) {

            List<Triple> additions = new ArrayList<>();
            additions.add(new Triple(uri, "http://echo.teltario.com/pkg/schema#state", "LEGACY", Triple.Type.DATATYPE));
            Update u = new Update(additions, Collections.<Triple>emptyList(), Collections.<String>emptyList(), uri);
            ContentValues cv = new ContentValues();
            cv.put("update", u.toJsonString());
            getContentResolver().insert(IntentType.provider_uri, cv);
        }

    }

    /**
     * Uses each concrete event's path as a bucket id and fetches the images of all these buckets
     * in one query. The first image of each bucket in the chronological sort order is written as
     * that event's hasCoverPhoto.
     */
    private void updateConcreteEventCoverImage(List<PhotoEvent> concreteEvents) {
        if (!concreteEvents.isEmpty()) {
            Map<String, String> bucktIdToEventURIMap = new HashMap<>();
            List<String> bucketIdArgs = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            sb.append(MediaStore.Images.ImageColumns.BUCKET_ID).append(" IN (");
            // Adds one placeholder per event, in the same order as the arguments. Three events
            // give BUCKET_ID IN (?,?,?) with their three paths as arguments.
            for (int i = 0; i < concreteEvents.size(); i++) {
                PhotoEvent event = concreteEvents.get(i);
                sb.append("?");
                bucketIdArgs.add(String.valueOf(event.getPath()));
                if (i != concreteEvents.size() - 1) {
                    sb.append(",");
                }
                // If two events share a path, the map keeps the URI of the later one, so only that
                // event gets the cover.
                bucktIdToEventURIMap.put(event.getPath(), event.getUri());
            }
            sb.append(")");
            Map<String, Triple> updateCoverRequests = new HashMap<>();

            // Only the images table is queried here, so videos are never chosen as covers for
            // concrete events.
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final Cursor bucketCur = getContentResolver().query(imageUri,
                    new String[] { MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.BUCKET_ID }, sb.toString(),
                    bucketIdArgs.toArray(new String[0]),
                    DBUtils.chronologicalSortOrder(true));
            if (bucketCur != null) {
                try {

                    // The first image of each bucket becomes the event's cover
                    while (bucketCur.moveToNext()) {
                        String bucketId = bucketCur.getString(
                                bucketCur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                        // updateCoverRequests records the buckets already handled, so later rows
                        // from the same bucket are skipped.
                        if (!updateCoverRequests.containsKey(bucketId)) {
                            String imageId = bucketCur.getString(
                                    bucketCur.getColumnIndex(MediaStore.Images.Media._ID));
                            Uri uri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                            Triple update = new Triple(bucktIdToEventURIMap.get(bucketId),
                                    "http://echo.teltario.com/pkg/schema#hasCoverPhoto", uri,
                                    Triple.Type.RESOURCE);
                            updateCoverRequests.put(bucketId, update);
                            Update u = new Update(Collections.singletonList(update),
                                    Collections.<Triple>emptyList(), Collections.<String>emptyList(),
                                    bucktIdToEventURIMap.get(bucketId));
                            ContentValues cv = new ContentValues();
                            cv.put("update", u.toJsonString());
                            getContentResolver().insert(IntentType.provider_uri, cv);
                        }
                    }
                } finally {
                    bucketCur.close();
                }
            }
        }
    }

    /**
     * Binding is not supported; work arrives only through intents.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a flat JSON summary from the first cityweather row whose currentLocation is 0, and
     * adds tempunits from the first widgetcity row when there is one. Day-0 columns such as
     * sunrise0 are stored under keys without the suffix. With no matching row the result is empty,
     * and if a put fails part way, the keys filled so far are returned.
     */
    private JSONObject getLocalForecast(Context ctx) {
        Uri uri = Uri.parse("content://com.teltario.weathertime.provider/cityweather");
        Cursor cur = ctx.getContentResolver()
                .query(uri, null, "currentLocation = 0", null, null);
        Cursor weatherUnit = ctx.getContentResolver().query(
                Uri.parse("content://com.teltario.weathertime.provider/widgetcity"), null, null,
                null, null);
        JSONObject simpleWeatherData = new JSONObject();

        if (cur != null) {
            try {
                if (cur.moveToNext()) {
                    if (weatherUnit != null) {
                        try {
                            if (weatherUnit.moveToNext()) {
                                simpleWeatherData.put("tempunits", weatherUnit.getString(
                                        weatherUnit.getColumnIndex("tempunits")));
                            }
                        } finally {
                            weatherUnit.close();
                        }
                    }
                    simpleWeatherData.put("cityname", cur.getString(
                            cur.getColumnIndex("cityname")));
                    simpleWeatherData.put("weathericon", cur.getInt(
                            cur.getColumnIndex("weathericon")));
                    simpleWeatherData.put("temperature", cur.getInt(
                            cur.getColumnIndex("temperature")));
                    simpleWeatherData.put("weathertext", cur.getString(
                            cur.getColumnIndex("weathertext")));
                    simpleWeatherData.put("adminArea", cur.getString(
                            cur.getColumnIndex("adminArea")));
                    simpleWeatherData.put("country", cur.getString(
                            cur.getColumnIndex("country")));
                    simpleWeatherData.put("realfeel", cur.getInt(
                            cur.getColumnIndex("realfeel")));
                    simpleWeatherData.put("humidity", cur.getString(
                            cur.getColumnIndex("humidity")));
                    simpleWeatherData.put("windspeed", cur.getString(
                            cur.getColumnIndex("windspeed")));
                    simpleWeatherData.put("winddirection", cur.getString(
                            cur.getColumnIndex("winddirection")));
                    simpleWeatherData.put("speedunits", cur.getString(
                            cur.getColumnIndex("speedunits")));
                    simpleWeatherData.put("sunrise", cur.getString(
                            cur.getColumnIndex("sunrise0")));
                    simpleWeatherData.put("sunset", cur.getString(
                            cur.getColumnIndex("sunset0")));
                    simpleWeatherData.put("hightemp_day", cur.getInt(
                            cur.getColumnIndex("hightemp_day0")));
                    simpleWeatherData.put("lowtemp_day", cur.getInt(
                            cur.getColumnIndex("lowtemp_day0")));
                    simpleWeatherData.put("hightemp_night", cur.getInt(
                            cur.getColumnIndex("hightemp_night0")));
                    simpleWeatherData.put("lowtemp_night", cur.getInt(
                            cur.getColumnIndex("lowtemp_night0")));
                    simpleWeatherData.put("feel_hightemp", cur.getInt(
                            cur.getColumnIndex("feel_hightemp0")));
                    simpleWeatherData.put("feel_lowtemp", cur.getInt(
                            cur.getColumnIndex("feel_lowtemp0")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.e(this, "Error while parsing weather data.");
            } finally {
                cur.close();
            }
        }
        // Closes the unit cursor on the paths where it was never read, such as when cur is null or
        // has no row.
        if (weatherUnit != null) {
            weatherUnit.close();
        }
        return simpleWeatherData;
    }

    /**
     * Finds photo events that are linked to a calendar event. For each one whose bucket (its path)
     * no longer holds any image or video, it removes that link.
     */
    private void checkExistingLinkedBucket() {
        final String CAL_EVENT_BY_PHOTO_EVENT_URI =
                "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                        + "SELECT * WHERE { \n" + "?photoEvent a echo:PhotoEvent . \n"
                        + "OPTIONAL {?photoEvent echo:path ?path} \n"
                        + "?photoEvent echo:isAssociatedTo ?calEvent . \n" + "}";
        Cursor cur = getContentResolver().query(IntentType.provider_uri, null,
                CAL_EVENT_BY_PHOTO_EVENT_URI, null, null);
        if (cur != null) {
            Map<String, String> bucketIdToPhotoEventMap = new HashMap<>();
            try {
                while (cur.moveToNext()) {
                    String bucketId = cur.getString(cur.getColumnIndex("path"));
                    String photoEventUri = cur.getString(cur.getColumnIndex("photoEvent"));
                    // Keyed by path, so events sharing a path collapse to the last one read.
                    // Events without a path sit under a null key, which the loop below skips.
                    bucketIdToPhotoEventMap.put(bucketId, photoEventUri);
                }
            } finally {
                cur.close();
            }
            if (!bucketIdToPhotoEventMap.isEmpty()) {
                // Drop the calendar link of events whose bucket no longer holds any media
                for (String bucket : bucketIdToPhotoEventMap.keySet()) {
                    if (bucket == null) {
                        continue;
                    }
                    // LIMIT 1 is passed through the sort-order argument, since one row is enough
                    // to show that the bucket is not empty.
                    Cursor imageCur = getContentResolver().query(
                            MediaStore.Files.getContentUri("external"),
                            new String[] { MediaStore.Files.FileColumns._ID,
                                    MediaStore.Images.ImageColumns.BUCKET_ID },
                            "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND "
                                    + MediaStore.Images.ImageColumns.BUCKET_ID + " = ?",
                            new String[] { String.valueOf(bucket) },
                            MediaStore.Files.FileColumns._ID + " ASC LIMIT 1");
                    if (imageCur != null) {
                        try {
                            if (imageCur.getCount() < 1) {
                                removeCalendarEventLinkForPhotoEvent(
                                        bucketIdToPhotoEventMap.get(bucket));
                            }
                        } finally {
                            imageCur.close();
                        }
                    }
                }

            }
        }
    }

    /**
     * Sends a delete of the event's isAssociatedTo property, which detaches the event from its
     * calendar event.
     */
    private void removeCalendarEventLinkForPhotoEvent(String photoEventUri) {
        Update u = Update.createDeleteProperties(photoEventUri, Collections.<String>emptyList(), Collections
                .<String>singletonList("http://echo.teltario.com/pkg/schema#isAssociatedTo")
        );
        ContentValues cv = new ContentValues();
        cv.put("update", u.toJsonString());
        getContentResolver().insert(IntentType.provider_uri, cv);
    }
}
