package com.ixlerel.dev2092.app54522;

/** What the cache knows of one track: its downloaded file, whether that copy is usable, and its state. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean available;
    public String path;
    public CacheState state = CacheState.NONE;
    /** The saved playback priority (0 resets it) and the playlist index it was last set at. */
    int priority;
    /**
     * -1 means no index has been recorded yet.
     */
    int index = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
