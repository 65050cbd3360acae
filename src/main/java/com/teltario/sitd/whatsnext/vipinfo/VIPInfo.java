/*
 * Records, per VIPBadgeSource, whether that source currently has VIP items, and compares snapshots
 * by value so that a change can be detected.
 */
package com.teltario.sitd.whatsnext.vipinfo;

import java.io.Serializable;
import java.util.EnumMap;

public class VIPInfo implements Serializable {
	private final EnumMap<VIPBadgeSource,Integer> latestValues;
	public VIPInfo() {
		latestValues = new EnumMap<VIPBadgeSource,Integer>(VIPBadgeSource.class);
	}
	void put(VIPBadgeSource source, int value) {
		// Counts are flattened to 0 or 1, e.g. put(MESSAGE, 5) stores 1 and put(MESSAGE, -2)
		// stores 0, so getSum gives the number of sources with VIP items rather than an item
		// total.
		int i = (value > 0) ? 1 : 0;
		latestValues.put(source,i);
	}
	public int getCount(VIPBadgeSource source) {
		Integer ret = latestValues.get(source);
		if(ret == null) {
			ret = 0;
		}
		return ret;
	}
	public int getSum() {
		int sum = 0;
		for(int val : latestValues.values()) sum += val;
		return sum;
	}
	@Override
	public int hashCode() {
		return latestValues.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		VIPInfo other = (VIPInfo) obj;
		return latestValues.equals(other.latestValues);
	}
}
