/*
 * Turns a millisecond count into a minutes-and-seconds label.
 */
package com.bramemex.duetnellakharismaferygerry;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormatter {

    /** Milliseconds as "m:ss". */
    static String format(int ms) {
        int seconds = ms / 1000;
        // 125999 ms gives 125 s, shown as "2:05". Minutes are not wrapped into hours, so 3600000
        // gives "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
