/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load opens a saved file through
 * Playlist.PlaylistStore, rejects it as stale when it is older than an allowed age, and otherwise
 * makes it the static current playlist. An expand rebuilds that current playlist with track arrays
 * taken from string-array resources and may then save it, while a save writes the current playlist
 * to a named file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static query methods can read progress without a service instance.
 * Cancel requests are caught in onStartCommand on the main thread, where they flag the worker and
 * cancel the active store or builder.
 */
package com.ixlerel.dev2092.app54522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. Methods drive the loading
 * and saving of {@link Playlist} objects.
 */
public class Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager extends IntentService {
    /**
     * Prefix of every action and broadcast name below and also the SharedPreferences file name;
     * extras use the separate EXTRA_PACKAGE_NAME prefix.
     */
    private static final String PACKAGE_NAME =
            "com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager";

    private static final String EXTRA_PACKAGE_NAME = "com.ixlerel.dev2092.app54522.PlaylistManager";

    /**
     * Load options
     */
    private static final String ACTION_LOAD =
            PACKAGE_NAME + ".action.LOAD";

    private static final String EXTRA_FILENAME =
            EXTRA_PACKAGE_NAME + ".extra.FILENAME";

    /**
     * Age limit for a loaded file in milliseconds; a value of 0 or less turns the check off in
     * loadPlaylistFile, and when the extra is absent onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";

    /**
     * Current playlist options
     */
    private static final String ACTION_EXPAND =
            PACKAGE_NAME + ".action.EXPAND";

    /**
     * Resource id of a string array of track files; this and the three ids below default to 0 when
     * absent and are passed to Resources.getStringArray during an expand.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the intent's filename isn't the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Save options
     */
    private static final String ACTION_SAVE =
            PACKAGE_NAME + ".action.SAVE";

    /**
     * Cancel options
     */
    private static final String ACTION_CANCEL =
            PACKAGE_NAME + ".action.CANCEL";

    /**
     * Status keys
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Status is persisted under KEY_STATUS in this private preferences file.
     */
    private static final String PREFS_NAME = PACKAGE_NAME;

    /**
     * Broadcast types
     */
    public static final String PLAYLIST_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

    public static final String ERROR =
            PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * Status detail extras
     */
    public static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
    /**
     * Carries Playlist.id on loaded, expanded and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";

    /**
     * Local members
     */
    private static Playlist currentPlaylist;

    /**
     * Set from onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing resets it, so once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Store and builder are replaced by the worker for each load, save or expand, and read by
     * onStartCommand and onDestroy on the main thread so those can cancel whatever is in flight.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent reaches
     * onHandleIntent, so the broadcast helpers can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Returns an intent to be used as a playlist load request
     * @param context required
     * @param filename name of the saved playlist file
     * @return populated intent
     */
    /* package */ static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class, with no data URI.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.class);

        //if not provided saved playlists will not be used
        intent.putExtra(EXTRA_FILENAME, filename);

        //0 ensures no age checking is done
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /* package */ static PlaylistStatus loadStatus(ContextWrapper context) {
        // Starts at UNKNOWN so a missing preferences file or key yields UNKNOWN; otherwise the
        // stored enum name is turned back into a PlaylistStatus, and valueOf throws
        // IllegalArgumentException for a name matching no constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Every action and broadcast string here starts with this prefix, trailing dot included, so
     * callers can match them by prefix.
     */
    public static String getPackagePrefix() {
        return PACKAGE_NAME + ".";
    }

    /* package */ static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Replaces the static playlist shared by all instances; a later load or expand on the
        // worker thread overwrites it again.
        Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is left alone so a write can finish; otherwise a store
        // still loading or saving is marked CANCELLED, which the worker checks through
        // isCancelled.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isLoading() || store .isSaving()) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }

        // An expand still pending or running is stopped.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers queued intents here one at a time on its worker thread, so load,
     * expand and save requests don't overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is written before the filename is validated so isLoadingOrExpanding
                // reports the request as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requests built by createLoadIntent carry 0, disabling the age check; senders
                // that leave the extra out get a one-day limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                //note: filename may be null or empty at this point
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result leaves the status loadPlaylistFile set, such as STALE or
                // NOT_FOUND, which the PLAYLIST_NOT_LOADED broadcast below reports.
                final Playlist result = loadPlaylistFile(filename, maxAge);
                boolean localPlaylistLoaded = false;

                //check for cancellation after loading
                if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                    // Cancellation from onStartCommand or onDestroy wins over any loaded result,
                    // so currentPlaylist is left unchanged and an ERROR broadcast goes out
                    // instead.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (result == null) {
                    //local saved playlist not loaded
                } else {
                    if (result != null) {
                        //a local saved playlist was loaded
                        localPlaylistLoaded = true;
                    }
                }

                // Only a non-null result becomes the shared currentPlaylist; receivers get the
                // filename and playlist id and can fetch the playlist through getCurrentPlaylist.
                if (localPlaylistLoaded) {
                    if (result != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        //not a sticky broadcast
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why nothing loaded, for example STALE when the
                    // file was older than maxAge.
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    //not a sticky broadcast
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist a previous load or setCurrentPlaylist left in the static
                // field; with none, the outer else reports ERROR_EXPANDING without a playlist id.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    final String playlistId = original.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionLinesResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "list.dat" with the flag true saves after expanding;
                    // filename "" never saves; a null filename passes this test, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    //cancelled before expanding
                    if (cancelled) {
                        // A cancel that arrived before the builder was created stops here, before
                        // any resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original == null) {
                        //no playlist to expand
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before work begins so
                            // onStartCommand and onDestroy can cancel it mid-expand.
                            builder = new Playlist.PlaylistBuilder(
                                    original.id,
                                    original.name);
                            if (builder != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no string array.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionLinesResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                //copy the original playlist's track data into the builder
                                builder.title = original.title;

                                builder.source = original.source;
                                builder.description = original.description;
                                builder.flags = original.flags;

                                expanded = builder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    //builder cancelled while expanding
                    if (builder != null && builder.isCancelled()) {
                        // Checked after build, so a cancel that arrived mid-expand discards the
                        // expanded playlist instead of publishing it.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified with the original playlist, before
                        // currentPlaylist is switched to the expanded one.
                        AudioService.onPlaylistExpanded(original);

                        if (expanded != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            //not a sticky broadcast
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Runs synchronously on the same worker thread, so status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING before the next queued
                        // intent.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Expanded stays null when getResources returned null, so ERROR_EXPANDING
                        // is reported with the original id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of intents still queued,
        // which is why cancellation is handled here rather than in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistStore.State.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still passed to IntentService like any other; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist result = null;
        // A fresh store per load, put in the field first so a cancel can mark it while open or
        // read runs.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // now is taken before open, so the time open takes doesn't count toward the file's
                // age.
                long now = System.currentTimeMillis();
                store.open(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long lastModified = store.timestamp;
                    long age = now - lastModified;
                    // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with maxAge
                    // 5,000 the file is STALE and null is returned. A negative age, from a
                    // timestamp later than now, also counts as stale, and maxAge 0 accepts any
                    // age.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the loaded playlist here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or a
                // missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with
        // that filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store wraps the playlist to write and is kept in the field; onDestroy leaves it
            // alone while status is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change goes to the field and to preferences; callers set it before
     * broadcastError, which copies the field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // Sent only after write returns without an IOException.
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        //not a sticky broadcast
        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so loadStatus elsewhere sees the new
        // value once setStatus returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Filename and playlist id are added only when non-null, so receivers must allow either to
        // be missing.
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        //not a sticky broadcast
        broadcastManager.sendBroadcast(localIntent);
    }

    /* package */ static Playlist getCurrentPlaylist() {
        // Holds whatever the last successful load, expand or setCurrentPlaylist left, or null
        // before any of these.
        return currentPlaylist;
    }

    /* package */ static boolean isExpanding(ContextWrapper context) {
        // Each query reads the status persisted by setStatus, so it works from any ContextWrapper
        // in the app without binding to the service.
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);
        // Example: LOADING or EXPANDING returns true; FRESH, STALE or any error status returns
        // false.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = loadStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
}
