/*
 * Runs playlist work as an IntentService. LOAD reads a playlist file, EXPAND rebuilds the shared
 * playlist with tracks from four string-array resources, and SAVE writes the shared playlist to a
 * file, each on the worker thread one intent at a time. Results go out as local broadcasts, and
 * the static shared playlist carries data between the actions and to other code through its getter
 * and setter. Every status change is persisted to SharedPreferences, so other components can poll
 * it through the static status queries. A CANCEL intent acts at once in onStartCommand, setting
 * flags that the worker checks after its steps.
 */
package com.ixlerel.dev2092.app54522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager
    extends IntentService
{
    /**
     * Static, so it outlives any one service instance. LOAD and a successful EXPAND replace it,
     * while EXPAND and SAVE read it, so either of those with nothing loaded or set through
     * setSharedPlaylist ends in an error status.
     */
    private static Playlist sharedPlaylist;
    /**
     * This and the other volatile fields are written on the main thread in onStartCommand and
     * onDestroy and read by the worker in onHandleIntent, so volatile makes those writes visible
     * across the two threads.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * Set only in onStartCommand on CANCEL and never cleared in this class, so it holds for the
     * rest of this instance's life.
     */
    private volatile boolean cancelRequested;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status;
    
    public Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager() {
        super("Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager");
        this.loader = null;
        this.expander = null;
        this.status = PlaylistStatus.UNKNOWN;
        this.cancelRequested = false;
    }
    
    /**
     * Builds a LOAD intent for this service. The max age of 0 turns the age check off in
     * loadPlaylist, whereas a LOAD intent with no age extra gets the 86400000 ms default in
     * onHandleIntent.
     */
    static Intent buildLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.action.LOAD", null, context, Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Opens the file through a new store kept in loader, so a CANCEL or onDestroy can mark it
     * cancelled mid-read. Returns the playlist, or null on cancellation, failure, staleness, a
     * missing file or an I/O error. A cancelled or failed open sets no status, so the caller's
     * LOADING stays in place.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStore();
        if (this.loader == null) {
            playlist = null;
        }
        else {
            try {
                // Sampled before open, so the age measured does not include the time open takes.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                // A positive maximum age rejects files saved too long ago or in the future
                final long age = currentTimeMillis - this.loader.timestamp;
                // With the 86400000 default, a file stamped 90000000 ms ago gives an age above the
                // limit and is stale. One stamped 1000 ms in the future gives age -1000 and is
                // stale too. With a max age of 0 both are accepted.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, on the worker thread, before
                // onHandleIntent stores it in sharedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }
    
    /**
     * Reads the same preferences file that saveStatus writes, so any component with a
     * ContextWrapper can query it, not only this instance. Returns UNKNOWN when no status was ever
     * saved. A stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Reports a failure with the current status name. The file name and playlist id extras are
     * added only when non-null, so receivers must handle either being absent. Uses
     * broadcastManager, which onCreate sets.
     */
    private void sendErrorBroadcast(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Null or empty input fails at once with ERROR_SAVING and an error broadcast. Otherwise status
     * goes to SAVING, then to SAVED with a saved broadcast, or to ERROR_SAVING with an error
     * broadcast. While status is SAVING, onDestroy leaves this store uncancelled.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(fileName, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendSavedBroadcast(fileName);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.sendErrorBroadcast(fileName, null);
            }
        }
    }
    
    /**
     * commit writes synchronously on the calling thread, so the status is stored before the
     * broadcast that usually follows, and readStatus in another component sees it.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    private void sendSavedBroadcast(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Updates the field and the preferences in one step, so the in-memory status and readStatus
     * agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.saveStatus("STATUS", this.status = status);
    }
    
    /**
     * Prefix shared by the action and broadcast strings in this class; the extra keys use a
     * shorter prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.";
    }
    
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * These queries read the persisted status, so they reflect the last status committed, not
     * whether a worker is running now. A process killed mid-LOAD leaves LOADING stored.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path uses it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A store is not cancelled while status is SAVING, so a write in progress is not flagged.
        // Otherwise an active load or save store is marked CANCELLED, which loadPlaylist and
        // onHandleIntent check.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. The action
     * string picks LOAD, EXPAND, SAVE or the no-op CANCEL, and a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME");
                // An absent age extra defaults to 86400000 ms, 24 hours. buildLoadIntent passes 0
                // instead, which disables the check.
                final long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(fileName, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so even a fully loaded playlist
                    // is discarded and reported as CANCELLED_LOADING once CANCEL has arrived. The
                    // expander check also catches a cancel made during an earlier EXPAND on this
                    // instance.
                    if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // sharedPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getSharedPlaylist see the new playlist. The
                            // broadcast itself carries only the file name and playlist id.
                            Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.sharedPlaylist = playlist;
                            loadedIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // A null playlist that was not cancelled reports the status loadPlaylist
                        // left: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the store
                        // failed without a status change.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setSharedPlaylist call from another thread during
                // expansion does not change which playlist is expanded.
                final Playlist sharedPlaylist = Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.sharedPlaylist;
                if (sharedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
                else {
                    final String playlistId = sharedPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only the empty string disables saving here. A null file name with the save
                    // flag still goes to savePlaylist, which then fails with ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, sharedPlaylist.id);
                        return;
                    }
                    else if (sharedPlaylist == null) {
                        expanded = null;
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources == null) {
                            expanded = null;
                        }
                        else {
                            // Kept in expander so onStartCommand or onDestroy can cancel it while
                            // addTracks runs. The builder starts from the shared playlist's id and
                            // name and takes the arrays in the order files, titles, descriptions,
                            // track types.
                            this.expander = new Playlist.PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.name);
                            if (this.expander != null) {
                                // Carry the playlist's own settings over to the expanded copy
                                this.expander.title = sharedPlaylist.title;
                                this.expander.source = sharedPlaylist.source;
                                this.expander.description = sharedPlaylist.description;
                                this.expander.flags = sharedPlaylist.flags;
                                this.expander.ownerClassName = sharedPlaylist.ownerClassName;
                                expanded = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                    }
                    // A cancel that arrives while tracks are being added discards the built
                    // playlist and leaves sharedPlaylist unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist from before expansion;
                        // sharedPlaylist switches to the expanded one just after, before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(sharedPlaylist);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.sharedPlaylist = expanded;
                            expandedIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs in the same worker pass after the EXPANDED broadcast, so
                        // receivers get EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                            return;
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                        return;
                    }
                }
            }
            else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on valid input, or replaces it with ERROR_SAVING
                // when the shared playlist or file name is missing.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME"));
            }
            // Cancelling is handled in onStartCommand
            else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts while
        // the worker may still be inside a long LOAD or EXPAND. The CANCEL intent is still passed
        // to super and queued, where onHandleIntent ignores it.
        if (intent != null && "com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service triggers onDestroy, which again cancels any store or builder
            // still active.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
