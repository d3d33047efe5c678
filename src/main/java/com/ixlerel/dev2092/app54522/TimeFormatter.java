/*
 * Formats milliseconds as minutes and zero-padded seconds, treating negatives as zero and dropping
 * partial seconds.
 */
package com.ixlerel.dev2092.app54522;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", e.g. 0 gives "0:00" and 61500 gives "1:01". */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
