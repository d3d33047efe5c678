/*
 * Receives a cache entry's new CacheItem state, with the key that identifies the entry.
 */
package com.ixlerel.dev2092.app54522;

public interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
