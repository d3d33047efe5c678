package com.ixlerel.dev2092.app54522;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheSaver's twin: loads a cache file into a new AudioCacheMap, registers it with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile CancelSignal task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
        // Stays ERROR for a null or empty file name and for any IOException other than
        // FileNotFoundException.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            // A fresh map for each request, so a failed or cancelled load leaves registered maps
            // untouched.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            task = new CancelSignal();
            try {
                cacheMap.loadFromFile(this, fileName, task);
                // A cancelled load may hold only part of the file, so it is not registered.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // Registered before the broadcast: the service fetches the map by its file name.
                    AudioCacheService.registerCacheMap(fileName, cacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so that a later onDestroy does not cancel a finished request.
            task = null;
        }
        Intent broadcast = new Intent("com.ixlerel.dev2092.app54522.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match this reply to their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
