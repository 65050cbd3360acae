/*
 * Links calendar events to "hotspots", place records kept as triples in a knowledge base and read
 * and written through SPARQL queries and overwrite updates on the shared KBService. When an event
 * gets real coordinates, assignRealLocation either creates a new hotspot, if none is near, or
 * recomputes the nearest one's centre as the mean of its events, then asks for a reverse-geocoded
 * address that updateHotspotInKbService writes back. Classification maps a location string to a
 * hotspot: a whitelist entry wins outright, otherwise the hotspot most events at that location are
 * linked to, skipping any hotspot that blacklists it. rewriteLocation can also edit the Android
 * calendar event itself, swapping its location for an address line and keeping the old text after
 * a " ⇨" marker in title and description, but only when the LOCATION_REWRITE preference is on.
 */
package com.teltario.pkgservice.location;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.ctc.util.Address;
import com.teltario.ctc.util.ChineseUtils;
import com.teltario.ctc.util.EnglishUtils;
import com.teltario.pentagram.KBService;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;
import com.teltario.pentagram.sparql.SparqlQuery;
import com.teltario.sitd.juice.location.place.Places;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.query.parser.sparql.SPARQLUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationUtils {

    private final static Logger logger=LoggerFactory.getLogger(LocationUtils.class);

    /**
     * Matches the whole string when it holds a character from the first class, then within at most
     * four characters a character or word from the second group; the leading and trailing
     * wildcards let the match sit anywhere in the text.
     */
    private static Pattern addrPattern = Pattern.compile(".*.{0,3}[縣市鄉鎮區县乡镇区].{0,4}([路街巷]|大道|村|里).*");

    /**
     * Used for the calendar manager, preferences and geocoding; the knowledge base below holds
     * every hotspot and event triple this class reads or writes.
     */
    private Context context;
    private KBService<SparqlQuery> kbService;

    public LocationUtils(Context context,
            KBService<SparqlQuery> kbService){
        this.context = context;
        this.kbService = kbService;
    }


    /**
     * The hotspot a location belongs to, as label, with the hotspot's name as POI and its
     * addresses; null when the location belongs to none.
     */
    public LocationInfo getLocationInfo(String location){
        // Classification comes first; with no label there is nothing to look up, so null is
        // returned before any hotspot query.
        String label = classify(location);
        if (label == null)
            return null;
        LocationInfo info = new LocationInfo();
        info.label = label;
        Hotspot hotspot = getHotspot(label);
        // A label without a stored hotspot record still yields an info object, with only the label
        // set.
        if (hotspot != null) {
            info.poi = hotspot.subject;
            // The custom address, when present, is preferred for display, while formalAddress
            // always keeps the stored address line.
            info.addressLine = hotspot.customAddress != null ? hotspot.customAddress : hotspot.address;
            info.formalAddress = hotspot.address;
        }
        return info;
    }

    /**
     * The hotspot that whitelists the location, else the one most events at that location are
     * linked to, leaving out hotspots that blacklist it; null when there is none.
     */
    public String classify(String location){
        // Whitelisting overrides counting; with several whitelisting hotspots the HashSet's
        // iteration order decides which one is returned.
        Set<String> whitelisting = getHotspots(location, true);
        if (!whitelisting.isEmpty())
            return whitelisting.iterator().next();
        Set<String> blacklisting = getHotspots(location, false);
        // Counts events per hotspot for this exact location string, most events first, so the
        // loop's first non-blacklisted row is the best match. Example: hotspot/1 with 5 events and
        // hotspot/2 with 3, where hotspot/1 blacklists the location, gives hotspot/2.
        String querySPARQL = "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                + "SELECT ?hotspot (COUNT(?event) AS ?events)"
                + " WHERE { \n?event echo:hasLocation \""+SPARQLUtil.encodeString(location)+"\" . "
                + "?event echo:hasHotspot ?hotspot \n"
                + "} GROUP BY ?hotspot ORDER BY DESC(?events)";

        for(Map<String,Object> resultRow : this.kbService.syncedQuery(new SparqlQuery(querySPARQL), null)) {
            String hotspot = (String)resultRow.get("hotspot");
            if (!blacklisting.contains(hotspot))
                return hotspot;
        }
        return null;
    }


    public static String getLocationQuery(){
        // Yields one row per calendar event that has a location and end time, with addresses,
        // hotspots and POIs each joined by tabs, the shape collectResults splits. Hotspots include
        // those linked to the event and those whitelisting its location; solutions whose hotspot
        // blacklists the location are dropped by the final bound-check filter.
        String query = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n"
                + "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                + "SELECT ?end ?event ?location ?latitude ?longitude"
                + " (GROUP_CONCAT(?address; separator=\"\t\") AS ?addresses)"
                + " (GROUP_CONCAT(?hotspot; separator=\"\t\") AS ?hotspots)"
                + " (GROUP_CONCAT(?poi; separator=\"\t\") AS ?pois)"
                + " WHERE { \n?event a echo:CalendarEvent . \n?event echo:hasLocation ?location . \n?event echo:endTime ?end . \n"
                + "OPTIONAL {?event echo:hasFormalAddress ?address} . \n"
                + "OPTIONAL {?event echo:hasPoi ?poi} . \n"
                + "OPTIONAL {{?event echo:hasHotspot ?hotspot} UNION {?hotspot echo:whitelists ?location}} . \n"
                + "OPTIONAL {?event echo:hasLatitude ?latitude} . \n"
                + "OPTIONAL {?event echo:hasLongitude ?longitude} . \n"
                + "OPTIONAL {?hotspot echo:blacklists ?black . FILTER (?black = ?location)} . \n"
                + "FILTER (!bound(?black))"
                + "} GROUP BY ?event ?location ?latitude ?longitude ?end";

        return query;
    }

    /**
     * Prefers the location kept in the title after the " ⇨" marker, which rewriteLocation adds,
     * over the stored location; the offset of 2 skips the space and arrow. Example: title "Lunch
     * ⇨Cafe" gives "Cafe".
     */
    private String recoverLocation(Map<String,Object> resultRow){
        String location=(String)resultRow.get("location");
        String subject=(String)resultRow.get("title");
        int index=subject.indexOf(" ⇨");
        if(index>=0)
            location=subject.substring(index+2);
        return location;
    }

    /**
     * Returns every value the hotspot whitelists (white true) or blacklists (white false); the
     * flag picks the predicate name, and an unknown hotspot gives an empty list.
     */
    public List<String> getListed(String hotspot,boolean white){
        List<String> ret = new ArrayList<String>();

        String querySPARQL = "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                + "SELECT ?listed"
                + " WHERE { \n"
                + "<"+SPARQLUtil.encodeString(hotspot)+"> echo:"+(white?"white":"black")+"lists ?listed \n"
                + "}";

        for(Map<String,Object> resultRow : this.kbService.syncedQuery(new SparqlQuery(querySPARQL), null)) {
            ret.add((String)resultRow.get("listed"));
        }
        return ret;
    }

    /**
     * Reverse of getListed: every hotspot whose white or black list contains this exact location
     * string, as a set so repeated rows collapse.
     */
    public Set<String> getHotspots(String location,boolean white){
        Set<String> ret = new HashSet<String>();

        String querySPARQL = "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                + "SELECT ?hotspot"
                + " WHERE { \n?hotspot a echo:Hotspot . ?hotspot echo:"+(white?"white":"black")+"lists"
                    +" \""+SPARQLUtil.encodeString(location)+"\" \n"
                + "}";

        for(Map<String,Object> resultRow : this.kbService.syncedQuery(new SparqlQuery(querySPARQL), null)) {
            ret.add((String)resultRow.get("hotspot"));
        }
        return ret;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * Tries the cheap regex first and only then the English and Chinese full-address checks; null
     * input is never an address.
     */
    public static boolean isProbablyAddress(String location){
        boolean ret=false;
        if(location!=null) {
            ret=addrPattern.matcher(location).matches();
            if(!ret)
                ret=EnglishUtils.containsFullAddress(location);
            if(!ret)
                ret=ChineseUtils.containsFullAddress(location);
        }
        return ret;
    }

    /**
     * Cuts the last "-" segment to get the id the calendar manager looks up. Example: "abc-12"
     * becomes "abc"; a dash at index 0 or none leaves the value unchanged.
     */
    private String toAndroidEventUri(String eventUri) {
        if(eventUri!=null) {
            int index = eventUri.lastIndexOf("-");
            if(index>0)
                eventUri=eventUri.substring(0,index);
        }
        return eventUri;
    }

    public void rewriteLocation(String eventUri,String addressLine,String oldLocation){

        // Does nothing unless the LOCATION_REWRITE preference is set.
        if(willRewriteLocation(context)) {
            logger.debug("{} is probably {}",oldLocation,isProbablyAddress(oldLocation) ? "an address" : "not an address");
            // Skips locations that already look like an address or already equal the address line,
            // so an address never replaces another address.
            if(oldLocation!=null && !isProbablyAddress(oldLocation) && !oldLocation.equals(addressLine)) {
                logger.debug("will try to rewrite");
                CalendarManager calMgr=CalendarManager.getInstance(context);
                String eventId = toAndroidEventUri(eventUri);
                Event event=calMgr.findEvent(eventId);
                ContentValues cv = new ContentValues();
                cv.put("_id", event.id);
                String title=event.title;
                if(title==null)
                    title="";
                String titleWithoutLocation=title;
                // Strips any earlier " ⇨location" suffix so the marker is not stacked. Example:
                // "Lunch ⇨Cafe" becomes "Lunch".
                int lindex=title.indexOf(" ⇨");
                if(lindex>=0) {
                    title=title.substring(0,lindex);
                }
                String desc=event.description;
                String descWithoutLocation=desc;
                if(desc==null)
                    desc="";
                // remove old location from description
                int rindex=desc.indexOf('\n');
                if(desc.startsWith("⇨")) {
                    if(rindex>0 && rindex!=desc.length()-1 ) {
                        desc = desc.substring(rindex+1);
                    }else{
                        desc="";
                    }
                }
                // With an address line, the event location becomes the address and the old
                // location text moves into the title and first description line; without one, the
                // event's location is set back to the old text when they differ.
                if(addressLine!=null && !addressLine.isEmpty()) {
                    title = title + " ⇨" + oldLocation;
                    desc = "⇨" + oldLocation + "\n" + desc;
                    if (desc.contains("(debug)")) {
                        desc = desc.replaceAll("\n?\\(debug\\) 原標題: [^\n]*", "");
                    }
                    logger.debug("(debug) 原標題: " + titleWithoutLocation);
                    cv.put(CalendarContract.Events.EVENT_LOCATION,addressLine);
                }else if(!oldLocation.equals(event.location)){
                    cv.put(CalendarContract.Events.EVENT_LOCATION, oldLocation);
                }
                // Compares against the values as read, so rerunning on an already rewritten event,
                // e.g. "Lunch ⇨Cafe" with old location "Cafe", finds no change. Only when title or
                // description differ is the update, including any location put above, sent.
                if(title.equals(titleWithoutLocation) && desc.equals(descWithoutLocation)) {
                    logger.debug("found no location change");
                }else {
                    logger.debug("will actually rewrite");
                    cv.put(CalendarContract.Events.TITLE, title);
                    cv.put(CalendarContract.Events.DESCRIPTION, desc);
                    calMgr.updateEvent(cv);
                    // Reads the event back only so the logs show the stored result.
                    event=calMgr.findEvent(eventId);
                    logger.debug("event title after update = "+event.title);
                    logger.debug("event location after update = "+event.location);

                    logger.debug("trying to rewrite location: event id = " + eventId + "; address line =  " + addressLine + "; original location = " + oldLocation);
                }
            }else{
                logger.debug("shouldn't rewrite");
            }
        }
    }

    public void writeCoordinates(String event,Point point){
        // Overwrites the event's latitude and longitude together, keyed by the event URI.
        kbService.acceptUpdate(Update.createOverwrite(Arrays.asList(new Triple[]{
                new Triple(event,"http://echo.teltario.com/pkg/schema#hasLatitude",point.latitude,Triple.Type.DATATYPE),
                new Triple(event,"http://echo.teltario.com/pkg/schema#hasLongitude",point.longitude,Triple.Type.DATATYPE)
        }), event));
    }

    public void writeHotspot(Hotspot hotspot){
        // fromHotspot returns an unmodifiable list, so it is copied before the Hotspot class
        // triple is appended.
        List<Triple> elements = new ArrayList<Triple>(fromHotspot(hotspot));
        elements.add(new Triple(hotspot.uri, "http://echo.teltario.com/pkg/schema#Hotspot"));
        this.kbService.acceptUpdate(Update.createOverwrite(elements, hotspot.uri));
    }

    public List<Hotspot> getHotspots(){
        ArrayList<Hotspot> ret = new ArrayList<Hotspot>();
        // Loads all hotspots with every optional property; unset properties come back null, which
        // is why callers check latitude before using a position.
        String querySPARQL = "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                + "SELECT ?hotspot ?latitude ?longitude ?addressLine ?customAddressLine ?subject ?kvpairs ?order ?category"
                + " WHERE { \n"
                + "?hotspot a echo:Hotspot . "
                + "OPTIONAL {?hotspot echo:hasAddressLine ?addressLine} . "
                + "OPTIONAL {?hotspot echo:hasSubject ?subject} . "
                + "OPTIONAL {?hotspot echo:hasCategory ?category} . "
                + "OPTIONAL {?hotspot echo:hasKeyValuePairs ?kvpairs} . "
                + "OPTIONAL {?hotspot echo:hasOrder ?order} . "
                + "OPTIONAL {?hotspot echo:hasCustomAddressLine ?customAddressLine} . "
                + "OPTIONAL {?hotspot echo:hasLatitude ?latitude } . "
                + "OPTIONAL {?hotspot echo:hasLongitude ?longitude } "
                + "} ";

        for(Map<String,Object> resultRow : this.kbService.syncedQuery(new SparqlQuery(querySPARQL, null), null)) {
            ret.add(new Hotspot((String)resultRow.get("hotspot"),
                    (Double)resultRow.get("latitude"),
                    (Double)resultRow.get("longitude"),
                    (String)resultRow.get("addressLine"),
                    (String)resultRow.get("subject"),
                    (String)resultRow.get("customAddressLine"),
                    (Integer)resultRow.get("order"),
                    (String)resultRow.get("category")));
        }
        return ret;
    }

    public List<Point> listPoints(String hotspotUri) {
        ArrayList<Point> list = new ArrayList<Point>();
        // Lists only events linked to this hotspot that have both coordinates, a location and a
        // subject; events missing any of these do not count toward the hotspot's centre.
        String querySPARQL = "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                + "SELECT ?latitude ?longitude ?event ?location ?title"
                + " WHERE { \n"
                + "?event echo:hasHotspot <"+SPARQLUtil.encodeString(hotspotUri)+"> . "
                + "?event echo:hasLatitude ?latitude . "
                + "?event echo:hasLongitude ?longitude . "
                + "?event echo:hasLocation ?location . "
                + "?event echo:hasSubject ?title "
                + "} ";

        for(Map<String,Object> resultRow : this.kbService.syncedQuery(new SparqlQuery(querySPARQL), null)) {
            String clippedLocation=recoverLocation(resultRow);
            list.add(new Point((Double)resultRow.get("latitude"),
                    (Double)resultRow.get("longitude"),clippedLocation,(String)resultRow.get("event")));
        }
        return list;
    }
    public static String createNewHotspotUri(List<Hotspot> hotspots){
        // Starts at -1 so an empty list, or one with no numeric suffix, yields number 0.
        int newUriNumber=-1;
        for(Hotspot h : hotspots) {
            try {
                // Reads the number after the last "/"; URIs whose tail is not a number throw and
                // are skipped. Example: tails 3 and 7 give a new URI ending in 8.
                int thisNumber=Integer.parseInt(h.uri.substring(h.uri.lastIndexOf('/')+1));
                if(thisNumber>newUriNumber)
                    newUriNumber=thisNumber;
            }catch(RuntimeException ignored){}
        }
        return "http://echo.teltario.com/pkg/resource/hotspot/" + (newUriNumber+1);
    }

    private Hotspot findNewHotspot(List<Hotspot> hotspots,Point point) {
        for(Hotspot candidate : hotspots) {
            // Any hotspot with coordinates near the point means no new hotspot is needed,
            // signalled by null; hotspots without latitude are ignored.
            if(candidate.latitude!=null && point.isNear(candidate.latitude,candidate.longitude)) {
                return null;
            }
        }
        String newUri = createNewHotspotUri(hotspots);
        // The new hotspot starts with an empty address; startFindAddress fills it in later.
        return new Hotspot(newUri, point.latitude, point.longitude,"",null,null,null,null);
    }

    private Hotspot find(List<Hotspot> hotspots,Point point) {
        // Linear search for the hotspot with the smallest distance; hotspots without latitude are
        // skipped, and null comes back when none has one.
        float minimumDistance = Float.MAX_VALUE;
        Hotspot ret = null;
        if(!hotspots.isEmpty()) {
            for(Hotspot candidate : hotspots) {
                if(candidate.latitude!=null) {
                    float distance = point.distanceTo(candidate.latitude, candidate.longitude);
                    if(distance < minimumDistance){
                        minimumDistance=distance;
                        ret=candidate;
                    }
                }
            }
        }
        return ret;
    }

    private Hotspot updateHotspot(Hotspot sourceHotspot) {
        List<Point> xs=listPoints(sourceHotspot.uri);
        // A hotspot with a custom address also counts its own current position as a point, which
        // pulls the new centre toward where it was.
        if(sourceHotspot.customAddress != null) {
            xs.add(new Point(sourceHotspot.latitude, sourceHotspot.longitude));
        }
        // At least two points are needed; otherwise null means the hotspot stays where it is.
        if(xs!=null&&xs.size()>1) {

            double sumLatitude=0;
            double sumLongitude=0;

            for(Point point : xs) {
                sumLatitude+=point.latitude;
                sumLongitude+=point.longitude;
            }
            // Plain arithmetic mean of all points. Example: (25.0, 121.0) and (25.2, 121.4) give
            // (25.1, 121.2).
            double averageLatitude=sumLatitude/xs.size();
            double averageLongitude=sumLongitude/xs.size();
            Point newPoint = new Point(averageLatitude,averageLongitude);
            // The moved hotspot is not stored here; only its URI and position are passed on to
            // geocoding.
            Hotspot movedHotspot = new Hotspot(sourceHotspot.uri, newPoint.latitude, newPoint.longitude,"",null,null,null,null);

            return movedHotspot;
        }
        return null;
    }


    public void updateHotspotInKbService(String geocoderAddressResult){

        try {
            JSONObject response = new JSONObject(geocoderAddressResult);
            logger.debug("Hotspot Json = " + response);

            // Keeps the text before the first "---"; a missing "address" key makes optString
            // return an empty string, so the response is skipped.
            String formalAddress = response.optString("address").split("---")[0];
            if(formalAddress==null || formalAddress.equals("")){
                logger.debug("Hotspot : Bypass empty address.");
                return;
            }
            String uri = response.getString("id");
            // Only responses whose id is a hotspot resource URI are applied.
            if(uri.contains("http://echo.teltario.com/pkg/resource/hotspot/")) {
                String latitude = response.getString("latitude");
                String longitude = response.getString("longitude");

                logger.info("updateHotspotInKBService address=" + formalAddress);
                logger.info("updateHotspotInKBService id=" + uri);

                // The position written is the one carried in the response, not the one computed
                // before geocoding.
                Point newPoint = new Point(Double.valueOf(latitude), Double.valueOf(longitude));
                Hotspot movedHotspot = new Hotspot(uri, newPoint.latitude, newPoint.longitude, formalAddress, null, null, null, null);

                // Overwrites only hotspots already in the knowledge base, so a response for an
                // unknown id stores nothing.
                Hotspot orginalMovedHotspot = getHotspot(uri);
                if (orginalMovedHotspot != null) {
                    this.kbService.acceptUpdate(Update.createOverwrite(fromHotspot(movedHotspot), movedHotspot.uri));
                }
            }
        }catch(NumberFormatException nfe){
            nfe.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Hotspot getHotspot(String uri) {
        Hotspot ret = null;
        // HOTSPOT is a placeholder replaced by the encoded URI below; every property is optional.
        String querySPARQL = "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                + "SELECT ?latitude ?longitude ?addressLine ?subject ?customAddressLine ?order ?category"
                + " WHERE { \n"
                + "OPTIONAL{ <HOTSPOT> echo:hasAddressLine ?addressLine } . "
                + "OPTIONAL{ <HOTSPOT> echo:hasCustomAddressLine ?customAddressLine } . "
                + "OPTIONAL{ <HOTSPOT> echo:hasSubject ?subject } . "
                + "OPTIONAL{ <HOTSPOT> echo:hasCategory ?category } . "
                + "OPTIONAL{ <HOTSPOT> echo:hasOrder ?order } . "
                + "OPTIONAL{ <HOTSPOT> echo:hasLatitude ?latitude } . "
                + "OPTIONAL{ <HOTSPOT> echo:hasLongitude ?longitude }"
                + "} ";

        querySPARQL=querySPARQL.replace("HOTSPOT", SPARQLUtil.encodeString(uri));

        // Only the first row is used; later rows are ignored.
        for(Map<String,Object> resultRow : this.kbService.syncedQuery(new SparqlQuery(querySPARQL, null), null)) {
            ret = new Hotspot(uri,
                    (Double)resultRow.get("latitude"),
                    (Double)resultRow.get("longitude"),
                    (String)resultRow.get("addressLine"),
                    (String)resultRow.get("subject"),
                    (String)resultRow.get("customAddressLine"),
                    (Integer)resultRow.get("order"),
                    (String)resultRow.get("category"));
            break;
        }
        logger.debug("got hotspot: " + ret);
        return ret;
    }

    private void startFindAddress(Hotspot hotspot) {
        Places places = new Places();
        // Geocoding runs synchronously on the calling thread before the result is applied.
        String geocoderAddressResult = places.getAddress(context, hotspot.latitude, hotspot.longitude, hotspot.uri);
        postProcessStartFindAddress(geocoderAddressResult);

    }

    private void postProcessStartFindAddress(String geocoderAddressResult) {


        // A null result stores nothing, and any failure while applying it is caught and printed so
        // assignRealLocation goes on.
        if(geocoderAddressResult!=null){
			try{
                logger.info("BROADCAST geocoderAddressResult="+geocoderAddressResult);
                updateHotspotInKbService(geocoderAddressResult);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
    }

    private boolean checkAddressOnly(LocationAggregation locationAggregation) {
        boolean ret=false;
        // An event with a formal address but no coordinates counts as address-only when the first
        // address parses with a road or district and the event has no POI and no hotspot.
        if(!locationAggregation.formalAddresses.isEmpty() && locationAggregation.latitude==null) {
            Address addr= Address.fromString(locationAggregation.formalAddresses.get(0));
            if((addr.road!=null || addr.district!=null) && locationAggregation.pois.isEmpty() && locationAggregation.hotspots.isEmpty())
                ret = true;
        }
        // Otherwise the location text itself may still look like an address.
        if(!ret && locationAggregation.location!=null) {
            ret = isProbablyAddress(locationAggregation.location);
        }
        if(ret) {
            logger.debug("location: "+locationAggregation.location+" is really merely an address.");
        }else {
            logger.debug("location: " + locationAggregation.location + " comes from a POI or a hotspot.");
        }
        return ret;
    }

    /**
     * One event's location data as collectResults builds it from a query row.
     */
    public static class LocationAggregation {
        public final String location;
        public final List<String> hotspots;
        public final List<String> formalAddresses;
        public final List<String> pois;
        public final String event;
        public final Double latitude;
        public final Double longitude;


        public LocationAggregation(String location,String[] formalAddresses,String[] hotspots,String[] pois,String event,Double latitude,Double longitude) {
            this.location = location;
            // Fixed-size list views over the given arrays.
            this.hotspots = Arrays.asList(hotspots);
            this.formalAddresses = Arrays.asList(formalAddresses);
            this.pois = Arrays.asList(pois);
            this.event = event;
            this.latitude=latitude;
            this.longitude=longitude;

        }

        @Override
        public String toString() {
            // Coordinates are left out of this text.
            return "LocationAggregation [hotspots=" + hotspots + ", formalAddresses="
                    + formalAddresses + ", pois=" + pois + ", location=" + location
                    + ", event=" + event + "]";
        }

    }

    public List<LocationAggregation> collectResults(List<Map<String,Object>> results,boolean toBeFuture) {
        List<LocationAggregation> ret=new ArrayList<LocationAggregation>();


        for(Map<String,Object> resultRow : results) {
            String formalAddresses = (String) resultRow.get("addresses");
            String hotspots = (String) resultRow.get("hotspots");
            String pois = (String) resultRow.get("pois");
            Long end = (Long)resultRow.get("end");

            // With toBeFuture, events with no end time or one at or before now are skipped.
            if(toBeFuture &&(end==null|| end <= System.currentTimeMillis())) {
                logger.info("past event; don't fetch address.");

                continue;
            }else {
                logger.debug("future event; can fetch address.");
            }

            // The tab-joined columns come back as empty strings when nothing was bound; those
            // become empty arrays, since splitting an empty string would give one empty element.
            ret.add(new LocationAggregation(
                (String)resultRow.get("location"),
                formalAddresses.isEmpty() ? new String[0] : formalAddresses.split("\t"),
                hotspots.isEmpty() ? new String[0] : hotspots.split("\t"),
                pois.isEmpty() ? new String[0] : pois.split("\t"),
                (String)resultRow.get("event"),
                (Double)resultRow.get("latitude"),
                (Double)resultRow.get("longitude")
            ));
        }
        return ret;
    }

    public LocationAggregation getLocationAggregation(String uri) {
        LocationAggregation ret=null;
        // Same shape as getLocationQuery but without end time or list filtering, and without
        // whitelisting hotspots.
        String query = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n"
                + "PREFIX echo: <http://echo.teltario.com/pkg/schema#> \n"
                + "SELECT ?event ?location ?latitude ?longitude"
                + "(GROUP_CONCAT(?address; separator=\"\t\") AS ?addresses)"
                + " (GROUP_CONCAT(?hotspot; separator=\"\t\") AS ?hotspots)"
                + " (GROUP_CONCAT(?poi; separator=\"\t\") AS ?pois)"
                + " WHERE { \n?event a echo:CalendarEvent . \n?event echo:hasLocation ?location . \n"
                + "OPTIONAL {?event echo:hasFormalAddress ?address} . \n"
                + "OPTIONAL {?event echo:hasPoi ?poi} . \n"
                + "OPTIONAL {?event echo:hasHotspot ?hotspot} \n"
                + "OPTIONAL {?event echo:hasLatitude ?latitude} \n"
                + "OPTIONAL {?event echo:hasLongitude ?longitude} \n"
                + "} GROUP BY ?event ?location ?latitude ?longitude";

        // bind ?event to the given event inside the WHERE block, drop it from SELECT and GROUP BY
        int whereIndex=query.indexOf("WHERE");
        // The last "}" closes the WHERE block, so the text splits into SELECT, WHERE and GROUP BY
        // parts. Example: "SELECT ?event ?location" becomes "SELECT  ?location", while "?event
        // echo:hasLocation" becomes "<uri> echo:hasLocation". The trailing space in "?event "
        // keeps the other variables intact.
        int firstBlockEndIndex=query.lastIndexOf("}");
        String firstBlock=query.substring(0,whereIndex).replace("?event ", " ");
        String secondBlock=query.substring(whereIndex,firstBlockEndIndex).replace("?event ","<"+SPARQLUtil.encodeString(uri)+"> ");
        String thirdBlock=query.substring(firstBlockEndIndex).replace("?event ", " ");
        String eventQuery=firstBlock+secondBlock+thirdBlock;
        List<Map<String, Object>> r = this.kbService.unqueuedQuery(new SparqlQuery(eventQuery, null),null);
        // false because this query selects no end time, so no row may be skipped for it.
        List<LocationAggregation> aggr=collectResults(r, false);
        if(!aggr.isEmpty()) {
            ret=aggr.get(0);
        }

        return ret;
    }

    private List<Triple> fromHotspot(Hotspot hotspot) {
        List<Triple> ret = new ArrayList<Triple>();
        // Longitude is written only together with latitude; order is never written.
        if(hotspot.latitude != null){
            ret.add(new Triple(hotspot.uri,"http://echo.teltario.com/pkg/schema#hasLatitude",hotspot.latitude,Triple.Type.DATATYPE));
            ret.add(new Triple(hotspot.uri,"http://echo.teltario.com/pkg/schema#hasLongitude",hotspot.longitude,Triple.Type.DATATYPE));
        }
        if(hotspot.address!=null&&!hotspot.address.isEmpty()) {
            ret.add(new Triple(hotspot.uri,"http://echo.teltario.com/pkg/schema#hasAddressLine",hotspot.address,Triple.Type.DATATYPE));
        }
        if(hotspot.subject!=null&&!hotspot.subject.isEmpty()) {
            ret.add(new Triple(hotspot.uri,"http://echo.teltario.com/pkg/schema#hasSubject",hotspot.subject,Triple.Type.DATATYPE));
        }
        if(hotspot.customAddress!=null&&!hotspot.customAddress.isEmpty()) {
            ret.add(new Triple(hotspot.uri,"http://echo.teltario.com/pkg/schema#hasCustomAddressLine",hotspot.customAddress,Triple.Type.DATATYPE));
        }
        if(hotspot.category!=null&&!hotspot.category.isEmpty()) {
            ret.add(new Triple(hotspot.uri,"http://echo.teltario.com/pkg/schema#hasCategory",hotspot.category,Triple.Type.DATATYPE));
        }
        return Collections.unmodifiableList(ret);
    }


    public void assignRealLocation(String eventUri,double latitude,double longitude) {
        LocationAggregation aggr=getLocationAggregation(eventUri);
        if(aggr!=null) {
            // Address-only locations get no coordinates or hotspot; only the wait and log below
            // still run.
            if(!checkAddressOnly(aggr)) {
                logger.debug("location is not address only");
                Point newPoint = new Point(latitude ,longitude);

                // Coordinates are written before hotspots are loaded, so when the event already
                // links the nearest hotspot its new position counts in updateHotspot's mean.
                writeCoordinates(eventUri, newPoint);
                List<Hotspot> hotspots = getHotspots();
                Hotspot resultHotspot = null;
                // Nothing near the point means a new hotspot is created, stored and geocoded;
                // otherwise the nearest one is recentred.
                Hotspot newHotspot = findNewHotspot(hotspots,newPoint);
                if(newHotspot !=null) {
                    logger.info("new hotspot found");
                    writeHotspot(newHotspot);
                    startFindAddress(newHotspot);
                    resultHotspot=newHotspot;
                }else {
                    logger.info("no new hotspot found");
                    Hotspot existingHotspot = find(hotspots,newPoint);
                    Hotspot movedHotspot = updateHotspot(existingHotspot);
                    if(movedHotspot!=null) {
                        startFindAddress(movedHotspot);
                    }
                    resultHotspot = existingHotspot;
                }
                if(resultHotspot!=null) {
                    List<Triple> toBeRemoved = new ArrayList<Triple>();
                    // Every current hotspot link of the event is removed and the chosen hotspot
                    // added in one update, leaving the event linked to that hotspot alone.
                    for(String hotspot : aggr.hotspots){
                        toBeRemoved.add(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#hasHotspot", hotspot, Triple.Type.RESOURCE));
                    }
                    this.kbService.acceptUpdate(new Update(
                            Collections.singletonList(new Triple(eventUri, "http://echo.teltario.com/pkg/schema#hasHotspot", resultHotspot.uri, Triple.Type.RESOURCE)),
                            toBeRemoved,
                            Collections.<String>emptyList()));
                }
            }else {
                logger.debug("location is address only");
            }
            try {
                // Pauses one second before reading the event back for the log line.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            logger.debug("after hotspot update = " + getLocationAggregation(eventUri));
        }
    }
    public static boolean willRewriteLocation(Context context) {
        // Off unless the preference was set to true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOCATION_REWRITE",false);
    }
    public static void shouldRewriteLocation(Context context,boolean state) {
        // commit writes the flag synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LOCATION_REWRITE",state).commit();
    }
}
