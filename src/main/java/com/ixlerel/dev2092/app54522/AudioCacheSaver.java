/*
 * Saves one audio cache map per start intent on the IntentService worker thread. The map is the
 * one AudioCacheService returns for the requested file name. The result goes out as a local
 * broadcast of CANCELLED, SAVED or ERROR, carrying the request's extras. On Android O and later,
 * each start puts the service in the foreground with a quiet notification, and the worker or
 * onDestroy removes it. A CANCEL start cancels the running save through the shared task signal and
 * stops the service.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the signal of the latest save. onStartCommand and onDestroy call cancel on it from the
     * main thread while saveToFile runs on the worker.
     */
    private Cancelable task;
    /**
     * True only between startForeground and the next stopForeground. This lets the worker and
     * onDestroy skip removing a notification that was never posted.
     */
    private boolean foreground;
    /**
     * AudioCacheUpdater uses this same id and channel, so the two services share one notification
     * slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 (Android O). Creating a channel whose id
        // already exists does not add a second one, so every onCreate can run this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            // Hides the notification from the lock screen entirely.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a save that is still running when the service is torn down, for example after
        // stopSelf from CANCEL.
        if (task != null) {
            task.cancel();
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
        String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.FILENAME");
        // A null map, or a null or empty name, skips the save, leaves gotIt false and leads to the
        // ERROR broadcast.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        boolean gotIt = false;
        Cancelable signal = null;
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            // The signal is kept in a field so that onStartCommand and onDestroy, on another
            // thread, can cancel this save; the local copy outlives onDestroy clearing the field.
            task = signal = new CancelSignal();
            try {
                cacheMap.saveToFile(this, fileName, signal);
                // A cancelled save also returns normally, so gotIt means only that no IOException
                // was thrown. Cancelled and saved are told apart afterwards by the signal.
                gotIt = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast;
        if (gotIt) {
            // signal is non-null here because gotIt is set only inside the block that assigns it.
            if (signal.isCancelled()) {
                broadcast = new Intent();
                broadcast.setAction("com.ixlerel.dev2092.app54522.AudioCacheSaver.broadcast.CANCELLED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcast);
            } else {
                broadcast = new Intent();
                broadcast.setAction("com.ixlerel.dev2092.app54522.AudioCacheSaver.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev2092.app54522.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras, including the file name, are copied when present, so receivers
            // can tell which request failed.
            if (intent != null && intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast);
        }

        // Runs after every request, so the notification is removed even when more intents are
        // queued. Each later start posts it again.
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
                // The cancel reaches the worker because saveToFile is polling the same signal
                // object stored in task.
                if (action.equals("com.ixlerel.dev2092.app54522.AudioCacheSaver.action.CANCEL")) {
                    if (task != null) {
                        task.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }
        // The base class queues the intent for onHandleIntent on the worker thread and returns its
        // default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
