/*
 * Produces text dumps of hotspot, home/office location and commute data for debugging, and can
 * hand them to an email app along with a compressed knowledge-base dump. Hotspot data comes from
 * the running PkgService's LocationUtils. Location and commute values are read one column at a
 * time from the content provider at singleEntry: the place name ("HOME" or "OFFICE") goes in the
 * selection slot and the wanted field is the single projected column. dumpInfo joins the three
 * sections, and sendDebugEmail writes the dump file first, then builds a send intent whose body is
 * that text.
 */
package com.teltario.pkgservice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.teltario.pentagram.sparql.sesame.SesameKB;
import com.teltario.pkgservice.location.Hotspot;
import com.teltario.pkgservice.location.LocationUtils;
import com.teltario.pkgservice.location.Point;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class BugReport {

    /**
     * The content provider URI that every private reader below queries.
     */
    public static final Uri singleEntry = Uri.parse("content://com.teltario.pkgservice.locationprovider/single-entry");

    private final Context context;
    private final SesameKB sesameKB;

    public BugReport(Context context, SesameKB sesameKB) {
        this.context = context;
        this.sesameKB = sesameKB;
    }

    public String showHotspotInfo() {

        // Hotspots can only be listed while the service singleton exists; dumpInfo and
        // sendDebugEmail call this method without catching, so the exception reaches their
        // callers.
        if (PkgService.INSTANCE == null)
            throw new IllegalStateException("service is not started yet");

        LocationUtils locationUtils = PkgService.INSTANCE.getLocationUtils();

        StringBuilder sb = new StringBuilder();
        for (Hotspot hotspot : locationUtils.getHotspots()) {
            sb.append("Hotspot URI: ").append(hotspot.uri);
            sb.append("\n\tAddress = ").append(hotspot.address);
            sb.append("\n\tLatitude = ").append(hotspot.latitude);
            sb.append("\n\tLongitude = ").append(hotspot.longitude);
            sb.append("\n\tPoints: \n");
            // Each hotspot's points are listed on tab-indented lines after its coordinates.
            for (Point point : locationUtils.listPoints(hotspot.uri))
                sb.append("\t\t[").append(point.locationString).append("(").append(point.latitude).append(", ").append(point.longitude).append(")]\n");
            sb.append("\n");
        }

        // An empty builder here means there were no hotspots at all, so a single fallback line is
        // returned instead of an empty string.
        if (sb.length() == 0)
            sb.append("無結果\n");

        return sb.toString();
    }

    public String showCommuteInfo() {
        StringBuilder sb = new StringBuilder();

        sb.append("Leaving home: \n");
        sb.append(getHistory("HOME", "DEPARTURE_HISTORY"));
        sb.append(getAverage("HOME", "DEPARTURE_TIME"));

        sb.append("\nArriving at office: \n");
        sb.append(getHistory("OFFICE", "ARRIVAL_HISTORY"));
        sb.append(getAverage("OFFICE", "ARRIVAL_TIME"));

        sb.append("\nLeaving office: \n");
        sb.append(getHistory("OFFICE", "DEPARTURE_HISTORY"));
        sb.append(getAverage("OFFICE", "DEPARTURE_TIME"));

        sb.append("\nArriving at home: \n");
        sb.append(getHistory("HOME", "ARRIVAL_HISTORY"));
        sb.append(getAverage("HOME", "ARRIVAL_TIME"));

        return sb.toString();
    }

    /**
     * Reads the first row's only column as a JSON array of epoch-millisecond timestamps and prints
     * one "yyyy-MM-dd HH:mm:ss" line per element. A null cursor or an empty result gives "", and
     * malformed JSON is rethrown unchecked, which aborts the whole dump.
     */
    private String getHistory(String place, String function) {
        Cursor cursor = context.getContentResolver().query(singleEntry, new String[]{function}, place, null, null);
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    try {
                        JSONArray jarray = new JSONArray(cursor.getString(0));
                        for (int i = 0; i < jarray.length(); i++) {
                            Date date = new Date(jarray.getLong(i));
                            sb.append(dateFormat.format(date)).append("\n");
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return sb.toString();
    }

    /**
     * A stored value of 0 is treated as "no data yet"; any other millisecond value is formatted as
     * a time of day only. A null cursor or a missing row gives "". No newline is added here, which
     * is why each later heading in showCommuteInfo starts with "\n".
     */
    private String getAverage(String place, String function) {
        Cursor cursor = context.getContentResolver().query(singleEntry, new String[]{function}, place, null, null);
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    if (cursor.getLong(0) == 0) sb.append("no data yet");
                    else sb.append("AVG = ").append(dateFormat.format(new Date(cursor.getLong(0))));
                }
            } finally {
                cursor.close();
            }
        }
        return sb.toString();
    }

    public String showLocationInfo() {
        StringBuilder sb = new StringBuilder();

        String home = "HOME";
        String office = "OFFICE";

        sb.append("Precise Home address").append(getAddrString(home, false));
        sb.append("\nCoarse Home address").append(getAddrString(home, true));
        sb.append("\nHome geo-coords\n ").append(getCoordinates(home));

        sb.append("\nPrecise Office address").append(getAddrString(office, false));
        sb.append("\nCoarse Office address").append(getAddrString(office, true));
        sb.append("\nOffice geo-coords\n ").append(getCoordinates(office));

        return sb.toString();
    }

    /**
     * Returns "" when the provider gives no cursor, " = null" when there is no row, and otherwise
     * the address on a new line after an arrow.
     */
    private String getAddrString(String place, boolean coarse) {
        String ret = "";
        Cursor cursor = context.getContentResolver().query(singleEntry, new String[]{coarse ? "COARSE_ADDRESS" : "ADDRESS"}, place, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext())
                    ret = "\n⇨" + cursor.getString(0);
                else
                    ret = " = null";
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Both columns are looked up by name because two are projected. A latitude equal to
     * Double.MIN_VALUE is read as unset and gives "null"; otherwise the pair prints as "[lat,
     * lon]" through List.toString. With no cursor or no row the method returns null, which
     * StringBuilder.append writes as "null" in showLocationInfo.
     */
    private String getCoordinates(String place) {
        String ret = null;
        Cursor cursor = context.getContentResolver().query(singleEntry, new String[]{"LATITUDE", "LONGITUDE"}, place, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    if (cursor.getDouble(cursor.getColumnIndex("LATITUDE")) == Double.MIN_VALUE)
                        ret = "null";
                    else
                        ret = Arrays.asList(cursor.getDouble(cursor.getColumnIndex("LATITUDE")), cursor.getDouble(cursor.getColumnIndex("LONGITUDE"))).toString();
                }
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * The sections come in this order: hotspots, home/office location, then commute history, each
     * framed by "=====" lines.
     */
    public String dumpInfo() {
        return "\nHotspot dump\n=====================\n" + showHotspotInfo() +
                "=====================\n\nHome/office location dump\n=====================\n" + showLocationInfo() +
                "\n=====================\n\nCommute history dump\n=====================\n" + showCommuteInfo() +
                "\n=====================\n";
    }

    /**
     * Calls on the same BugReport run one at a time, so two dumps never write this file at once.
     */
    public synchronized void sendDebugEmail(String[] recipients) {
        File dumpfile = new File(context.getExternalFilesDir("temp"), "pkgdump.ttl.gz");
        try {
            // Each array pairs a namespace URI with a short prefix name.
            sesameKB.dump(dumpfile.getAbsolutePath(), Arrays.asList(
                    new String[]{"http://echo.teltario.com/pkg/schema#", "echo"},
                    new String[]{"http://echo.teltario.com/pkg/resource/", "pkg"},
                    new String[]{"content://com.android.calendar/events/", "event"},
                    new String[]{"content://com.android.contacts/contacts/", "contact"}
            ), true);
        } catch (Exception e) {
            // A failed dump is only logged; the email intent is still built and still attaches the
            // same file path.
            Log.e("PKG", "failed to send debug email!", e);
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, recipients);
        i.putExtra(Intent.EXTRA_SUBJECT, "pkgservice debug message");
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dumpfile));
        i.putExtra(Intent.EXTRA_TEXT, "Dear Developer,\nThe pkgservice has a problem; please refer to the enclosed debug messages and fix it ASAP!\n" + dumpInfo());
        try {
            // NEW_TASK is needed because the context need not be an Activity, and Android rejects
            // starting an activity from a non-activity context without this flag.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            // If no app can handle the send intent, the user sees a toast instead of a crash.
            Toast.makeText(context, "There are no email clients installed", Toast.LENGTH_LONG).show();
        }
    }
}
