/*
 * Marks one entry of an audio cache file as downloaded. A SET_DOWNLOADED request loads the map
 * from the named file and records the entry's download path, flag and DOWNLOADED status under the
 * key. It then writes the map back and reports SAVED, CANCELLED or ERROR as a local broadcast
 * carrying the request's extras. The load and the save each get a fresh CancelSignal stored in
 * task. A CANCEL start in onStartCommand, or onDestroy, can therefore stop whichever step is
 * running. On Android O and later, each start posts a foreground notification, and the worker
 * removes it after each request.
 */
package com.ixlerel.dev2092.app54522;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /** Written on both threads; each side reads it once into a local before using it. */
    private volatile Cancelable task;
    /**
     * True only while a foreground notification posted by onStartCommand is still showing.
     */
    private boolean foreground;
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Uses an action distinct from AudioCacheSaver's, so listeners can tell which service
     * cancelled.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev2092.app54522.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when the request's extras are invalid, the load fails with an error other than a
     * missing file, or the save throws.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev2092.app54522.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels whichever load or save is still running when the service is torn down, for
        // example after stopSelf from a CANCEL.
        Cancelable running = task;
        if (running != null) {
            running.cancel();
            task = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every break done jumps to the foreground cleanup at the end. Each SET_DOWNLOADED request
        // therefore sends exactly one broadcast, while a null intent or any other action sends
        // none.
        done:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app54522.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.AUDIO_CACHE_FILENAME");
                // Each required extra is checked for null and empty in turn. A request with a file
                // name but no KEY skips every nested block and ends at sendErrorBroadcast below.
                if (filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // A fresh map per request means nothing carries over from earlier
                            // requests; its contents come only from the file.
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            // The local copy of the signal outlives onDestroy clearing the field.
                            Cancelable signal = task = new CancelSignal();
                            try {
                                // A cancelled load returns normally rather than throwing, so the
                                // signal is checked right after.
                                cacheMap.loadFromFile(this, filename, signal);
                                if (signal.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    task = null;
                                    break done;
                                }
                                task = null;
                            } catch (FileNotFoundException e) {
                                // a missing cache file is not an error; continue with the empty map
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                task = null;
                                break done;
                            }
                            // These updates apply to the loaded map, or to the empty map when the
                            // file was missing. The first entry marked downloaded thus creates the
                            // file.
                            cacheMap.setDownloadPath(key, path);
                            cacheMap.setItemFlag(key, true);
                            cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (filename != null && filename.length() > 0) {
                                // A new signal makes the save cancellable on its own and starts it
                                // uncancelled, whatever happened to the load's signal.
                                task = signal = new CancelSignal();
                                try {
                                    cacheMap.saveToFile(this, filename, signal);
                                    // As with the load, a cancelled save returns normally and is
                                    // told apart only by its signal.
                                    if (signal.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break done;
                                    }
                                    task = null;
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.ixlerel.dev2092.app54522.AudioCacheUpdater.broadcast.SAVED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcast.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(broadcast);
                                    break done;
                                } catch (IOException e) {
                                    // A failed save falls out of the nested blocks and reaches the
                                    // ERROR broadcast below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when filename, key or path is null or empty, or when saveToFile throws
                // an IOException.
                sendErrorBroadcast(intent);
            } else if ("com.ixlerel.dev2092.app54522.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Runs after every request, so the notification is removed even when more intents are
        // queued.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Every non-null start posts the notification, CANCEL included; for a CANCEL it is
                // removed again a few lines below.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentTitle(getString(R.string.audio_notification_saving)).setContentText("").setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            if (action != null) {
                // Cancelling here reaches a load or save already running in onHandleIntent, which
                // checks the same signal.
                if (action.equals("com.ixlerel.dev2092.app54522.AudioCacheUpdater.action.CANCEL")) {
                    // Reading the field once means a worker clearing task between the null check
                    // and cancel cannot cause a NullPointerException.
                    Cancelable running = task;
                    if (running != null) {
                        running.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    // stopSelf leads to onDestroy, which cancels the signal again if task still
                    // holds it.
                    stopSelf();
                }
            }
        }
        // The base class queues the intent for onHandleIntent, where a CANCEL action does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }
}
