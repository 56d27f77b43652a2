package com.mivorio.dev230101.app214423;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Formats a position in milliseconds as minutes and seconds, such as "0:00" or "12:05". */
    public static String format(int milliseconds) {
        // Negative positions show as "0:00". For example, 725000 ms is 725 s, which shows as
        // "12:05".
        final int totalSeconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
