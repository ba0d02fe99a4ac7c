/*
 * Formats a millisecond count as a clock string, dropping partial seconds; for example 3,725,000
 * ms is 3725 s, so 1 h, 2 min, 5 s, shown as "1:02:05".
 */
package com.brivelio.musikdangdutoffline;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    // "m:ss", or "h:mm:ss" past an hour.
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because whole hours are shown separately; 30000 ms gives "0:30".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
