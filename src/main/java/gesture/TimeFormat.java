package gesture;

import java.util.Locale;

/**
 * Formats a media position for the seek overlay.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "h:mm:ss" when the time reaches an hour or withHours is set, else "mm:ss". 75000 ms gives
     * "01:15".
     */
    public static String format(long ms, boolean withHours) {
        long seconds = Math.max(ms, 0L) / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        long secs = seconds % 60L;
        if (hours > 0 || withHours) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
