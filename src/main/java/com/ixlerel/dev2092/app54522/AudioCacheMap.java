/*
 * Keeps per-URL download records, each with a path, an availability flag, a state, a priority and
 * an index, in an access-ordered LinkedHashMap that evicts past a fixed capacity and reports file
 * deletions to itemListener. Readers and writers lock the map instance, while setItemStatus calls
 * cacheListener after releasing the lock. saveToFile and loadFromFile turn the index into a JSON
 * object keyed by URL with one nested object per item; either can be stopped early through a
 * Cancelable. Download paths are built from the URL's hash and its last path segment inside
 * audio_cache under java.io.tmpdir.
 */
package com.ixlerel.dev2092.app54522;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The URL to CacheItem index of one cache file, saved as a private file of the app. Past its
 * capacity the least recently used item is dropped together with its downloaded file.
 */
public class AudioCacheMap {
    public interface ItemListener {
        void onDeleteResult(String from, String to, boolean result);
    }

    /**
     * Shared instance whose capacity comes from AudioCacheService.getDefaultCacheSize when the
     * class initialises.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public ItemListener itemListener;
    public CacheListener cacheListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int capacity, ItemListener itemListener) {
        this.itemListener = itemListener;
        // Access order means each get or put moves that entry to the end, so the eldest is the
        // least recently read or written; getCacheItem and isCached count as reads, while hasItem
        // does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion; with capacity 2, putting a third distinct key evicts
                // the eldest entry, and only one entry is removed per put.
                if (size() <= capacity) {
                    return false;
                }
                String path = resolve(eldest.getValue().path);
                // The file is only deleted for items marked available that have a path; the
                // listener gets the URL and the resolved path, and the entry is dropped whatever
                // the delete returns.
                if (eldest.getValue().available && path != null) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.itemListener != null) {
                        AudioCacheMap.this.itemListener.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Where the app keeps temporary data: Android points java.io.tmpdir at the app's cache
     * directory, so the map finds it without a Context.
     */
    static String getCacheStorage() {
        return System.getProperty("java.io.tmpdir");
    }

    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Entries are inserted through this map's own put, so keys from other replace matching
            // ones, count as recent accesses and can evict this map's eldest entries; the
            // CacheItem objects are shared, not copied.
            items.putAll(other.items);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() instead of null, and nothing is inserted into
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        return getCacheItem(key).state;
    }

    /**
     * Callers must hold this map's lock; inserting a new default item can evict another entry once
     * the map is full.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // The listener is called after the lock is released, so it can call back into this map.
        if (cacheListener != null) {
            cacheListener.onStatusChanged(key, state);
        }
    }

    public void setItemStatusAt(String key, int index, CacheItem.CacheState state) {
        synchronized (this) {
            // The index is written before the status change, so cacheListener already sees the new
            // index.
            obtain(key).index = index;
        }
        setItemStatus(key, state);
    }

    public synchronized void setItemFlag(String key, boolean available) {
        obtain(key).available = available;
    }

    public synchronized void setItemPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    public String getCacheDirectory() {
        return new File(getCacheStorage(), "audio_cache").getPath();
    }

    /** A new file in the cache directory for that URL, named after it. */
    public String getDownloadPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setDownloadPath(String key, String path) {
        obtain(key).path = path;
    }

    /** The local file of that key's download; a stored relative path lies in the cache directory. */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? resolve(item.path) : null;
    }

    private String resolve(String path) {
        // Null and absolute paths pass through unchanged; a relative path "x.mp3" becomes
        // audio_cache/x.mp3 under the temp directory.
        if (path == null || new File(path).isAbsolute()) {
            return path;
        }
        return new File(getCacheDirectory(), path).getPath();
    }

    public String getItemName(String key) {
        String path = getItemPath(key);
        return path != null ? new File(path).getName() : null;
    }

    /** Writes the index to the private file, unless cancelled before it is complete. */
    public void saveToFile(Context context, String fileName, Cancelable signal) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock and written after it is released; a cancel returns
            // before opening the file, leaving any earlier file untouched.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (signal.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    // The state is stored by its enum name; with org.json a null path removes the
                    // key, which loadFromFile reads back as null through optString.
                    json.put(entry.getKey(), new JSONObject().put("available", item.available)
                            .put("path", item.path).put("state", item.state.name())
                            .put("priority", item.priority).put("index", item.index));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds the items of the private file; FileNotFoundException when there is none. */
    public void loadFromFile(Context context, String fileName, Cancelable signal) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Copying stops at end of stream or on cancel, so a cancelled load may parse truncated
            // text.
            for (int n; (n = in.read(buffer)) > 0 && !signal.isCancelled(); ) {
                text.write(buffer, 0, n);
            }
        }
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext() && !signal.isCancelled(); ) {
                String key = keys.next();
                JSONObject stored = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.available = stored.getBoolean("available");
                item.path = stored.optString("path", null);
                item.state = CacheItem.CacheState.valueOf(stored.getString("state"));
                // A missing priority becomes 0 and a missing index becomes -1.
                item.priority = stored.optInt("priority");
                item.index = stored.optInt("index", -1);
                synchronized (this) {
                    // Items are added to any existing ones, one lock per entry, so loading more
                    // keys than the capacity evicts the earliest ones.
                    items.put(key, item);
                }
            }
        } catch (JSONException e) {
            // A parse failure after a cancel is dropped; without a cancel it surfaces as an
            // IOException.
            if (!signal.isCancelled()) {
                throw new IOException(e);
            }
        }
    }
}
