/*
 * Formats durations and timestamps and tests times of day against period strings. isInPeriod
 * reduces the time to minutes since midnight and checks each range with an inclusive start and an
 * exclusive end.
 */
package ads;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * @return the duration as hours, minutes and seconds, e.g. "1:02:03"
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Hours are not wrapped: 3723000 ms is 3723 seconds and prints 1:02:03.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatTime(long millis) {
        // Formatted in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * Tells whether the time of day falls in one of the periods, "HH:mm-HH:mm" ranges joined by
     * "|". A range whose end is before its start runs over midnight; no range means any time.
     */
    public static boolean isInPeriod(Date date, String periods) {
        if (StringUtils.isEmpty(periods)) {
            return true;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (String period : periods.split("\\|")) {
            String[] range = period.trim().split("-");
            int start = toMinutes(range[0]);
            int end = toMinutes(range[1]);
            // For 23:00-01:00 the start, 1380, exceeds the end, 60, so 23:30, which is 1410,
            // matches by being at or after the start.
            boolean in = start <= end ? minute >= start && minute < end : minute >= start || minute < end;
            if (in) {
                return true;
            }
        }
        return false;
    }

    private static int toMinutes(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
