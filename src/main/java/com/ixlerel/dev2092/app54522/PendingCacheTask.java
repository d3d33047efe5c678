/*
 * Entries are addressed by a string key, which Playlist gives as a track's uri, or by a URL. The
 * methods change an entry's priority, state or flag; queue, fetch, cancel or delete downloads;
 * load, merge or switch the cache's saved file; and look up an entry and its path or name.
 */
package com.ixlerel.dev2092.app54522;

import android.app.PendingIntent;

/** The cache operations that AudioCacheService offers its bound clients. */
public interface PendingCacheTask {
    void setItemPriority(String key, int priority);

    void setItemStatusAt(String key, int index, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flag);

    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    void loadAndMerge(String fileName);

    void switchCacheFile(String fileName);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getCacheDirectory();

    String getItemPath(String key);

    String getItemName(String key);
}
