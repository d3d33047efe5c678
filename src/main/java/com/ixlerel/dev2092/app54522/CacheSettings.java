package com.ixlerel.dev2092.app54522;

import java.io.File;

public final class CacheSettings {
    private CacheSettings() {
    }

    /** Caching is allowed while the cache storage can be written. */
    public static boolean isEnabled() {
        // A missing storage directory counts as disabled; nothing is created here.
        File storage = new File(AudioCacheMap.getCacheStorage());
        return storage.isDirectory() && storage.canWrite();
    }
}
