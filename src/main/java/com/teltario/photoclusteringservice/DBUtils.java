package com.teltario.photoclusteringservice;

public final class DBUtils {
    public static String chronologicalSortOrder(boolean recentFirst) {
        final String direction = recentFirst ? " DESC" : " ASC";
        // Fall back to date_modified (in seconds) when datetaken is missing
        final String dateExpr = "case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end";
        // _id breaks ties between equal timestamps in the same direction.
        final String sortOrder = dateExpr + direction + ", _id" + direction;
        return sortOrder;
    }
}
