package com.ixlerel.dev2092.app54522;

/** What the screens' cache sync may do; both follow whether caching is allowed at all. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** A cached copy counts as usable. */
    public static boolean isAutoDownloadAllowed() {
        // Both answers always agree, as both read CacheSettings.isEnabled().
        return CacheSettings.isEnabled();
    }

    /** Queued items may start downloading now. */
    public static boolean isQueueDownloadAllowed() {
        return CacheSettings.isEnabled();
    }
}
