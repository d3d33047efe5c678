/*
 * Keeps one current AudioCacheMap of audio items and hands the work of downloading, saving,
 * loading and recording other caches' downloads to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services, then follows their results through local
 * broadcasts. Four inner receivers, registered in onCreate and unregistered in onDestroy, update
 * item states, the pending set and the foreground counter, and rebroadcast outcomes under
 * AudioCache action names. Maps are shared through a static registry keyed by cache file name,
 * because the saver and loader are given only a name. Each enqueued download raises
 * foregroundCount; each finished, cancelled or failed queued download lowers it, and at zero the
 * cache is saved if it changed and the foreground notification is dropped.
 */
package com.ixlerel.dev2092.app54522;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingCacheTask {
    /**
     * Carries every in-process broadcast this service sends and receives. It is assigned only in
     * onCreate, so the broadcast helpers and the status listener depend on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates change the same
     * builder that the foreground notification came from.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs of downloads this service is tracking. It is null rather than empty when nothing is
     * pending: every removal sets it back to null once the last entry is gone, and isQueued checks
     * for null first.
     */
    private Set<String> pendingSet;
    /**
     * Name of the cache file the current map belongs to, or "" while the unnamed default map is in
     * use. It is sent to the downloader as AUDIO_CACHE_FILENAME and comes back in its broadcasts,
     * which is how FileDownloaderReceiver tells whether a result belongs to this cache.
     */
    private String currentFileName = "";
    /**
     * Name of the save now running, or "" once the saver reports back. startSaver refuses a second
     * save under the same name while this matches.
     */
    private String savingFileName;
    /**
     * Name of the load now running, or "" when none is running. startLoader skips a repeated
     * request for this name, and the loader receiver accepts CANCELLED, FILE_NOT_FOUND and ERROR
     * results only for it.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener that receives each status change after the STATUS_CHANGE broadcast
     * has gone out. It may be null.
     */
    private CacheListener listener;
    /**
     * Together with lastSaveTime, this decides isSaveNeeded. For example, a status change at 5000
     * ms and a save at 4000 ms means the cache needs saving.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of enqueued downloads still holding the foreground notification. Every decrement
     * clamps it at zero, so a surplus decrement cannot push it negative.
     */
    private int foregroundCount;
    /**
     * Load to start once the running save reports back. The saver receiver and startLoader clear
     * it after use.
     */
    private String pendingFileName = "";
    /**
     * Process-wide registry from cache file name to map, created on first registration.
     * ConcurrentHashMap refuses null values, which is why registerCacheMap removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * startForeground reuses the same notification id, so repeated calls keep a single
     * notification while the counter records how many downloads hold it.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Empty or null names are ignored. A null map unregisters the name, so callers can use this
     * method both to add and to drop an entry.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has ever been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName == null || fileName.length() <= 0 || cacheMaps == null)
                ? null
                : cacheMaps.get(fileName);
    }

    /**
     * Stores a "notfound_<name>" flag in the private "AudioCacheService" preferences. loadAndMerge
     * reads this flag and never starts a merge load for a flagged name. apply() writes the flag
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }
        edit.putBoolean("notfound_" + fileName, true);
        edit.apply();
    }

    /**
     * Starts AudioCacheSaver for a name unless the name is empty, the map is null or the same name
     * is already being saved. The saver receiver clears savingFileName on SAVED, CANCELLED or
     * ERROR, which allows the next save.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent saver = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is registered under that name
        // before the saver starts.
        registerCacheMap(fileName, cacheMap);
        saver.putExtra("com.ixlerel.dev2092.app54522.extra.FILENAME", fileName);
        savingFileName = fileName;
        // On API 26 and above, ContextCompat.startForegroundService calls startForegroundService;
        // on earlier versions it calls startService.
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Makes the map registered under fileName the current one. If no map is registered, a fresh
     * map is created, registered and loaded, and the LOADED broadcast later calls this method
     * again with needToLoad true. If a map is registered, it gets this service's listeners, and
     * when needToLoad is true the items of the previous current map are merged into it.
     */
    private void setCurrentFile(String fileName, boolean needToLoad) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            // The fresh map starts empty and replaces the current map without a merge. Any merge
            // happens when the loader reports LOADED for this name.
            cache = new AudioCacheMap(getDefaultCacheSize(), itemListener);
            cache.cacheListener = cacheListener;
            registerCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            cacheMap.itemListener = itemListener;
            cacheMap.cacheListener = cacheListener;
            // A merge only when the maps differ, so a map is never merged into itself. needToLoad
            // is false when switchCacheFile has already saved the previous named cache.
            if (needToLoad && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Assigned last, so during the steps above currentFileName still names the previous cache.
        currentFileName = fileName;
    }

    /**
     * Saves only when a status change happened after the last successful save.
     */
    private void saveCurrentCache() {
        if (isSaveNeeded()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Saves unconditionally, writing the current map under the given name. startSaver ignores an
     * empty name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Turns the map's delete results into a DELETED broadcast, or an ERROR broadcast that names
     * the target path. Declared before cache, so field initialisation order makes it non-null when
     * cache is constructed.
     */
    private AudioCacheMap.ItemListener itemListener = new AudioCacheMap.ItemListener() {
        @Override
        public final void onDeleteResult(String from, String to, boolean result) {
            if (result) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(
                        from,
                        getString(R.string.unable_to_delete_file, to)
                );
            }
        }
    };

    /**
     * The initial unnamed map. cacheListener is declared below, so it is still null here; onCreate
     * attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), itemListener);

    /**
     * Each item status change stamps lastChangeTime, which makes isSaveNeeded true until the next
     * SAVED. It then broadcasts STATUS_CHANGE with the state name and item key, and finally
     * notifies the optional listener.
     */
    private CacheListener cacheListener = new CacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(
                    "com.ixlerel.dev2092.app54522.AudioCache.broadcast.STATUS_CHANGE"
            );
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.ixlerel.dev2092.app54522.extra.STATUS", state.name()
            );
            intent.putExtra("com.ixlerel.dev2092.app54522.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. SAVED fires any autoplay intent and broadcasts DOWNLOADED.
     * SAVED, CANCELLED and ERROR each release a key only if it was queued here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app54522.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.PATH");
                    // The autoplay extras arrive here because FileDownloaderReceiver copies all of
                    // the downloader's extras into the updater intent.
                    if (intent.getBooleanExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.ixlerel.dev2092.app54522.extra.AUTOPLAY_INTENT"
                        );
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only means playback is skipped; the
                                // rest of the handling continues.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only keys that enqueueDownload or a DOWNLOADING broadcast added are counted
                    // in foregroundCount, so only they count it down. Keys that were not queued
                    // are still reported as downloaded.
                    if (isQueued(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        // Once no downloads remain, the changed cache is saved and
                        // stopForeground(true) also removes the notification.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.KEY");
                // The queued check keeps results for other keys from decrementing the foreground
                // count.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (pendingSet != null) {
                        pendingSet.remove(key);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by MERGE_AND_DELETE. A merge load
     * (from loadAndMerge) folds another cache file into the current one and then deletes that
     * file. A normal load (from startLoader) completes the switch to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app54522.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.ixlerel.dev2092.app54522.extra.MERGE_AND_DELETE",
                            false
                    )) {
                        // merged stays false when the loader registered no map under the name, so
                        // nothing is broadcast in that case.
                        boolean merged = false;
                        // Merging the current file into itself would delete the current cache
                        // file, so that case is skipped.
                        if (fileName.length() > 0
                                && !fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                merged = true;
                                cacheMap.itemListener = itemListener;
                                cacheMap.cacheListener = cacheListener;
                                // The current map's items go into the loaded map, which then
                                // becomes current. Both sets of items survive, and the loaded
                                // map's identity is kept.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                // Registering the merged map under the current name lets
                                // getCacheMap(currentFileName) return it. When no name is current,
                                // registerCacheMap ignores the empty name.
                                registerCacheMap(currentFileName, cache);
                                // deleting the merged cache file
                                File cacheFile = getFileStreamPath(fileName);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The deletion is best effort: its result is ignored, and the
                                    // name is marked not found and unregistered whatever the
                                    // outcome.
                                    FileDeleteTask deleter = new FileDeleteTask(
                                            new FileDeleteTask.Callback() {
                                                @Override
                                                public final void onDeleted(boolean deleted) {
                                                    // do nothing
                                                }
                                            }
                                    );
                                    deleter.execute(path);
                                }
                                // Marking the name not found keeps later loadAndMerge calls from
                                // loading this file again.
                                markNotFound(
                                        AudioCacheService.this, fileName
                                );
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the next count-down or onDestroy save
                            // the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // needToLoad is true here, so items added to the current map while the
                        // load ran are merged into the loaded map.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing the name lets the same file be loaded again later.
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
                // Only the active load is reported as cancelled. An unrelated name leaves
                // loadingFileName untouched.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev2092.app54522.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
                // In merge mode the missing file is only remembered, so the UI gets no error.
                // markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra(
                        "com.ixlerel.dev2092.app54522.extra.MERGE_AND_DELETE",
                        false
                )) {
                    // background merge: remember that the file is missing
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
                // Errors from merge loads are dropped silently; only the active normal load
                // reports an error.
                if (!intent.getBooleanExtra("com.ixlerel.dev2092.app54522.extra.MERGE_AND_DELETE", false)
                        && fileName != null
                        && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each outcome for the active save clears savingFileName and starts any pending load. Only
     * SAVED stamps lastSaveTime, so after a cancel or an error isSaveNeeded stays true and a later
     * count-down tries the save again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app54522.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // For example, with lastChangeTime 5000 and a save finishing at 6000, no new
                    // save is needed until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(
                            "com.ixlerel.dev2092.app54522.AudioCache.broadcast.SAVED"
                    );
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(statusIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Starting the pending load only after the save ends keeps the file from
                        // being read while it is still being written.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result applies to the current map when its
     * AUDIO_CACHE_FILENAME is the current file, or when the current map already holds the URL.
     * DOWNLOADED results tagged with another file are also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so untagged results depend only on the current map
            // containing the URL.
            final boolean belongsToCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (belongsToCurrentFile || cache.hasItem(from))) {
                    final String to = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH");
                    cache.setItemStatus(from, CacheItem.CacheState.DOWNLOADING);
                    // pendingSet is a set, so a URL that enqueueDownload already added is not
                    // duplicated. foregroundCount is not raised here.
                    addPending(from);
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(
                            "com.ixlerel.dev2092.app54522.AudioCache.broadcast.DOWNLOADING"
                    );
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", from);
                    statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(statusIntent);
                }
            }
            if ("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Both this block and the one below can run for the same result: if the URL is
                    // in the current map but the download was tagged with another file, the
                    // current map is updated and the updater is also started.
                    if (belongsToCurrentFile || cache.hasItem(from)) {
                        // the download belongs to the current cache
                        final String to = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH");
                        cache.setItemFlag(from, true);
                        cache.setItemStatus(from,
                                CacheItem.CacheState.DOWNLOADED
                        );
                        if (intent.getBooleanExtra(
                                "com.ixlerel.dev2092.app54522.extra.AUTOPLAY",
                                false
                        )) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.ixlerel.dev2092.app54522.extra.AUTOPLAY_INTENT"
                            );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingSet, because after the
                        // removal isQueued would return false and the count-down would be skipped.
                        final boolean cancelForeground = belongsToCurrentFile || isQueued(from);
                        if (pendingSet != null) {
                            pendingSet.remove(from);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (cancelForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was tagged with another cache file, so AudioCacheUpdater
                    // records it in that file. Its SAVED, CANCELLED or ERROR broadcast then
                    // reaches AudioCacheUpdaterReceiver.
                    if (!belongsToCurrentFile) {
                        // download was started for another cache file - let AudioCacheUpdater record it
                        final String to = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && from.length() > 0
                                && to != null && to.length() > 0) {
                            Intent updater = new Intent(
                                    "com.ixlerel.dev2092.app54522.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The key, path and file name are then set
                                // explicitly.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.ixlerel.dev2092.app54522.extra.AUDIO_CACHE_FILENAME", fileName);
                            updater.putExtra("com.ixlerel.dev2092.app54522.extra.KEY", from);
                            updater.putExtra("com.ixlerel.dev2092.app54522.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                            // waiting for broadcast from AudioCacheUpdater
                        }
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (belongsToCurrentFile || cache.hasItem(from))) {
                    final long progress = intent.getLongExtra(
                            "com.ixlerel.dev2092.app54522.extra.PROGRESS_BYTES",
                            0
                    );
                    final long total = intent.getLongExtra(
                            "com.ixlerel.dev2092.app54522.extra.TOTAL_BYTES",
                            0
                    );
                    // Shows only the last path segment. For example, "/data/audio/song.mp3"
                    // becomes "song.mp3". A backslash is tried when no '/' is found, and a path
                    // with neither separator is shown whole.
                    String filename = "";
                    final String to = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH");
                    if (to != null) {
                        int lastPathSeparator = to.lastIndexOf('/');
                        if (lastPathSeparator < 0) {
                            lastPathSeparator = to.lastIndexOf('\\');
                        }
                        if (lastPathSeparator >= 0) {
                            filename = to.substring(lastPathSeparator + 1);
                        } else {
                            filename = to;
                        }
                    }
                    // Progress reuses the shared builder and the foreground notification id, so
                    // the notification updates in place instead of stacking.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (belongsToCurrentFile || cache.hasItem(from))) {
                    // The state is set for any matching item, but the foreground count drops only
                    // for the current file or a queued URL.
                    cache.setItemStatus(from, CacheItem.CacheState.CANCELLED);
                    if (belongsToCurrentFile || isQueued(from)) {
                        if (pendingSet != null) {
                            pendingSet.remove(from);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (belongsToCurrentFile || cache.hasItem(from))) {
                    cache.setItemStatus(
                            from,
                            CacheItem.CacheState.ERROR
                    );
                    String msg = intent.getStringExtra(
                            "com.ixlerel.dev2092.app54522.extra.ERROR_MESSAGE"
                    );
                    // A message from the downloader is forwarded with the URL; otherwise a generic
                    // ERROR with an empty FILE extra is sent.
                    if (msg != null && msg.length() > 0) {
                        broadcastErrorMessage(from, msg);
                    } else {
                        broadcastError();
                    }
                    if (belongsToCurrentFile || isQueued(from)) {
                        if (pendingSet != null) {
                            pendingSet.remove(from);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the "audio_cache" channel that getNotificationBuilder posts to, makes sure a usable
     * map has the status listener, and registers each receiver once. Each receiver is created only
     * while its field is null, so the same receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and above. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY map, since item updates must not go into a
        // shared placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), itemListener);
        }
        // Attached here because field initialisation order leaves the initial map without a status
        // listener.
        cache.cacheListener = cacheListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev2092.app54522.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev2092.app54522.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev2092.app54522.AudioCacheSaver.broadcast.SAVED"
            );
            filter.addAction("com.ixlerel.dev2092.app54522.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev2092.app54522.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the save and load guards so that neither blocks the first request.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev2092.app54522.AudioCacheLoader.broadcast.LOADED"
            );
            filter.addAction("com.ixlerel.dev2092.app54522.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev2092.app54522.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev2092.app54522.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev2092.app54522.AudioCacheUpdater.broadcast.SAVED"
            );
            filter.addAction("com.ixlerel.dev2092.app54522.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev2092.app54522.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only keep the service running.
     * SAVE_CACHE and LOAD_CACHE fall back to the current file name when none is given, and when
     * both are empty the saver or loader ignores the request. START_NOT_STICKY tells the system
     * not to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName, from;
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev2092.app54522.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.ixlerel.dev2092.app54522.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when isSaveNeeded is true. Without
            // it, the save always happens.
            if (!intent.getBooleanExtra(
                    "com.ixlerel.dev2092.app54522.extra.ONLY_IF_CHANGED",
                    false
            )) {
                // always save
                saveCache(fileName);
            } else if (isSaveNeeded()) {
                // save only if changes made
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlerel.dev2092.app54522.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.ixlerel.dev2092.app54522.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.ixlerel.dev2092.app54522.AudioCache.action.DOWNLOAD")) {
            from = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI");
            enqueueDownload(
                    from,
                    intent.getBooleanExtra(
                            "com.ixlerel.dev2092.app54522.extra.OVERWRITE",
                            false
                    ),
                    intent.getBooleanExtra(
                            "com.ixlerel.dev2092.app54522.extra.AUTOPLAY",
                            false
                    ),
                    (PendingIntent) intent.getParcelableExtra(
                            "com.ixlerel.dev2092.app54522.extra.AUTOPLAY_INTENT"
                    )
            );
        } else if (action.equals("com.ixlerel.dev2092.app54522.AudioCache.action.DELETE")) {
            from = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI");
            deleteCachedFile(from);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches the service while it is being torn
     * down. A changed cache is then saved, and the map's listeners are detached because the map
     * may stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            cache.cacheListener = null;
            cache.itemListener = null;
        }
        // With cache null, the PendingCacheTask methods below do nothing or return their defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Creates the set on first use, because removals set it back to null once it is empty.
     */
    private void addPending(String fileName) {
        if (pendingSet == null) {
            pendingSet = new ArraySet<>();
        }
        pendingSet.add(fileName);
    }

    /**
     * Strictly greater than: equal timestamps, such as both 0 before any change or save, mean no
     * save is needed.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel. The notification is ongoing, alerts only once so
     * progress updates stay silent, and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Safe with a null set or a null key, both of which return false.
     */
    final boolean isQueued(String fileName) {
        return pendingSet != null && fileName != null && pendingSet.contains(fileName);
    }

    /**
     * Each helper below adds CATEGORY_DEFAULT, matching the category the service's own filters
     * require.
     */
    final void broadcastLoaded(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(
                "com.ixlerel.dev2092.app54522.AudioCache.broadcast.LOADED"
        );
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(
                "com.ixlerel.dev2092.app54522.AudioCache.broadcast.CANCELLED"
        );
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(
                "com.ixlerel.dev2092.app54522.AudioCache.broadcast.DOWNLOADED"
        );
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", from);
        statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent by enqueueDownload when the file is already on disk and no overwrite was asked for.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(
                "com.ixlerel.dev2092.app54522.AudioCache.broadcast.ALREADY_IN_CACHE"
        );
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", from);
        statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sends a generic ERROR with an empty FILE extra, for failures that have no URL or message.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction(
                "com.ixlerel.dev2092.app54522.AudioCache.broadcast.ERROR"
        );
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FILE", "");
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError but carries the message and the item key.
     */
    final void broadcastErrorMessage(String from, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.ixlerel.dev2092.app54522.AudioCache.broadcast.ERROR"
        );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlerel.dev2092.app54522.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FILE", from);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(
                "com.ixlerel.dev2092.app54522.AudioCache.broadcast.DELETED"
        );
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", from);
        statusIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Starts AudioCacheLoader for a name unless the name is empty or that name is already loading.
     * It uses plain startService, not a foreground start. The loader's outcome comes back through
     * AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.ixlerel.dev2092.app54522.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loader);
        // A request that is now running no longer needs to wait behind a save.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * This and the setters below forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    @Override
    public final void setItemPriority(String key, int priority) {
        if (cache != null) {
            cache.setItemPriority(key, priority);
        }
    }

    @Override
    public final void setItemStatusAt(String key, int index, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatusAt(key, index, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(key, flag);
        }
    }

    /**
     * Returns true if the URL is already queued, is already on disk, or has just been sent to
     * FileDownloader. Returns false for an empty URL, a missing map, or caching turned off in
     * CacheSettings. Only a real download raises foregroundCount and adds the URL to pendingSet.
     */
    @Override
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay,
                                         PendingIntent autoplayIntent) {
        if (isQueued(url)) {
            return true;
        }
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }
        // A cached entry whose file has disappeared falls through to a fresh download.
        if (!overwrite && cache.isCached(url)) {
            // Check if cached file exists
            String path = cache.getItemPath(url);
            File cached = new File(path);
            if (cached.exists()) {
                // No overwrite required. Cached file exists
                cache.setItemStatus(
                        url,
                        CacheItem.CacheState.READY
                );
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        // Checked after the cache hit, so files already on disk are still reported while caching
        // is off.
        if (!CacheSettings.isEnabled()) {
            return false;
        }
        // Only a queued download holds the foreground; its end counts it down again.
        showForegroundNotification(
                getNotificationBuilder().setContentText("").build()
        );
        cache.setItemStatus(
                url,
                CacheItem.CacheState.QUEUED
        );
        // create the cache directory
        File cacheDir = new File(cache.getCacheDirectory());
        // mkdirs returns false when the directory already exists; the result is not needed.
        cacheDir.mkdirs();
        String newName = cache.getDownloadPath(url);
        // The path is stored first, so the getItemPath call below returns the new download path.
        cache.setDownloadPath(url, newName);
        // enqueue download
        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", url);
        downloader.putExtra("com.ixlerel.dev2092.app54522.extra.TO_PATH", cache.getItemPath(url));
        downloader.putExtra("com.ixlerel.dev2092.app54522.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file current now. If the user switches files before it
        // finishes, the receiver routes the result to AudioCacheUpdater.
        downloader.putExtra("com.ixlerel.dev2092.app54522.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloader.putExtra("com.ixlerel.dev2092.app54522.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloader.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite parameter only decides the cache check above; the downloader always
        // receives false.
        downloader.putExtra("com.ixlerel.dev2092.app54522.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloader.putStringArrayListExtra(
                "com.ixlerel.dev2092.app54522.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes
        );
        startService(downloader);
        // Receiver callbacks run on the main thread, as this method does, so the URL is pending
        // before any broadcast for it is handled.
        addPending(url);
        return true;
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadFile(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items. The foreground count-down happens
     * later, when FileDownloader broadcasts CANCELLED.
     */
    @Override
    public final void cancelDownload(String url) {
        if (cache == null || url == null || url.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cache.getItemStatus(url);
        if (status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent(
                    "com.ixlerel.dev2092.app54522.FileDownloader.action.CANCEL",
                    null,
                    AudioCacheService.this.getApplicationContext(),
                    FileDownloader.class
            );
            cancelIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", url);
            cancelIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra(
                    "com.ixlerel.dev2092.app54522.extra.AUDIO_CACHE_FILENAME",
                    currentFileName
            );
            startService(cancelIntent);
        }
    }

    /**
     * Returns false for bad input, caching turned off, or an item that is not cached. Returns true
     * when the path is empty or a deletion has started or finished. A file that is already missing
     * only resets the item to not flagged and READY, without any broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String url) {
        if (cache == null
                || url == null
                || url.length() <= 0) {
            return false;
        }
        if (!CacheSettings.isEnabled()) {
            return false;
        }
        if (!cache.isCached(url)) {
            return false;
        }
        final String path = cache.getItemPath(url);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File cached = new File(path);
        if (cached.exists()) {
            // The callback may run after onDestroy cleared the field, so it keeps this map.
            final AudioCacheMap map = cache;
            FileDeleteTask deleter = new FileDeleteTask(
                    new FileDeleteTask.Callback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            // After a successful delete the item is reset and DELETED is
                            // broadcast. On failure the item's state is left unchanged and an
                            // error naming the path is sent.
                            if (deleted) {
                                map.setItemFlag(url, false);
                                map.setItemStatus(
                                        url,
                                        CacheItem.CacheState.READY
                                );
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(
                                        url,
                                        getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    }
            );
            deleter.execute(path);
        } else {
            cache.setItemFlag(url, false);
            cache.setItemStatus(url, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Starts a background merge load of another cache file unless that name was marked not found
     * or is the current file. The loaded map is merged in AudioCacheLoaderReceiver, and its file
     * is deleted there.
     */
    @Override
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE
                );
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                // Merging the current file into itself would delete it, so the current name is
                // skipped, as in the loader receiver.
                if (!fileName.equals(currentFileName)) {
                    // cache is not loaded, let's do it in background
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra("com.ixlerel.dev2092.app54522.extra.FILENAME", fileName);
                    loader.putExtra("com.ixlerel.dev2092.app54522.extra.MERGE_AND_DELETE", true);
                    startService(loader);
                }
            }
        }
    }

    /**
     * Returns an empty CacheItem instead of null once the map is gone.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * This getter and the two below return "" when no map exists, so callers never receive null
     * from this service.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getItemPath(key);
        }
        return "";
    }

    @Override
    public final String getItemName(String key) {
        if (cache != null) {
            return cache.getItemName(key);
        }
        return "";
    }

    /**
     * Switches to another cache file. The same name returns at once. When a named cache is
     * current, it is registered and saved, and needToLoad becomes false so its items are not
     * merged into the new map. From the unnamed default map, needToLoad stays true, so items
     * gathered so far are merged into the new file's map.
     */
    @Override
    public final void switchCacheFile(String fileName) {
        if (fileName.length() > 0) {
            boolean needToLoad = true;
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    // we already loaded the cache
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    needToLoad = false;
                    // making sure previous cache is registered
                    registerCacheMap(currentFileName, cache);
                    // saving previous cache
                    saveCache(currentFileName);
                }
            }
            setCurrentFile(fileName, needToLoad);
        }
    }
}
