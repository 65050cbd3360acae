/*
 * Builds a MediaStore ORDER BY clause that puts images in time order.
 */
package com.teltario.pkgservice.photoclustering;

import android.provider.MediaStore;

public final class DBUtils {
	
	private DBUtils(){}
	
	public static String chronologicalSortOrder(boolean isDesc){
        String sortOrder = (isDesc)? " DESC": " ASC";
        // A null or zero DATE_TAKEN falls back to DATE_MODIFIED, which is in seconds, times 1000
        // to match milliseconds; _ID breaks ties.
        String order1 = "case ifnull("+MediaStore.Images.Media.DATE_TAKEN+",0) when 0 then "+MediaStore.Images.Media.DATE_MODIFIED+"*1000 else "+MediaStore.Images.Media.DATE_TAKEN +" end";
        String order2 = MediaStore.Images.Media._ID;
        return order1+sortOrder+", "+order2+sortOrder;
    }
	

}
