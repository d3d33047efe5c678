/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action in onHandleIntent, and reports each outcome to
 * in-process receivers through LocalBroadcastManager. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any ContextWrapper without a service instance. A
 * loaded or expanded playlist is kept in a static field that callers share through
 * getCurrentPlaylist and setCurrentPlaylist. Expanding and saving read that playlist, so a load or
 * setCurrentPlaylist must come first. A cancel intent is acted on in onStartCommand on the main
 * thread, which marks the active store and builder cancelled.
 */
package com.ixlerel.dev2092.app54522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager extends IntentService {

    /**
     * Intent actions dispatched by onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager; ERROR and NOT_LOADED carry the current
     * status name under the STATUS extra.
     */
    private static final String PLAYLIST_LOADED = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_FILENAME = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_PLAYLIST_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYER_ERROR = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_STATUS = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_FILES_RES_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds; zero or less accepts a stored playlist of any age, and
     * a load intent without this extra uses one day (86400000 ms).
     */
    private static final String PLAYLIST_MAX_AGE_MILLISECS = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * SharedPreferences file and key under which setStatus persists the status name for the static
     * getStatus to read back.
     */
    private static final String PLAYLIST_STATUS_PREFS = "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREFS_STATUS = "STATUS";

    /**
     * Set by cancelLoading on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store and builder of the running job are kept in fields so cancelLoading and onDestroy, on
     * the main thread, can mark them cancelled.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Shared by every instance and by static callers; replaced after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, before any intent is handled, since every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager() {
        super("Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a load started from this intent reads the stored playlist whatever
     * its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, filename);
        intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common start of the ACTION_ and broadcast action strings above.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.";
    }

    /**
     * Supplies the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the stored playlist only when opening was neither cancelled nor failed and its
     * timestamp is within maxAge; otherwise returns null, with status STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the store was cancelled or failed.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAge) {

        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before opening, so time spent in open does not count toward the playlist's
                // age.
                final long now = System.currentTimeMillis();
                store.open(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = now - store.timestamp;
                    // With maxAge 86400000, a playlist written two hours ago (age 7200000) is
                    // read, one written two days ago is STALE, and a timestamp in the future gives
                    // a negative age, also STALE.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(
            final Playlist playlist,
            final String filename) {

        // A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
        // broadcast, nothing written.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the field so onDestroy can see it; onDestroy leaves the store alone while
        // status is SAVING.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        try {
            store.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status, giving UNKNOWN when no status has been stored yet; stored names
     * come from setStatus, so valueOf parses them.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PLAYLIST_STATUS_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the in-memory status and persists it, so both broadcastError and the static status
     * queries see the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS_PREFS_STATUS, status);
    }

    private void saveStatus(
            final String key,
            final PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after setStatus returns
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the status field, so callers set the failing status first; a null
     * filename or playlist id is left out of the extras.
     */
    private void broadcastError(
            final String filename,
            final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(PLAYER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Called on the main thread while the worker may still be loading or expanding; the flag and
     * the CANCELLED store state are checked by onHandleIntent after loadPlaylist returns.
     */
    private void cancelLoading() {
        cancelled = true;
        if (store != null) {
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (builder != null) {
            builder.cancel();
        }
        stopSelf();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * Based on the persisted status, so these queries answer even when the service is not running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status)
                || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status)
                || (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is loading or saving is marked cancelled, except while status is SAVING, so
        // a save under way goes on.
        if ((PlaylistStatus.SAVING != status) && (store != null) && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, handling queued intents one after another.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // Without the extra the limit is one day; createLoadIntent sets 0, meaning no
                // limit.
                final long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a successful read: the playlist is dropped and
                // CANCELLED_LOADING reported.
                if (cancelled || (store != null) && store.isCancelled() || (builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(PLAYLIST_FILENAME, filename);
                    broadcast.putExtra(PLAYLIST_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
                // Reached when loadPlaylist returned null; the STATUS extra tells why, for example
                // STALE or NOT_FOUND.
                final Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PLAYLIST_STATUS, status.name());
                broadcast.putExtra(PLAYLIST_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist with tracks taken from string-array
                // resources whose ids come in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = currentPlaylist.id;
                // Resource ids default to 0 when an extra is absent.
                final int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // Saving afterwards needs the flag set and a filename other than the empty string;
                // a null filename passes here and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfter = (!"".equals(filename))
                        && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);
                playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the id and name, and the lines below copy title,
                        // source, description and flags; only the tracks come from the resources.
                        builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (builder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.title = currentPlaylist.title;
                            builder.source = currentPlaylist.source;
                            builder.description = currentPlaylist.description;
                            builder.flags = currentPlaylist.flags;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the builder during build is reported as
                // CANCELLED_EXPANDING.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is called before the static field is replaced with the expanded
                    // playlist below.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before PLAYLIST_EXPANDED goes out, so receivers read the expanded
                    // playlist.
                    Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(PLAYLIST_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // Saving happens after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or an error.
                if (saveAfter) {
                    savePlaylist(playlist, filename);
                    return;
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the static field holds, under the filename extra.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches the running job instead
     * of waiting in the queue behind it; the intent is still passed to super and later ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId) {

        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelLoading();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
