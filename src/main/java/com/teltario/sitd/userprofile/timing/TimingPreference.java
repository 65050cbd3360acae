/*
 * Persists timing settings for each place and direction pair in the default SharedPreferences: a
 * profile (type, time, tag), custom and confident flags, and a JSON history of past profiles.
 * KeyType builds every key once from the Place and Direction names, so each save and load pair
 * uses the same key. History uses its own "<place>_<direction>_history" key instead. Loads fall
 * back to defaults when nothing is stored, with Place supplying the default time, and every save
 * commits synchronously.
 */
package com.teltario.sitd.userprofile.timing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.TreeMap;

/* Stores the time profile for individual place and action type */
public class TimingPreference {
    private static String TAG = "TimingPreference";

    public enum Place {
        /**
         * The inner put call creates a fresh map holding ARRIVAL, and the outer call adds
         * DEPARTURE to that same map, so each place gets one map with both directions, here both
         * zero.
         */
        HOME(0, put(Direction.DEPARTURE, 0 * 60 * 60 * 1000
                , put(Direction.ARRIVAL, 0))),
        OFFICE(1, put(Direction.DEPARTURE, 0 * 60 * 60 * 1000
                , put(Direction.ARRIVAL, 0)));

        public final int typeCode;
        /**
         * Read by loadProfile as the fallback time when no time has been saved for a direction.
         */
        public final EnumMap<Direction, Integer> defaultTime;

        private Place(int typeCode, EnumMap<Direction, Integer> defaultTime) {
            this.typeCode = typeCode;
            this.defaultTime = defaultTime;
        }
        
        /**
         * With no map passed, a new one is created; otherwise the value goes into the first map
         * given and any further maps are ignored, which lets calls nest.
         */
        private static EnumMap<Direction, Integer> put(Direction direction,
                Integer time, EnumMap<Direction, Integer>... maps) {
            EnumMap<Direction, Integer> map;
            if (maps.length == 0) {
                map = new EnumMap<Direction, Integer>(Direction.class);
            }
            else {
                map = maps[0];
            }
            map.put(direction, time);
            return map;
        }
    }

    public enum Direction {
        ARRIVAL("enter"),
        DEPARTURE("exit");

        /**
         * Not used by any code here.
         */
        public final String transitionType;

        private Direction(String transitionType) {
            this.transitionType = transitionType;
        }
    }


    public enum KeyType {
        TYPE, TIME, TAG, CONFIDENT, CUSTOM;
        
        /**
         * Filled in each constant's constructor, so key() never builds strings at call time; a
         * place or direction missing from the table would make key() throw.
         */
        private EnumMap<Place, EnumMap<Direction, String>> keyMap = new EnumMap<Place, EnumMap<Direction, String>>(Place.class);
        
        public String key(Place place, Direction activity) {
            return keyMap.get(place).get(activity);
        }
        
        private KeyType() {
            // Store prebuilt keys in lookup table
            for (Place place : Place.values()) {
                EnumMap<Direction, String> typeMap = new EnumMap<Direction, String>(Direction.class);
                for (Direction direction : Direction.values()) {
                    // For example, TIME with HOME and ARRIVAL gives "KEY_HOME_ARRIVAL_TIME".
                    typeMap.put(direction, "KEY_" + place + "_" + direction + "_" + this);
                }
                keyMap.put(place, typeMap);
            }
        }
    }

    private final static ObjectMapper mapper = new ObjectMapper();
    
    public static boolean loadAutoMonitoring(Context context) {
        // Monitoring counts as on until the user stores false under this key.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("automatic_monitoring", true);
    }

    public static void saveCustom(Context context, Place place,
            Direction direction, boolean isCustom) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
        putBoolean(KeyType.CUSTOM.key(place, direction), isCustom).commit();
    }

    public static boolean loadCustom(Context context, Place place,
            Direction direction) {
        // False until saveCustom has stored a value for this pair.
        return PreferenceManager.getDefaultSharedPreferences(context).
        getBoolean(KeyType.CUSTOM.key(place, direction), false);
    }

    public static void saveConfident(Context context, Place place,
            Direction direction, boolean isConfident) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
        putBoolean(KeyType.CONFIDENT.key(place, direction), isConfident).commit();
    }

    public static boolean loadConfident(Context context, Place place,
            Direction direction) {
        // False until saveConfident has stored a value for this pair.
        return PreferenceManager.getDefaultSharedPreferences(context).
        getBoolean(KeyType.CONFIDENT.key(place, direction), false);
    }

    public static TimeProfile loadProfile(Context context, Place place,
            Direction direction) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each field falls back on its own when unset: type to 0xFF, time to the place's default
        // (unboxed and widened to long), and tag to null.
        return TimeProfile.create(
                prefs.getInt(KeyType.TYPE.key(place, direction), 0xFF),
                prefs.getLong(KeyType.TIME.key(place, direction), place.defaultTime.get(direction)),
                prefs.getString(KeyType.TAG.key(place, direction),
                        null));
    }

    public static void saveProfile(Context context, Place place,
            Direction direction, TimeProfile profile) {
        // Writes the same three keys loadProfile reads, in one commit, so a round trip restores
        // type, time and tag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().
        putInt(KeyType.TYPE.key(place, direction), profile.type).
        putLong(KeyType.TIME.key(place, direction), profile.getTime()).
        putString(KeyType.TAG.key(place, direction), profile.tag).commit();
    }

    // Data count
    public static int getDataCount(Context context, Place place,
            Direction direction) {
        // Counts every stored profile in the history map, not the number of map keys, so a key
        // holding three profiles adds three.
        List<Long> dateList = getHistoryList(context, place, direction);
        return dateList.size();
    }

    private static List<Long> getHistoryList(Context context, Place place, Direction direction) {
        List<Long> dateList = new ArrayList<Long>();
        TreeMap<Long, List<TimeProfile>> timeMap = loadHistoryMap(context, place, direction);
        for (List<TimeProfile> profs : timeMap.values()) {
            for (TimeProfile prof : profs) {
                dateList.add(prof.timeInMillis);
            }
        }
        // Sort followed by reverse gives newest first (largest millisecond value first); equal
        // times stay as separate entries.
        Collections.sort(dateList);
        Collections.reverse(dateList);
        return dateList;
    }
    
    public static void saveHistoryMap(Context context, TreeMap<Long, List<TimeProfile>> timeMap, Place place, Direction direction) {
        // For example, HOME and DEPARTURE give "HOME_DEPARTURE_history", which never matches the
        // "KEY_" keys.
        String key = place + "_" + direction + "_history"; 
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().
            putString(key, mapper.writeValueAsString(timeMap)).commit();
        }
        catch (JsonProcessingException e) {
            // A map that cannot be written to JSON surfaces as an unchecked exception, and nothing
            // is stored.
            throw new RuntimeException(e);
        }
    }

    public static TreeMap<Long, List<TimeProfile>> loadHistoryMap(Context context,
            Place place, Direction direction) {
        String key = place + "_" + direction + "_history"; 
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        // Returned unchanged when the key is absent or parsing fails, so callers always get an
        // empty map rather than null.
        TreeMap<Long, List<TimeProfile>> timeMap = new TreeMap<Long, List<TimeProfile>>();
        if (json != null) {
            try {
                // JSON object keys are strings; the type reference makes Jackson turn them back
                // into Long keys and each value into a list of TimeProfile.
                timeMap = (TreeMap) mapper.readValue(json, new TypeReference<TreeMap<Long, ArrayList<TimeProfile>>>() {});
            }
            catch (JsonParseException e) {
                // Parse errors are only logged, so unreadable stored history reads back as an
                // empty map.
                Log.e(TAG, "Should be impossible!", e);
            }
            catch (JsonMappingException e) {
                Log.e(TAG, "Should be impossible!", e);
            }
            catch (IOException e) {
                Log.e(TAG, "Should be impossible!", e);
            }
        }
        return timeMap;
    }
}
