package com.pelvara.chromesender;

import java.util.Locale;

/**
 * Time strings for the video page. The format is chosen once from the video's length, so the label
 * keeps one shape while the time left counts down: "05:30" below one hour, "01:05:30" from one
 * hour on.
 */
public class VideoInfo {
    private static final int FORMAT_MIN_SEC = 0;
    private static final int FORMAT_HOUR_MIN_SEC = 1;
    private static final long ONE_HOUR_MS = 60 * 60 * 1000L;

    public static int getInitialTimeStringFormat(long durationMs) {
        return (durationMs >= ONE_HOUR_MS) ? FORMAT_HOUR_MIN_SEC : FORMAT_MIN_SEC;
    }

    /**
     * Whole seconds, rounded down; a negative time shows as zero. For example, 90500 ms gives
     * "01:30", or "00:01:30" in the hours format.
     */
    public static String formatAsTimeString(long ms, int format) {
        long seconds = Math.max(ms, 0) / 1000;
        if (format == FORMAT_HOUR_MIN_SEC) {
            return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
