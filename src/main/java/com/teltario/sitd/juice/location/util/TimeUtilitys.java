/*
 * Converts a date string in a given pattern to epoch milliseconds with SimpleDateFormat, falling
 * back to the current time when parsing fails.
 */
package com.teltario.sitd.juice.location.util;

import com.teltario.sitd.whatsnext.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Provide utility methods of data operation.
 *
 */
public class TimeUtilitys {

    public static String BAIDU_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static long getMilliSecondByDateString(String dateString, String format) {
        // Parses in the default locale and time zone. A null or invalid pattern throws here,
        // outside the try.
        SimpleDateFormat f = new SimpleDateFormat(format);
        // Default result: on ParseException the method returns the moment of the call, so an
        // unparsable string reads as "now".
        long milliSeconds = Calendar.getInstance().getTimeInMillis();

        try {
            milliSeconds = f.parse(dateString).getTime();
        } catch (ParseException p) {
            Logger.d("There is an exception when receive location, Error code is " + ErrorCode.ErrorCodeEnum.DateParseError);
        }

        return milliSeconds;
    }

}
