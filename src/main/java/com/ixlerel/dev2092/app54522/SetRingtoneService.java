/*
 * Handles each request on the IntentService's worker thread and ends it with one local broadcast.
 * The result starts as an error. A missing item, a remote or live-stream track or unmounted
 * storage stops there with its own message. Only a finished copy followed by a default change
 * replaces it with a success carrying the request's extras. One of two storage paths is chosen by
 * API level, and a failure in either undoes the media store row or file it made.
 */
package com.ixlerel.dev2092.app54522;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset of the playlist's audio folder, or a file) to shared storage, adds it to
 * the media store and makes it the default ringtone, notification or alarm sound; then broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extras; a missing ringtone type means TYPE_RINGTONE.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Results go out only through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String ACTION_RINGTONE_SET = "com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.ixlerel.dev2092.app54522.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev2092.app54522.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Any type other than alarm or notification gets the ringtone label here and the ringtone
        // folder below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent result = new Intent(ACTION_ERROR);
        if (item == null || item.uri == null) {
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_could_not_get_selected_item));
        } else if (item.type.isLiveStream() || item.isRemote()) {
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_live_stream, typeName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_no_external_storage, typeName));
        } else {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment names the copy, e.g. an asset uri of tracks/song.mp3
            // gives song.mp3.
            String name = new File(item.uri).getName();
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Every copy is marked audio/mpeg whatever its actual format.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = null;
            File copy = null;
            // The input is closed on every path; an IOException from open lands in the catch with
            // uri and copy still null, so nothing is deleted.
            try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store makes the file, which is then written through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                } else {
                    File folder = Environment.getExternalStoragePublicDirectory(directory);
                    folder.mkdirs();
                    // A file of the same name in that folder is overwritten, as FileOutputStream
                    // truncates it.
                    copy = new File(folder, name);
                    try (OutputStream out = new FileOutputStream(copy)) {
                        copy(in, out);
                    }
                    // The media store row points at the file through DATA, so the file is written
                    // before the insert.
                    values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
                }
                // The default changes only after the audio is in place; a RuntimeException here,
                // such as a refused settings write, still undoes the copy.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                // putExtras copies the request's extras, so a receiver of RINGTONE_SET can read
                // the item and type back.
                result = new Intent(ACTION_RINGTONE_SET).putExtras(intent);
            } catch (IOException | RuntimeException e) {
                // From Q on only uri can be set; before Q it is copy and possibly uri. Each is
                // removed so a failed attempt leaves no half-made ringtone.
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
                if (copy != null) {
                    copy.delete();
                }
                result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_track, item.title, typeName));
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String audioFolder) throws IOException {
        if (!item.isAsset()) {
            return new FileInputStream(item.uri);
        }
        // The folder prefixes the asset path only when it is non-empty, e.g. audio and a.mp3 give
        // audio/a.mp3.
        return getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at end of stream, when read returns -1; the streams are closed by the callers' try
        // blocks, not here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
