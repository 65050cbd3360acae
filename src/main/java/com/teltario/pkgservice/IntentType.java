/*
 * Names the four intent kinds the service handles and supplies helpers that pack query results,
 * updates and renames into broadcast intent extras as JSON strings, along with parsers for the
 * reverse direction. Each constant's action string ends in its own name, which is how fromAction
 * maps an incoming action back to a constant. Result rows become a JSON array of objects under
 * "results" or "feed", deletions become a JSON array of update strings under "updates", and
 * renames become a JSON object under "renames".
 */
package com.teltario.pkgservice;

import android.content.Intent;
import android.net.Uri;

import com.teltario.amax.acm.calendar.extend.CelebrationType;
import com.teltario.pentagram.Triple;
import com.teltario.pentagram.Update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum IntentType {
    UPDATE, QUERY, RENAME, MASS_UPDATE;

    public static final Uri provider_uri = Uri.parse("content://com.teltario.pkgservice.dataprovider/single-entry");

    /**
     * Takes the text after the last dot, so "com.teltario.pkg.intent.QUERY" gives QUERY. A string
     * with no dot is used whole, and any text that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    public static IntentType fromAction(String action) {
        return IntentType.valueOf(action.substring(action.lastIndexOf(".") + 1));
    }

    /**
     * This is a per-constant field, for example "com.teltario.pkg.intent.RENAME" for RENAME,
     * because toString returns the constant name here; fromAction reverses it.
     */
    public final String actionString = "com.teltario.pkg.intent." + toString();

    /**
     * Each row map becomes one JSONObject, so two rows give a two-element JSON array string and an
     * empty list gives "[]".
     */
    private static String getResultString(List<Map<String, Object>> results) {

        JSONArray jarray = new JSONArray();

        for (Map<String, Object> map : results)
            jarray.put(new JSONObject(map));

        return jarray.toString();
    }

    public static Intent createQueryResponseIntent(String action, List<Map<String, Object>> results) {
        Intent ret = new Intent(action);
        ret.putExtra("results", getResultString(results));
        return ret;
    }

    public static Intent createQueryErrorIntent(String action, String errorMessage) {
        Intent ret = new Intent(action);
        ret.putExtra("error", errorMessage);
        return ret;
    }

    public static Intent createPushIntent(String action, List<Map<String, Object>> results) {
        Intent ret = new Intent(action);
        ret.putExtra("feed", getResultString(results));
        return ret;
    }

    public static Intent createModPushIntent(String action, String id, Update update) {
        Intent ret = new Intent(action);
        ret.putExtra("uri", id);
        ret.putExtra("update", update.toJsonString());
        return ret;
    }

    /**
     * Each update is stored as a JSON-encoded string element, not as a nested object;
     * parseDeletion reads it back with getString.
     */
    public static Intent createDelPushIntent(String action, List<Update> updates) {
        Intent ret = new Intent(action);
        JSONArray array = new JSONArray();
        for (Update update : updates)
            array.put(update.toJsonString());
        ret.putExtra("updates", array.toString());
        return ret;
    }

    public static Intent createAllDayEventIntent(String action, CelebrationType type, String uri, Update update) {
        Intent ret = new Intent(action);
        ret.putExtra("type", type.name().toLowerCase());
        ret.putExtra("uri", uri);
        ret.putExtra("content", update.toJsonString());
        return ret;
    }

    public static Intent createRenameNotifyIntent(String action, Map<String, String> renames) {
        Intent ret = new Intent(action);
        ret.putExtra("renames", new JSONObject(renames).toString());
        return ret;
    }

    /**
     * Reverses createRenameNotifyIntent by copying each key, with its value read as a string, into
     * a new HashMap; malformed JSON is rethrown as a RuntimeException.
     */
    public static Map<String, String> mapFromJsonString(String jsonString) {
        try {
            JSONObject renameObj = new JSONObject(jsonString);
            Map<String, String> tempRenames = new HashMap<>();
            Iterator<String> iter = renameObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                tempRenames.put(key, renameObj.getString(key));
            }
            return tempRenames;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects an object whose values are arrays of triple objects; for example,
     * {"k":[{...},{...}]} gives the key "k" with two Triples. A value that is not an array makes
     * getJSONArray throw, and that is rethrown unchecked.
     */
    public static Map<String, List<Triple>> fromJsonString(String jsonString) {

        try {
            JSONObject jobj = new JSONObject(jsonString);
            Map<String, List<Triple>> map = new HashMap<>();
            Iterator<String> iter = jobj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                List<Triple> values = new ArrayList<>();
                JSONArray array = jobj.getJSONArray(key);
                for (int i = 0; i < array.length(); i++)
                    values.add(new Triple(array.getJSONObject(i)));
                map.put(key, values);
            }
            return map;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the "updates" extra written by createDelPushIntent and rebuilds one Update per string
     * element, keeping their order.
     */
    public static List<Update> parseDeletion(Intent deletionIntent) {
        try {
            List<Update> ret = new ArrayList<>();
            JSONArray array = new JSONArray(deletionIntent.getStringExtra("updates"));
            for (int i = 0; i < array.length(); i++)
                ret.add(new Update(array.getString(i)));
            return ret;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
