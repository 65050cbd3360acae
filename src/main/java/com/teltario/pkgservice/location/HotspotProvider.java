/*
 * Exposes hotspots held in the PkgService knowledge base, plus a per-hotspot list of custom
 * key/value fields, through the ContentProvider query, insert, update and delete calls. Each of
 * those four calls first runs init, which blocks until PkgService.INSTANCE exists, and then reads
 * or writes triples through its KBService and LocationUtils. The custom-fields URI keeps the whole
 * key/value list as one JSON array string in a single hasKeyValuePairs literal, which is read,
 * edited and rewritten as a whole. Any other URI works on hotspots. Creating one also queues its
 * address in the default shared preferences under "hotspot_coord_lookup", and the static network
 * receiver resolves that queue into coordinates on a background thread once a network is
 * available.
 */
package com.teltario.pkgservice.location;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.teltario.pentagram.KBService;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlQuery;
import com.teltario.pkgservice.NetworkOnReceiver;
import com.teltario.pkgservice.PkgService;
import com.teltario.pkgservice.TrackedContentProvider;
import com.teltario.pkgservice.TrackedCursor;
import com.teltario.sitd.juice.location.ProfileContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.query.parser.sparql.SPARQLUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content provider giving access to the user's hotspots and their custom key/value fields.
 */
public class HotspotProvider extends TrackedContentProvider {

    private static Logger logger = LoggerFactory.getLogger(HotspotProvider.class);

    /**
     * Only an exact match of this URI selects the key/value branch in every operation; any other
     * URI, entryUri included, is handled as the hotspot collection.
     */
    private static Uri custom = Uri.parse("content://com.teltario.pkgservice.hotspotprovider/custom-fields");
    public static final Uri entryUri = Uri.parse("content://com.teltario.pkgservice.hotspotprovider/single-entry");

    /**
     * Sets the context class loader before touching the service, then blocks until
     * PkgService.INSTANCE exists. The sleep grows tenfold on each check (10 ms, then 100, then
     * 1000) and stays at 1000 ms; an interrupt is restored once the wait ends.
     */
    private void init() {
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        if(PkgService.INSTANCE == null) {
            getContext().startService(new Intent(getContext(), PkgService.class));
            long waitingTime = 10;
            boolean interrupted = false;
            // wait for the service to come up, backing off between checks
            while(PkgService.INSTANCE == null) {
                try {
                    Thread.sleep(waitingTime);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                waitingTime = Math.min(waitingTime * 10, 1000);
            }
            if(interrupted)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * One hotspot row of the query cursor. The constructor copies the inputs into sorted TreeSets
     * and then removes whitelisted and blacklisted entries from locations, so locations holds only
     * classified points with no explicit listing. Example: whitelist {a}, blacklist {b}, locations
     * {a, b, c} leaves locations {c}.
     */
    private static class QueryResult {
        public final Hotspot hotspot;
        public final Collection<String> whitelist;
        public final Collection<String> locations;

        public QueryResult(Hotspot hotspot, Collection<String> whitelist, Collection<String> blacklist, Collection<String> locations) {
            this.hotspot = hotspot;
            this.whitelist = new TreeSet<String>(whitelist);
            this.locations = new TreeSet<String>(locations);
            this.locations.removeAll(this.whitelist);
            this.locations.removeAll(blacklist);
        }
    }

    /**
     * Orders query rows: hotspots with a stored order come first, ascending, then unordered ones
     * sorted by URI length and then lexicographically. Example: "x#h9" (4 chars) sorts before
     * "x#h10" (5 chars), though a plain string compare would put "x#h10" first.
     */
    private Comparator<QueryResult> comparator = new Comparator<QueryResult>(){
        @Override
        public int compare(QueryResult o1, QueryResult o2) {
            Integer order1 = o1.hotspot.order;
            Integer order2 = o2.hotspot.order;
            int ret;
            if(order1 != null && order2 != null)
                ret = order1.compareTo(order2);
            else if(order1 != null && order2 == null)
                ret = -1;
            else if(order1 == null && order2 != null)
                ret = 1;
            else {
                String n1 = o1.hotspot.uri;
                String n2 = o2.hotspot.uri;
                ret = Integer.valueOf(n1.length()).compareTo(n2.length());
                if(ret == 0)
                    ret = n1.compareTo(n2);
            }
            return ret;
        }
    };

    /**
     * Declaration order is the default column order when no projection is given, and columns
     * caches the constant names in that same order for getColumnNames.
     */
    private static enum QueryField { uri, address, subject, whitelist, locations, latitude, longitude, order, category; public static String[] columns = getColumns(); private static String[] getColumns() { QueryField[] fields = QueryField.values(); String[] ret = new String[fields.length]; for(int i=0; i<fields.length; i++) { ret[i] = fields[i].name(); } return ret; } };

    @Override
    public boolean trackedOnCreate() {
        // Succeeds without touching PkgService; the service is started lazily by init on the first
        // data call.
        return true;
    }

    /**
     * A single update adds the blacklists link from hotspot to location and removes any whitelists
     * link for the same pair, so the location moves from one list to the other.
     */
    private void blacklist(String blacklisted, String hotspot) {
        PkgService.INSTANCE.getKBService().acceptUpdate(new Update(Collections.singletonList(new Triple(hotspot, "http://echo.teltario.com/pkg/schema#blacklists", blacklisted, Triple.Type.DATATYPE)),
                Collections.singletonList(new Triple(hotspot, "http://echo.teltario.com/pkg/schema#whitelists", blacklisted, Triple.Type.DATATYPE))));
    }

    /**
     * First drops the whitelists link to this location from every hotspot that
     * getHotspots(whitelisted, true) returns, then links it to the given hotspot and removes any
     * blacklist entry for that pair.
     */
    private void whitelist(String whitelisted, String hotspot) {
        LocationUtils locUtils = PkgService.INSTANCE.getLocationUtils();
        KBService<SparqlQuery> kbService = PkgService.INSTANCE.getKBService();
        List<Triple> deletions = new ArrayList<Triple>();
        for(String whitespot: locUtils.getHotspots(whitelisted, true))
            deletions.add(new Triple(whitespot, "http://echo.teltario.com/pkg/schema#whitelists", whitelisted, Triple.Type.DATATYPE));
        // Skips sending an empty removal update when no hotspot currently whitelists the location.
        if(!deletions.isEmpty())
            kbService.acceptUpdate(new Update(Collections.<Triple>emptyList(), deletions));
        kbService.acceptUpdate(new Update(Collections.singletonList(new Triple(hotspot, "http://echo.teltario.com/pkg/schema#whitelists", whitelisted, Triple.Type.DATATYPE)),
                Collections.singletonList(new Triple(hotspot, "http://echo.teltario.com/pkg/schema#blacklists", whitelisted, Triple.Type.DATATYPE))));
    }

    @Override
    public int trackedDelete(Uri uri, String hotspot, String[] selectionArgs) {
        init();
        LocationUtils locUtils = PkgService.INSTANCE.getLocationUtils();
        KBService<SparqlQuery> kbService = PkgService.INSTANCE.getKBService();
        if(uri.equals(custom)) {
            // With selectionArgs, each argument is the index of a custom entry to drop; a null
            // array instead clears the whole list below.
            if(selectionArgs != null) {
                //delete an entry only
                int[] indices = new int[selectionArgs.length];
                for (int i=0; i<selectionArgs.length; i++) {
                    try {
                        indices[i] = Integer.valueOf(selectionArgs[i]);
                    } catch (Exception e) {
                        logger.error("number processing failed!", e);
                        // One unparseable index aborts the whole delete before anything is
                        // written.
                        return 0;
                    }
                }

                try {
                    // Rebuilds the array without the listed positions; indices out of range or
                    // repeated simply match nothing. Example: four entries with args {"1","3"}
                    // keep entries 0 and 2. No stored value means nothing is written.
                    String jsonStr = getKeyValuePair(hotspot);
                    if (jsonStr != null) {
                        JSONArray array = new JSONArray(jsonStr);
                        JSONArray newArray = new JSONArray();
                        for (int index=0; index<array.length(); index++) {
                            boolean ok = true;
                            for(int j=0; j<indices.length; j++){
                                if(indices[j] == index) {
                                    ok = false;
                                    break;
                                }
                            }
                            if(ok)
                                newArray.put(array.getJSONObject(index));
                        }
                        // Written back even when no index matched, which leaves the content
                        // unchanged.
                        saveKeyValuePair(hotspot, newArray.toString());
                    }
                } catch (JSONException e) {
                    logger.error("json processing failed!", e);
                    return 0;
                }
            } else {
                //clear custom fields
                saveKeyValuePair(hotspot, new JSONArray().toString());
            }

        } else {
            if(selectionArgs == null) {
                // Removes the latitude and longitude triples of every point of the hotspot before
                // the hotspot resource itself is deleted.
                for(Point p: locUtils.listPoints(hotspot))
                    kbService.acceptUpdate(new Update(Collections.<Triple>emptyList(), Arrays.asList(
                            new Triple(p.eventUri, "http://echo.teltario.com/pkg/schema#hasLongitude", p.longitude, Triple.Type.DATATYPE),
                            new Triple(p.eventUri, "http://echo.teltario.com/pkg/schema#hasLatitude", p.latitude, Triple.Type.DATATYPE))));
                kbService.acceptUpdate(Update.createDelete(Collections.singletonList(hotspot)));
                // A query with no selection takes the path in trackedQuery that sorts the
                // remaining hotspots and rewrites their order values; the cursor is closed at once
                // because only that side effect is wanted.
                Cursor cursor = query(uri, null, null, null, null);
                if(cursor != null)
                    cursor.close();
            } else {
                //unwhitelist locations
                for(int i=0; i<selectionArgs.length; i++)
                    blacklist(selectionArgs[i], hotspot);
            }
        }
        return 0;
    }

    @Override
    public String trackedGetType(Uri uri) {
        return null;
    }

    @Override
    public Uri trackedInsert(Uri uri, ContentValues values) {
        init();
        if(uri.equals(custom)) {

            // getArray yields an empty array when no value is stored or the stored text fails to
            // parse, so a malformed list is replaced by one holding only the new entry. A JSON
            // failure is only logged and the request URI is still returned.
            JSONArray array = getArray(values.getAsString("hotspot"));
            try {
                saveToArray(values, array, values.getAsString("hotspot"));
            } catch (JSONException e) {
                logger.error("json processing failed!", e);
            }

        } else {
            final String location = values.getAsString("location");
            if(location != null) {
                whitelist(values.getAsString("location"), values.getAsString("hotspot"));
            } else {
                final String address = values.getAsString("address");
                String subjectTemp = values.getAsString("subject");
                // "title" is accepted as a fallback when "subject" is absent.
                final String subject = subjectTemp != null ? subjectTemp : values.getAsString("title");
                String categoryTemp = values.getAsString("category");
                // An empty category is stored as absent rather than as an empty string.
                final String category = categoryTemp != null && categoryTemp.isEmpty() ? null : categoryTemp;
                // This check runs before any write, so invalid input leaves the store untouched;
                // the exception propagates to the caller.
                if(address == null || subject == null || address.isEmpty() || subject.isEmpty())
                    throw new IllegalArgumentException("Both address and title must have a value.");
                LocationUtils locUtils = PkgService.INSTANCE.getLocationUtils();
                // The new URI is derived from the full current hotspot list.
                final String newUri = LocationUtils.createNewHotspotUri(locUtils.getHotspots());
                uri = Uri.parse(newUri);
                Hotspot h = new Hotspot(newUri, null, null, address, subject, address, null, category);
                locUtils.writeHotspot(h);
                // The hotspot is already stored; queueing its address and starting the coordinate
                // lookup run off the caller's thread. Without a network the receiver is registered
                // so the lookup starts once connectivity returns.
                new Thread() {
                    @Override
                    public void run() {
                        savePendingAddressToLookup(newUri, address);
                        if(LocationUtils.isNetworkAvailable(getContext()))
                            networkChangeReceiver.onNetworkOn(getContext());
                        else
                            networkChangeReceiver.registerTo(getContext());
                    }
                }.start();
            }
        }
        // For a newly created hotspot this is its new URI; for the other two cases it is the
        // request URI unchanged.
        return uri;
    }

    /**
     * Never returns null: a missing or unparseable stored value yields an empty array, and a parse
     * error is logged.
     */
    private JSONArray getArray(String hotspot) {
        String jsonStr = getKeyValuePair(hotspot);

        JSONArray array;
        try {
            if (jsonStr != null) {
                array = new JSONArray(jsonStr);
            } else {
                array = new JSONArray();
            }
        } catch (JSONException e) {
            logger.error("json processing failed!", e);
            array = new JSONArray();
        }

        return array;
    }

    /**
     * With an index the entry at that position is replaced; without one the entry is appended. The
     * whole array is then persisted. A null key or value in the ContentValues leaves that name out
     * of the JSON object, and reading it back later logs an error and gives null.
     */
    private void saveToArray(ContentValues cv, JSONArray array, String hotspot, int... index) throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("key", cv.getAsString("key"));
        jobj.put("value", cv.getAsString("value"));
        if (index.length > 0) {
            array.put(index[0], jobj);
        } else {
            array.put(jobj);
        }

        saveKeyValuePair(hotspot, array.toString());

    }

    /**
     * The array is read once here, so the cursor does not see changes made after the query.
     * Columns are key and value, every column reports string type, and the numeric getters return
     * 0.
     */
    private Cursor queryCustomField(String hotspot) {
        final JSONArray finalArray = getArray(hotspot);
        return new TrackedCursor(){
            int index = 0;

            @Override
            public boolean onMove(int oldPosition, int newPosition) {
                // Keeps the array index in step with the cursor position so getString reads the
                // current entry.
                index = newPosition;
                return super.onMove(oldPosition, newPosition);
            }

            @Override
            public double getDouble(int column) {
                return 0;
            }

            @Override
            public float getFloat(int column) {
                return 0;
            }

            @Override
            public int getInt(int column) {
                return 0;
            }

            @Override
            public long getLong(int column) {
                return 0;
            }

            @Override
            public short getShort(int column) {
                return 0;
            }

            @Override
            public String getString(int column) {
                // Column 0 reads "key" and column 1 reads "value"; any other column, a missing
                // name or a bad position gives null, with a JSON failure logged.
                String ret = null;
                switch(column) {
                    case 0:
                        //key column
                        try {
                            ret = finalArray.getJSONObject(index).getString("key");
                        } catch (JSONException e) {
                            logger.error("json processing failed!", e);
                        }
                        break;
                    case 1:
                        //value column
                        try {
                            ret = finalArray.getJSONObject(index).getString("value");
                        } catch (JSONException e) {
                            logger.error("json processing failed!", e);
                        }
                        break;
                }
                return ret;
            }

            @Override
            public boolean isNull(int column) {
                return false;
            }

            @Override
            public int getType(int column) {
                return FIELD_TYPE_STRING;
            }

            @Override
            public String[] getColumnNames() {
                return new String[] {
                        "key",
                        "value",
                };
            }

            @Override
            public int getCount() {
                return finalArray.length();
            }

        };
    }

    /**
     * Sends the position as hasOrder in an overwrite update scoped to the hotspot's URI;
     * trackedQuery calls it once per row after sorting.
     */
    public void writeOrder(Hotspot h, int order) {
        PkgService.INSTANCE.getKBService().acceptUpdate(Update.createOverwrite(Collections.singletonList(new Triple(h.uri, "http://echo.teltario.com/pkg/schema#hasOrder",
                order, Triple.Type.DATATYPE)), h.uri));
    }

    @Override
    public Cursor trackedQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        init();
        LocationUtils locUtils = PkgService.INSTANCE.getLocationUtils();
        // The custom URI without a selection falls through to the hotspot listing below.
        if(uri.equals(custom) && selection != null && !selection.isEmpty()) {
            return queryCustomField(selection);
        } else {
            // An empty selection is treated like null, so it also triggers the sort and the order
            // rewrite.
            if(selection != null && selection.isEmpty()) {
                selection = null;
            }
            LinkedHashSet<String> locations = new LinkedHashSet<String>();
            HashMap<String, Hotspot> hotspots = new HashMap<String, Hotspot>();
            for(Hotspot h: locUtils.getHotspots()) {
                if(selection != null && !h.uri.equals(selection))
                    continue;
                // Hotspots whose address and custom address are both null or empty are left out of
                // the result entirely.
                if((h.address == null || h.address.isEmpty()) && (h.customAddress == null || h.customAddress.isEmpty()))
                    continue;
                // Keyed by URI, so a filtered query yields at most one hotspot.
                hotspots.put(h.uri, h);
                // Collects the location strings of every point of the kept hotspots; the set drops
                // duplicates and keeps first-seen order.
                for(Point p: locUtils.listPoints(h.uri))
                    locations.add(p.locationString);
            }
            HashMap<Hotspot, Set<String>> results = new HashMap<Hotspot, Set<String>>();
            for(String location: locations) {
                // Each location is classified again, and its row is chosen by that result rather
                // than by the hotspot whose point it came from; locations classified to no kept
                // hotspot are dropped.
                String hotspotUri = locUtils.classify(location);
                if(hotspotUri != null) {
                    Hotspot hotspot = hotspots.get(hotspotUri);
                    if(hotspot != null) {
                        Set<String> set = results.get(hotspot);
                        if(set == null)
                            results.put(hotspot, set = new TreeSet<String>());
                        set.add(location);
                    }
                }
            }
            // Hotspots with no classified locations still get a row, with an empty location set.
            for(Hotspot h: hotspots.values())
                if(!results.containsKey(h)) {
                    if(h == null)
                        throw new RuntimeException();
                    results.put(h, Collections.<String>emptySet());
                }
            final List<QueryResult> resultList = new ArrayList<QueryResult>();
            // getListed with true supplies the whitelist and with false the blacklist, matching
            // the QueryResult constructor's parameters.
            for(Map.Entry<Hotspot, Set<String>> entry: results.entrySet())
                resultList.add(new QueryResult(entry.getKey(), locUtils.getListed(entry.getKey().uri, true),
                        locUtils.getListed(entry.getKey().uri, false), entry.getValue()));
            // Only an unfiltered query sorts and persists order 0..n-1, one update per hotspot; a
            // filtered result stays unsorted.
            if(selection == null) {
                Collections.sort(resultList, comparator);
                int i=0;
                for(QueryResult result: resultList)
                    writeOrder(result.hotspot, i++);
            }
            final QueryField[] queryFields;
            // Projection entries must match QueryField constant names exactly; any other name
            // makes valueOf throw IllegalArgumentException.
            if(projection != null && projection.length != 0) {
                queryFields = new QueryField[projection.length];
                for(int i=0; i<queryFields.length; i++)
                    queryFields[i] = QueryField.valueOf(projection[i]);
            } else {
                queryFields = QueryField.values();
            }
            return new TrackedCursor(){
                QueryResult current;
                @Override
                public boolean onMove(int oldPosition, int newPosition) {
                    // current follows the cursor position, and every getter below reads from it.
                    current = resultList.get(newPosition);
                    return super.onMove(oldPosition, newPosition);
                }

                @Override
                public String getString(int column) {
                    String ret = null;
                    switch(queryFields[column]) {
                        case address: {
                            // A non-empty custom address takes precedence over the stored address.
                            ret = current.hotspot.customAddress;
                            if(ret == null || ret.isEmpty())
                                ret = current.hotspot.address;
                            break;
                        }
                        case subject: {
                            ret = current.hotspot.subject;
                            break;
                        }
                        case uri: {
                            ret = current.hotspot.uri;
                            break;
                        }
                        case whitelist: {
                            // whitelist and locations are returned as JSON array strings in sorted
                            // order.
                            ret = new JSONArray(current.whitelist).toString();
                            break;
                        }
                        case locations: {
                            ret = new JSONArray(current.locations).toString();
                            break;
                        }
                        case category: {
                            ret = current.hotspot.category;
                        }
                    }
                    return ret;
                }

                @Override
                public int getType(int column) {
                    int ret;
                    switch(queryFields[column]) {
                        case address:
                        case locations:
                        case subject:
                        case uri:
                        case whitelist:
                        case category:
                            ret = FIELD_TYPE_STRING;
                            break;
                        case latitude:
                        case longitude:
                            ret = FIELD_TYPE_FLOAT;
                            break;
                        case order:
                            ret = FIELD_TYPE_INTEGER;
                            break;
                        default:
                            ret = super.getType(column);
                            break;
                    }
                    return ret;
                }

                // Only latitude and longitude carry values; other columns and missing coordinates
                // return Double.MIN_VALUE (the smallest positive double), which isNull treats as a
                // marker.
                @Override
                public double getDouble(int column) {
                    Double ret = null;
                    switch(queryFields[column]) {
                        case latitude:
                            ret = current.hotspot.latitude;
                            break;
                        case longitude:
                            ret = current.hotspot.longitude;
                            break;
                    }
                    if(ret == null)
                        ret = Double.MIN_VALUE;
                    return ret;
                }

                @Override
                public float getFloat(int column) {
                    return 0;
                }

                @Override
                public int getInt(int column) {
                    int value;
                    switch(queryFields[column]) {
                        case order: {
                            // With more than one row the order is the cursor position, which
                            // equals the value just written after sorting. With a single row the
                            // stored order is used when present. Example: a filtered query for a
                            // hotspot stored with order 3 returns 3.
                            if(getCount() > 1)
                                value = getPosition();
                            else if(current == null || current.hotspot.order == null)
                                value = getPosition();
                            else
                                value = current.hotspot.order;
                            break;
                        }
                        default:
                            // Integer.MAX_VALUE marks every non-order column; isNull relies on it.
                            value = Integer.MAX_VALUE;
                            break;
                    }
                    return value;
                }

                @Override
                public long getLong(int column) {
                    // Reads the same value as getInt, so long order values match the int ones.
                    return getInt(column);
                }

                @Override
                public short getShort(int column) {
                    return 0;
                }

                @Override
                public boolean isNull(int column) {
                    // A column counts as null only when all three getters return their markers.
                    // Example: a missing latitude gives null, MIN_VALUE and MAX_VALUE, so it is
                    // null; the order column never is, because getInt returns a real number.
                    return getString(column) == null && getDouble(column) == Double.MIN_VALUE && getInt(column) == Integer.MAX_VALUE;
                }

                @Override
                public int getCount() {
                    return resultList.size();
                }

                @Override
                public String[] getColumnNames() {
                    // The full QueryField names in declaration order, whatever projection was used
                    // to build queryFields.
                    return QueryField.columns;
                }
            };
        }
    }

    /**
     * The HOTSPOT placeholder is replaced by the encoded URI, and the resource must be typed
     * echo:Hotspot. The method returns the first kvpairs binding as a string, or null when there
     * is none.
     */
    private String getKeyValuePair(String hotspot) {
        KBService<SparqlQuery> kbService = PkgService.INSTANCE.getKBService();
        SparqlQuery query = new SparqlQuery("PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n" +
                "SELECT ?kvpairs WHERE { \n<HOTSPOT> a echo:Hotspot . <HOTSPOT> echo:hasKeyValuePairs ?kvpairs }".replaceAll("HOTSPOT",
                        SPARQLUtil.encodeString(hotspot)));
        Iterator<Map<String, Object>> iter = kbService.syncedQuery(query, null).iterator();
        return iter.hasNext() ? (String) iter.next().get("kvpairs") : null;
    }

    /**
     * Writes the JSON text as the single hasKeyValuePairs literal through an overwrite update
     * scoped to the hotspot.
     */
    private void saveKeyValuePair(String hotspot, String value) {
        KBService<SparqlQuery> kbService = PkgService.INSTANCE.getKBService();
        kbService.acceptUpdate(Update.createOverwrite(
                Arrays.asList(
                        new Triple(hotspot, "http://echo.teltario.com/pkg/schema#hasKeyValuePairs", value, Triple.Type.DATATYPE)
                ), hotspot));
    }

    @Override
    public int trackedUpdate(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        init();
        List<Triple> additions = new ArrayList<Triple>();
        if(uri.equals(custom)) {
            if(selectionArgs != null && selectionArgs.length > 0) {
                // For custom fields, selectionArgs[0] is the entry index. A non-numeric value
                // throws NumberFormatException out of the call, and an index at or beyond the
                // array length is ignored.
                int index = Integer.valueOf(selectionArgs[0]);
                String jsonStr = getKeyValuePair(where);
                if (jsonStr != null) {
                    try {

                        JSONArray array = new JSONArray(jsonStr);
                        if (array.length() > index) {
                            saveToArray(values, array, where, index);
                        }
                    } catch (JSONException e) {
                        logger.error("json processing failed!", e);
                    }
                }
            }
        } else {
            // Only the values supplied are written; "address" goes to the custom address line, and
            // the stored address is left unchanged.
            String address = values.getAsString("address");
            String subject = values.getAsString("subject");
            String category = values.getAsString("category");
            Integer order = values.getAsInteger("order");
            if(where != null) {
                if(address != null)
                    additions.add(new Triple(where, "http://echo.teltario.com/pkg/schema#hasCustomAddressLine", address, Triple.Type.DATATYPE));
                if(subject != null)
                    additions.add(new Triple(where, "http://echo.teltario.com/pkg/schema#hasSubject", subject, Triple.Type.DATATYPE));
                if(order != null)
                    additions.add(new Triple(where, "http://echo.teltario.com/pkg/schema#hasOrder", order, Triple.Type.DATATYPE));
                if(category != null)
                    additions.add(new Triple(where, "http://echo.teltario.com/pkg/schema#hasCategory", category, Triple.Type.DATATYPE));
            }
            // Nothing is sent when where is null or no supported value was given.
            if(!additions.isEmpty())
                PkgService.INSTANCE.getKBService().acceptUpdate(Update.createOverwrite(additions, where));
        }
        return 0;
    }

    /**
     * Static, so every provider instance and the static helpers share one receiver and its running
     * flag. The flag keeps a second lookup from starting until the current run clears it at the
     * end of lookupPendingCoordinates.
     */
    private static NetworkOnReceiver networkChangeReceiver = new NetworkOnReceiver() {
        @Override
        public void onNetworkOn(Context context) {
            if(!isTaskRunning()) {
                setTaskRunning(true);
                lookupPendingCoordinates(context);
            }
        }
    };

    /**
     * The queue is a JSON object mapping hotspot URI to address; stored text that fails to parse
     * surfaces as a RuntimeException.
     */
    private static JSONObject getPendingCoordinateLookups(Context context) {
        try {
            String jsonStr = PreferenceManager.getDefaultSharedPreferences(context).getString("hotspot_coord_lookup", null);
            return jsonStr == null ? new JSONObject(): new JSONObject(jsonStr);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works on a snapshot taken before the thread starts. Successes write coordinates; failures
     * stay queued; empty addresses are dropped. The stored map then loses the entries this run
     * resolved or dropped, keeping anything queued meanwhile.
     */
    public static void lookupPendingCoordinates(final Context context) {
        // Snapshot is read on the calling thread; entries queued later are handled by the
        // follow-up check at the end.
        final JSONObject jobj = getPendingCoordinateLookups(context);
        new Thread() {
            @Override
            public void run() {
                // Blocks until the service is ready, because writeCoordinates goes through
                // PkgService.INSTANCE.
                PkgService.waitForInitialization(context);
                JSONObject remaining = new JSONObject();
                Iterator<String> iter = jobj.keys();
                while (iter.hasNext()) {
                    String hotspotUri = iter.next();
                    String address = jobj.optString(hotspotUri);
                    // An empty address is neither resolved nor kept in remaining, so the cleanup
                    // below removes it from the queue.
                    if (!address.isEmpty()) {
                        Point point = ProfileContentProvider.getCoordinates(context, address);
                        if (point != null)
                            PkgService.INSTANCE.getLocationUtils().writeCoordinates(hotspotUri, point);
                        else
                            try {
                                remaining.put(hotspotUri, address);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                    }
                }
                boolean again;
                // Same lock as savePendingAddressToLookup, so an address queued between this read
                // and the commit cannot be overwritten and lost.
                synchronized (HotspotProvider.class) {
                    JSONObject current = getPendingCoordinateLookups(context);
                    Iterator<String> done = jobj.keys();
                    while (done.hasNext()) {
                        String hotspotUri = done.next();
                        // Removes an entry only if it was resolved or dropped in this run and its
                        // queued address is unchanged; a hotspot re-queued with a different
                        // address stays queued.
                        if (!remaining.has(hotspotUri) && jobj.optString(hotspotUri).equals(current.optString(hotspotUri)))
                            current.remove(hotspotUri);
                    }
                    // True only when the queue holds more than the failures of this run. Example:
                    // snapshot {h1, h2}, h1 resolved, h2 failed, h3 queued meanwhile leaves {h2,
                    // h3} against 1 remaining, so another run starts; failures alone do not
                    // retrigger at once.
                    again = current.length() > remaining.length();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("hotspot_coord_lookup", current.toString()).commit();
                    // Cleared before the follow-up check so that findCoordinatesIfNeeded can start
                    // a new run.
                    networkChangeReceiver.setTaskRunning(false);
                }
                if (again)
                    findCoordinatesIfNeeded(context);
            }
        }.start();
    }

    /**
     * Replaces any address already queued for the same hotspot; commit writes the preferences
     * synchronously inside the lock.
     */
    private void savePendingAddressToLookup(String hotspot, String address) {
        synchronized (HotspotProvider.class) {
            JSONObject jobj = getPendingCoordinateLookups(getContext());
            try {
                jobj.put(hotspot, address);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hotspot_coord_lookup", jobj.toString()).commit();
        }
    }

    public static void findCoordinatesIfNeeded(Context context) {
        // Acts only when something is queued: with no network the receiver is registered for
        // later, otherwise a run starts now, subject to the receiver's running flag.
        if (getPendingCoordinateLookups(context).length() > 0)
            if (!LocationUtils.isNetworkAvailable(context))
                networkChangeReceiver.registerTo(context);
            else
                networkChangeReceiver.onNetworkOn(context);
    }

}
