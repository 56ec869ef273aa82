/*
 * Formats epoch milliseconds as an ISO-8601 string in UTC.
 */
package com.jalvibex.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /** ISO-8601 in UTC, e.g. 2024-04-05T08:01:02.345Z. */
    public static String formatDate(long timestampMs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without this the formatter uses the device zone, so the literal Z would mark local time
        // as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestampMs));
    }
}
