package com.ixlerel.dev2092.app54522;

/**
 * What a track-info lookup found: a live stream's statistics, or a file's tags. empty() is the
 * one "nothing found" result, compared by identity.
 */
public class DownloadResult {
    /**
     * Its fields are public and mutable, so writing to this shared instance changes every empty
     * result.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    String songTitle = "";
    /** 0 when the stream is offline. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String artist = "";
    public String album = "";
    public String year = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
