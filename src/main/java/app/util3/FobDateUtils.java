package app.util3;

import java.util.Calendar;

import app.tracking.device.FobDevice;

/**
 * Device dates as Unix seconds.
 */
public final class FobDateUtils {

    private FobDateUtils() {
    }

    /**
     * Device date "DDMMYY" and time "HHMMSS" (UTC) as Unix seconds; 0 for an empty date.
     */
    public static long parseFobDateTime(String date, String time) {
        return FobDevice.parseFobTime(date, time) / 1000L;
    }

    public static long toUnixSeconds(Calendar calendar) {
        return calendar.getTimeInMillis() / 1000L;
    }
}
