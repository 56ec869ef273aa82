package solnora.apps.astute.lockvue.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts exchanged with the lock server (ISO-8601 in UTC) and shown to the user.
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentDateTime() {
        return serverFormat().format(new Date());
    }

    public static String getCurrentTime() {
        return getTimeWithOffset(0);
    }

    /**
     * Now moved by the given number of days.
     */
    public static String getTimeWithOffset(int days) {
        return serverFormat().format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /**
     * A server date shown in the device's zone; text that doesn't parse is shown as it is.
     */
    public static String formatDate(String date) {
        try {
            return new SimpleDateFormat("dd-MMM-yy HH:mm", Locale.getDefault()).format(serverFormat().parse(date));
        } catch (Exception e) {
            return date;
        }
    }
}
