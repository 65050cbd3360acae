/*
 * Keeps a per-day history of transition times for each place and direction, and derives a usual
 * time of day from it. The constructor loads one day-keyed map per pair from TimingPreference. add
 * routes each item through trimAndPut, which trims old days, appends the item and saves the map.
 * computeMean clusters the times of day with Group.
 */
package com.teltario.sitd.userprofile.timing;

import android.content.Context;
import android.util.Log;

import com.teltario.sitd.tool.Formatter;
import com.teltario.sitd.userprofile.timing.TimingPreference.Direction;
import com.teltario.sitd.userprofile.timing.TimingPreference.Place;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimeCollector {
    private static final long HOUR6 = Duration.standardHours(6).getMillis();
    private static final long HOUR24 = Duration.standardHours(24).getMillis();

	/**
	 * The nesting is Place, then Direction, then day-start key, then that day's items in insertion
	 * order.
	 */
	private EnumMap<Place, EnumMap<Direction, TreeMap<Long, List<TimeProfile>>>> historyMap;

	private Context _context = null;
    
    private SimpleDateFormat _format;
	
	private TimeCollector(Context context) {
		historyMap = new EnumMap<Place, EnumMap<Direction, TreeMap<Long, List<TimeProfile>>>>(Place.class);

		_format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
		_context = context;

		for (Place p : Place.values()) {
			final EnumMap<Direction, TreeMap<Long, List<TimeProfile>>> directionMap = new EnumMap<Direction, TreeMap<Long, List<TimeProfile>>>(Direction.class);
			for (Direction d : Direction.values()) {
				directionMap.put(d, TimingPreference.loadHistoryMap(_context, p, d));
			}
			historyMap.put(p, directionMap);
		}
	}
    
    /**
     * Each call builds a new collector that rereads every history from preferences.
     */
    public static TimeCollector getInstances(Context context) {
        return new TimeCollector(context);
    }

    /**
     * A time of 0 or below stands for now.
     */
    public static long getKeyTime(long time) {
        return Formatter.getDayStart(time > 0 ? time : System.currentTimeMillis());
    }

	/**
	 * On rejection it returns the given map unchanged and unsaved. On acceptance it returns a new
	 * trimmed map holding the item, already saved.
	 */
	private TreeMap<Long, List<TimeProfile>> trimAndPut(TreeMap<Long, List<TimeProfile>> itemTreeMap,
														TimeProfile item, Place place, Direction direction) {
        TimeProfile lastItem = get(place, direction, item.timeInMillis);

        // Skips an item not earlier than its day's last item and less than 18 hours after it. For
        // example, last at 08:00 and item at 17:00 gives 08:00 + 24h - 17:00 = 15h, which is more
        // than 6h, so the item is dropped.
        if(lastItem != null && lastItem.timeInMillis != Double.MIN_VALUE && item.timeInMillis >= lastItem.timeInMillis
        		&& (lastItem.timeInMillis + HOUR24 - item.timeInMillis) > HOUR6) {
            Log.d("TimeCollector", "aborting = " + item + "; date =  " + new Date(lastItem.timeInMillis));
            return itemTreeMap;
        }
        TreeMap<Long, List<TimeProfile>> old = itemTreeMap;
        itemTreeMap = new TreeMap<Long, List<TimeProfile>>();

        // Keeps day keys from midnight six days ago onward, which is at most seven days including
        // today.
        long startCuttingTime = DateTime.now().withMillisOfDay(0).minusDays(6).getMillis();
        for (Map.Entry<Long, List<TimeProfile>> e : old.entrySet()) {
            if (e.getKey() >= startCuttingTime) {
                itemTreeMap.put(e.getKey(), e.getValue());
            } else {
                Log.d("TimeCollector", "dropping from map = " + e.getValue());
            }
        }

		Long keyTime = getKeyTime(item.timeInMillis);
		List<TimeProfile> listTime = itemTreeMap.get(keyTime);
		if (listTime == null) {
			listTime = new ArrayList<TimeProfile>();
			itemTreeMap.put(keyTime, listTime);
		}
		listTime.add(item);

		TimingPreference.saveHistoryMap(_context, itemTreeMap, place, direction);

        return itemTreeMap;
    }

    /**
     * The result must be stored back, because an accepted item yields a new TreeMap.
     */
    public void add(Place place, Direction direction, TimeProfile item) {
        historyMap.get(place).put(direction, trimAndPut(historyMap.get(place).get(direction), item, place, direction));
    }

	/**
	 * Returns the latest item for the day containing time, or null when that day has no list.
	 */
	public TimeProfile get(Place place, Direction direction, long time) {
		List<TimeProfile> listTime = historyMap.get(place).get(direction).get(getKeyTime(time));
		if (listTime == null) {
			return null;
		} else {
			return listTime.get(listTime.size() - 1);
		}
	}

    /**
     * Returns today's day start plus the clustered mean time of day, tagged with the last item's
     * tag, or null. It also records in TimingPreference whether a mean was found.
     */
    public TimeProfile computeMean(Place place, Direction direction) {
        TimeProfile result = null;

        String tag = null;
        Log.d("TimeCollector", "========Leaving Home List========");
        List<Long> times = new ArrayList<Long>();
        for (Map.Entry<Long, List<TimeProfile>> entry : historyMap.get(place).get(direction).entrySet()) {
            for (TimeProfile t : entry.getValue()) {
                times.add((long) new DateTime(t.timeInMillis).getMillisOfDay());
                tag = t.getTag();
                Log.d("TimeCollector", "Key: " + _format.format(new Date(entry.getKey())) + "(" + entry.getKey()
						+ ")\t Value: " + _format.format(new Date(t.getTime())) + "(" + t.getTime()
						+ ")\t State: " + t.getTag());
            }
        }
        Log.d("TimeCollector", "============================");
		// With a limit of 1, only the share rule decides. An empty history forms no group and
		// yields null.
		Long meanTime = computeMean(times, 1);

        TimingPreference.saveConfident(_context, place, direction, meanTime != null);
        if (meanTime != null) {
            result = TimeProfile.create(place.typeCode, getKeyTime(System.currentTimeMillis()) + meanTime, tag);
        }
		return result;
	}

	/**
	 * Returns the mean of the first group holding more than 67% of the values and at least
	 * sampleSizeLimit of them. For 08:00, 08:30 and 09:00, one group forms and the result is
	 * 08:30. For 08:00, 08:30 and 20:00, the best share is 2/3, about 0.667, so the result is
	 * null.
	 */
	public static Long computeMean(List<Long> times, int sampleSizeLimit) {
		List<Long> list = new ArrayList<Long>(times);
		Collections.sort(list);

		Group group = null;
		List<Group> groups = new ArrayList<Group>();
		Group first = null;
		for (long item : list) {
			if (group == null) {
				group = new Group(item);
				first = group;
			} else {
				if (!group.addValue(item)) {
					// A value rejected by a later group is offered to the first group, because
					// late values can lie within six hours of the earliest ones across midnight.
					if (group == first || !first.addValue(item)) {
						groups.add(group);
						group = new Group(item);
					} else {
						groups.add(group);
						group = first;
					}
				}
			}

		}

		// The first group is skipped here when it was already put in the list.
		if (group != null) {
			if (group != first || groups.size() <= 0) {
				groups.add(group);
			}
		}

		Long result = null;
		for (Group g : groups) {
			if (g.values.size() / (double) list.size() <= 0.67
				|| g.values.size() < sampleSizeLimit) {
				continue;
			}

			result = g.computeMean();
			break;
		}

		return result;
    }

    /**
     * min stays the first value because values arrive sorted.
     */
    private static class Group {
		List<Long> values = new ArrayList<Long>();

        long max, min;
        
        public Group(Long value) {
            this.max = value;
            this.min = value;
            values.add(value);
        }
        
        /**
         * With min 00:30, a value of 23:30 joins the group, since 00:30 + 24h - 23:30 = 1h.
         */
        public boolean addValue(Long value) {
			// accepts values within 6 hours after max, or within 6 hours of min across midnight
			if (value - max < HOUR6 || min + HOUR24 - value < HOUR6) {
				if (value > max) {
					max = value;
				}
				values.add(value);
				return true;
			} else {
				return false;
			}
        }

        public long computeMean() {
            long sum = 0;
			// In a group spanning midnight, values up to 06:00 gain a day before averaging. For
			// 00:30 and 23:30, the sum 24:30 + 23:30 averages to 24:00, and the modulo turns it
			// into 00:00.
			if (min + HOUR24 - max <= HOUR6) {
				for (long value : values) {
					if (value <= HOUR6) {
						value += HOUR24;
					}
					sum += value;
				}
			} else {
				for (long value : values) {
					sum += value;
				}
			}

			return (sum / values.size()) % HOUR24;
        }

		@Override
		public String toString() {
			return "Group{" +
					"values=" + values +
					", max=" + max +
					", min=" + min +
					'}';
		}
	}

}
