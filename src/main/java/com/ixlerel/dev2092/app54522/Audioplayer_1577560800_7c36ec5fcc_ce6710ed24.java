package com.ixlerel.dev2092.app54522;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the Audioplayer_1577560800_7c36ec5fcc_ce6710ed24 playlist.
 */
public class Audioplayer_1577560800_7c36ec5fcc_ce6710ed24 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean firstRun = true;
    /**
     * A single helper shared by all instances through a static field; isParentReachable asks it
     * whether a parent screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set by onToolbarSwatchReady when the toolbar swatch is not white, and painted as the
     * background of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Receives the audio service's local broadcasts and mirrors them onto the control bar and the
     * list: playback state, seek position, now-playing text and error messages. onStart registers
     * it with a filter listing exactly the five actions its onReceive tests.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service may be playing another screen's playlist, and its broadcasts would then
            // describe a foreign track. So nothing here is updated unless this activity's playlist
            // is the one being played.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev2092.app54522.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string and for a missing (null) extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: the title takes the service's now-playing text and the pause
                    // button is shown before sound actually starts. Blinking from an earlier pause
                    // stops, and the seek bar and elapsed time go back to zero for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        // Playing: syncPlayerUi reads duration and position from the service, sets
                        // the seek bar maximum and schedules progressUpdater. That runnable then
                        // ticks every 1000 ms while the service reports playing.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused: the play button comes back and the elapsed time starts blinking
                    // through blinkController, which is how a pause is shown. The Preparing,
                    // Playing and Stopped branches each stop the blink again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // onStop clears seekBar, so a Stopped broadcast arriving after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked, but a title already showing the no-track text is
                        // left so that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change so per-row playing and paused markers
                // follow the service. recyclerView is set in onCreate and is used here without a
                // null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev2092.app54522.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as getCurrentPosition and
                    // getDuration, which syncPlayerUi uses for the seek bar maximum. It can
                    // therefore go straight to the bar and through TimeFormatter; a missing extra
                    // moves the bar to 0.
                    int position = intent.getIntExtra(
                            "com.ixlerel.dev2092.app54522.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev2092.app54522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.NOW_PLAYING_TEXT");
                // A non-empty text is replaced by "" while the service is stopped, unless the
                // title currently shows the no-track text. An empty or missing text becomes the
                // no-track text. For example, text "Song" with the service Stopped and the title
                // showing "Song" gives a blank title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                // Whatever text survives the checks above becomes the title, and statusText is
                // updated with it.
                setTrackTitle(text);
            } else if ("com.ixlerel.dev2092.app54522.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev2092.app54522.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev2092.app54522.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager service's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, startPlaylistExpand and savePlaylist. The finished playlist is not carried in
     * the intent; it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. It is true when the service has no
                // playlist or is playing this screen's old one, so after the swap the service
                // moves to the new playlist; a service playing another screen's playlist is left
                // alone. Computed after the swap, it would compare against the new playlist
                // instead.
                final boolean restartWhenDone = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current modes are read before the swap because getShuffleMode and
                // getRepeatMode may fall back to the old playlist's fields. The new playlist then
                // takes them over, so the user's choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated first, so any current index it copies onto the new
                    // playlist is in place before refreshList redraws the rows. savePlaylist then
                    // writes the loaded playlist back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The indicators are redrawn from getShuffleMode and getRepeatMode, which now
                    // fall back to the new playlist's fields when preferences are unavailable.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (restartWhenDone) {
                        // Points the service at the new playlist and resets its error count. This
                        // also covers the case where syncServicePlaylist returned early because
                        // the service's playlist was not the same as the new one.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    syncPlayerUi();
                    // syncPlayerUi does not start the blink, so a service already paused on this
                    // playlist gets its blinking elapsed time back here.
                    if ((audioService != null)
                            && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was delivered, so one is built by expansion instead.
                // startPlaylistExpand also starts the refresh animation, which the EXPANDED reply
                // or an ERROR_EXPANDING status stops.
                startPlaylistExpand();
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as for PLAYLIST_LOADED, without savePlaylist: the expand request
                // carried SAVE_AFTER_EXPANDING set to true, asking the manager to store the result
                // itself.
                final boolean restartWhenDone = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartWhenDone) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Stopped even when no playlist came back, so the refresh item does not stay
                // expanded after an expansion has finished.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws. Only a
                // failed expansion needs a reaction here, stopping the refresh animation it
                // started; other statuses and a missing extra are ignored.
                String statusStr = intent.getStringExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each track's cache entry with the file on
     * disk and with the service's playback. It returns whether any entry changed, so onPostExecute
     * redraws the list at most once. doInBackground reads the activity's playlist and services
     * from the worker thread, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the pass reads; it must be assigned before
         * execute, since doInBackground dereferences it first thing.
         */
        Audioplayer_1577560800_7c36ec5fcc_ce6710ed24 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // allowAuto decides whether pinned and downloaded files keep or gain a pin;
                // allowQueue decides whether queued entries may start downloading now.
                boolean allowAuto = NetworkUtils.isAutoDownloadAllowed();
                boolean allowQueue = NetworkUtils.isQueueDownloadAllowed();

                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // When the service plays another playlist, an empty AudioItem is compared
                    // against instead of the service's current track. isCurrentItem is only used
                    // together with isPlayingCurrentPlaylist below.
                    boolean isPlayingCurrentPlaylist = activity.isPlayingCurrentPlaylist();
                    if (isPlayingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    boolean isCurrentItem;
                    String fileName;
                    CacheItem cacheItem;
                    boolean fileOkForAutoDownload;
                    CacheItem.CacheState status;

                    int audioCount = activity.playlist.size();
                    for (int i = 0; i < audioCount; i++) {
                        // Cancellation is checked before each track, so cancel(true) from onStop
                        // ends the pass between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        // Null entries in the playlist are skipped.
                        if (audioItem == null) {
                            continue;
                        }

                        fileName = audioItem.uri;
                        isCurrentItem = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(fileName)) {
                            cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.available) {
                                // pinned
                                fileOkForAutoDownload = allowAuto
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                // The pin is dropped unless auto-download is allowed, the cached
                                // path is non-empty and that file exists. For example, a pinned
                                // file deleted from storage loses its pin on the next pass.
                                if (!fileOkForAutoDownload) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }
                            } else {
                                // not pinned
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileOkForAutoDownload = allowAuto
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                    // A downloaded but unpinned entry is pinned when its file
                                    // passes the same check, and is otherwise reset to NONE so it
                                    // counts as not cached. Either way the list has changed.
                                    if (fileOkForAutoDownload) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // status is read from the cacheItem fetched before the flag and state
                            // updates above.
                            status = cacheItem.state;
                            // Queued entries start downloading only when queued downloads are
                            // allowed and the track is downloadable and not a live stream.
                            if (allowQueue && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                // An entry still marked PLAYING or STREAMING that is no longer the
                                // current track of the playing playlist is set to STOPPED,
                                // clearing the stale marker.
                                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays, or
                        // PAUSED while paused; a stopped service leaves its state as it is. This
                        // runs whether or not the track has a cache entry.
                        if (isPlayingCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {

                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // the audio service is not connected:
                    // only pinned and downloaded items need checking
                    boolean fileOkForAutoDownload;
                    int audioCount = activity.playlist.size();
                    for (int i = 0; i < audioCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fileName = audioItem.uri;
                        if (activity.audioCacheService.hasItem(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.available) {
                                // pinned
                                fileOkForAutoDownload = allowAuto
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                if (!fileOkForAutoDownload) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }
                            } else {
                                // not pinned
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileOkForAutoDownload = allowAuto
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                    if (fileOkForAutoDownload) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // changed is boxed to a Boolean on this single return, and onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * -1 means no label has been looked up yet; onCreate fills in the app label id.
     */
    int appLabelId = -1;
    /**
     * Which sound the user asked for while a permission is pending: 1 ringtone, 2 notification, 3
     * alarm. These are the same numbers as the context-menu groups and the permission request
     * codes; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track position of the pending sound request (setSoundWithPermission stores its
     * trackIndex here), or -1. onRequestPermissionsResult and onActivityResult read it back to
     * finish the request.
     */
    private int pendingPermissionType = -1;
    /**
     * Last text given to setTrackTitle. It is kept so it can be compared with the no-track text
     * and restored after recreation under the "StatusText" key.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate. The receivers registered in onStart are unregistered through it in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * service connects, so callers check it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null only from onStart to onStop; the null tests in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    /**
     * ARGB colours for enabled and idle controls. Both start as white with alpha 0xdf and are
     * recomputed by applyThemeColors; the shuffle and repeat indicators read them on each update.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * cacheBound follows cacheConnection. serviceBinding is set once bindService is requested and
     * serviceBound once the service connects; onStop unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the context-menu and options-menu entries. All start enabled and are tested
     * both when building the menus and when handling their selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // blink state
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * View of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Contents of the track information dialog, set by showTrackInfo and saved in
     * onSaveInstanceState so a recreated activity shows the same text. trackInfoScrollY is the
     * description scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being looked up while progress dialog 3 is up. It is saved
     * under "GettingTrackInfo" so a recreated activity knows a lookup was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. It is cancelled when dialog 3 is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last live stream whose lookup failed. It is volatile so a write made on
     * another thread is seen by isNewStreamUrl.
     */
    volatile String lastBadStreamUrl;

    /**
     * True when the playlist comes from the playlist manager (load or expand) instead of being
     * built directly from resources; onRestart and onStop test it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next refreshList or service connection plays track 0 once and clears it;
     * onCreate starts it false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track position from the launch intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once, by whichever of refreshList or onServiceConnected first finds both the service and the
     * playlist ready.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's playlist. A load or expand replaces it with the manager's playlist, and
     * onServiceConnected replaces it with the service's own instance when both hold the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * The refresh item, or null before the options menu exists or when the menu drops it.
     * refreshAnimating remembers a start request made while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    // player
    private SeekBar seekBar;
    /**
     * Views looked up lazily by their setters; seekBar and titleView are cleared in onStop so they
     * are found again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    /**
     * Binding callbacks for AudioService; onStart and playTrack pass this object to bindService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service; the steps that follow check
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar, title and buttons
            // match the service straight away.
            syncPlayerUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // Three cases are possible. A service with no playlist, or an empty one, receives this
            // one. A service holding the same playlist lends its instance, so both share one
            // current index and order. A service on another playlist keeps it untouched.
            boolean shouldUpdateAdapter = false;
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // audio service does not have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Adopting the service's instance lets the rows and the service agree on the
                    // current track without copying the index across.
                    playlist = audioServicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    shouldUpdateAdapter = true;
                }

                if (shouldUpdateAdapter) {
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A launch-requested track takes precedence over pendingRefresh; both are cleared
                // so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn because getShuffleMode and getRepeatMode may now fall
            // back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Switches the cache service to "audio_cache.dat" first, then loads and merges this
            // screen's own cache file, in that order.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cached holder is dropped with the connection, while audioCacheService keeps its
            // reference.
            cacheItemHolder = null;
        }
    };
    private CacheItemHolder cacheItemHolder;

    /**
     * Flips the elapsed-time view between visible and invisible on each tick of BlinkController,
     * and does nothing while that view has not been looked up.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {

                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Keeps the seek bar and elapsed time moving. Each run reads the position and reposts itself
     * after 1000 ms while the service plays, so the loop ends by itself once playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos == -1) {
                        // -1 means the service has no position yet; the seek bar clamps it into
                        // its range and the time shows 0:00.
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is bound, this screen has a playlist and the service is playing
     * that same playlist. Most UI updates check it so another screen's playback is not shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) system settings can be written without asking, so the check
     * counts as passed there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Assumes telephony when the TelephonyManager service is unavailable; otherwise any phone type
     * except PHONE_TYPE_NONE counts. The ringtone entries depend on this result.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives "audio_event".
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackSelected(int position) {
        // Positions below zero, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        String event = buildAnalyticsEvent();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id of each added item names the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 info) and the item id carries the track position; onContextItemSelected reads
        // both. No entries are added for an invalid position or without a playlist.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony, matching the check
        // setAsSound makes again later.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position; -1 marks an item not built from a track, which is
        // handed to the base class.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        String event;
        String title;
        int message;

        switch (menuItem.getGroupId()) {
        // Sound entries 1 to 3 need the write-settings permission first. Without it,
        // requestWriteSettingsPermission opens system settings and onActivityResult resumes the
        // request under code 50.
        case 1: {
            if (!ringtoneMenuEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setSoundWithPermission(1, position);
            } else {
                requestWriteSettingsPermission(1, position);
            }
            break;
        }
        case 2: {
            if (!notificationMenuEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setSoundWithPermission(2, position);
            } else {
                requestWriteSettingsPermission(2, position);
            }
            break;
        }
        case 3: {
            if (!alarmMenuEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setSoundWithPermission(3, position);
            } else {
                requestWriteSettingsPermission(3, position);
            }
            break;
        }
        case 4: {
            if (!shareMenuEnabled) {
                break;
            }
            // Shares the track's now-playing text as plain text; when the track yields none, the
            // "listening to" text with the app label is used. A missing playlist or track shows an
            // error toast instead.
            intent = null;
            message = 0;
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String nowPlaying = buildNowPlayingText(item);
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                } else {
                    message = R.string.error_could_not_get_selected_item;
                }
            } else {
                message = R.string.error_no_playlist;
            }
            if (message != 0) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            break;
        }
        case 6: {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // The item is stored before dialog 3 appears because onPrepareDialog reads
                    // pendingTrackInfoItem to start the lookup.
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            break;
        }
        // Download followed by autoplay. A play intent naming this track, playlist id, manager
        // prefix and title is wrapped in a PendingIntent. It is then handed to the cache service,
        // either the bound one or through a DOWNLOAD intent with AUTOPLAY set.
        case 11: {
            if (playlist != null) {
                AudioItem audio = playlist.getItem(position);
                if ((audio != null) && audio.isDownloadable() && !audio.type.isLiveStream()) {
                    // Play intents for different tracks differ only in extras, which PendingIntent
                    // matching ignores. A fresh code from RequestCodes.next() therefore keeps each
                    // download's autoplay intent from reusing an earlier one's extras; the load
                    // intent gets its own code for the same reason.
                    int requestCode = RequestCodes.next();
                    String trackTitle = audio.title;
                    Intent playIntent = new Intent(
                            "com.ixlerel.dev2092.app54522.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                    );
                    playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra(
                            "com.ixlerel.dev2092.app54522.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.getPackagePrefix()
                    );
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TITLE", trackTitle);
                    }
                    // The nested PendingIntent asks the playlist manager to load this screen's
                    // saved playlist file, and travels inside the play intent.
                    Intent loadIntent = Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.createLoadIntent(
                            this,
                            "Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_playlist.json"
                    );
                    playIntent.putExtra(
                            "com.ixlerel.dev2092.app54522.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                    );
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audio.uri,
                                    false, true,
                                    autoplayIntent);
                        } else {
                            intent = new Intent(
                                    "com.ixlerel.dev2092.app54522.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        event = buildAnalyticsEvent();
                        title = getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Plain download without autoplay, through the bound cache service or a DOWNLOAD intent
        // with AUTOPLAY false; live streams and non-downloadable items are skipped.
        case 12: {
            if (playlist != null) {
                AudioItem audio = playlist.getItem(position);
                if ((audio != null)
                        && (audio.isDownloadable() && !audio.type.isLiveStream())
                        ) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audio.uri);
                    } else {
                        intent = new Intent(
                                "com.ixlerel.dev2092.app54522.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", audio.uri);
                        intent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        case 13: {
            // Cancelling needs the bound cache service; without it the selection does nothing.
            if ((playlist != null)
                    && (audioCacheService != null)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        }
        case 14:
        case 15:
            // Groups 14 and 15 both play the track at the selected position.
            playTrack(position);

            event = buildAnalyticsEvent();
            title = getActivityTitleForAnalytics();
            break;
        case 16: {
            // Pause and stop apply only when the row is the service's current track on this
            // playlist; the error count and auto-resume are reset before the intent is sent.
            if ((audioService != null)
                    && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case 17: {
            if ((audioService != null)
                    && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        // For the current track of the playing playlist, rewinds to the start. For either row,
        // with the cache service bound, sets the entry's cache priority to 0 and redraws the list
        // so the change shows.
        case 18: {
            boolean refreshList = false;
            if (audioService != null && playlist != null) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (isPlayingCurrentPlaylist) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(
                                playlist.getItemKey(position),
                                0
                        );
                    }

                    refreshList = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(
                                playlist.getItemKey(position),
                                0
                        );
                        refreshList = true;
                    }
                }

                if (refreshList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Deletes the cached file, directly when the cache service is bound or through a DELETE
        // intent otherwise.
        case 19: {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    if (audioCacheService == null) {
                        intent = new Intent(
                                "com.ixlerel.dev2092.app54522.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", item.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(item.uri);
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every group handled above consumes the selection, even when its menu switch is off.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Works out activeColor and inactiveColor and tints the control bar. A white argument means no
     * usable colour was given, so the toolbar theme's primary text colour is used when that
     * attribute resolves; any other colour is taken as is. inactiveColor is derived from
     * activeColor, so it is computed second.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == Color.WHITE) {
            // Resolves the toolbar_theme attribute to a resource id; 0 means the attribute is not
            // set, and the colour then stays unchanged.
            int textColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textColor != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, textColor));
            }
        } else {
            activeColor = backgroundColor;
        }

        int textColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar theme the idle colour equals the active one. For example, a white
        // argument with the attribute unset leaves both at 0xdfffffff.
        inactiveColor = activeColor;
        if (textColor != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, textColor), activeColor);
        }

        // Icons are tinted with SRC_IN, so only their shape remains, filled with the chosen
        // colour; the shuffle and repeat indicators get the idle colour.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A non-white swatch colours the control bar background, and the toolbar's text colour
        // becomes the controls' active colour through applyThemeColors.
        if (swatchColor != Color.WHITE) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
        // writing is now allowed, the stored request continues with its stored track position;
        // otherwise the pending request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        // Play hands this screen's playlist to the service and asks it to play the playlist's
        // current index, or index 0 without a playlist. Nothing happens before the service
        // connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra(
                        "com.ixlerel.dev2092.app54522.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                );
                intent.putExtra(
                        "com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE",
                        0
                );
                startService(intent);
                String event = buildAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the playlist's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                );
                break;
            case ONE_TRACK:
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                );
                break;
            case ALL_TRACKS:
                setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                );
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the broadcast receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_activity_title);
        // The control bar is inflated from a ViewStub; with NO_ID as the inflated id, the inflated
        // view keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();

            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached and are wired to onClick; missing
        // buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler must exist in audio_main, since later code uses it without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean gettingTrackInfo = false;
        // State saved by onSaveInstanceState is read back under the same keys, and a restored
        // status text is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackInfoItem means a lookup was running, which keeps the playlist
            // load below from using the 24-hour maximum age.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh animation requested before recreation is replayed by onCreateOptionsMenu
            // through this flag.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically when launched
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The launch intent can name a track to play at once; -1 means none.
            autoPlayTrack = launchIntent.getIntExtra(
                    "AutoPlayTrack",
                    -1
            );
            launchIntent.getBooleanExtra(
                    "fromNotification",
                    false
            );
        }

        pendingRefresh = false;

        // A load or expansion already running is not started again; its reply reaches
        // PlaylistManagerReceiver once onStart registers it.
        boolean playlistManagerActive = Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistManagerActive) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_types,
                    R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours, passed as the saved playlist's maximum age; while the
                // track information dialog is shown or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays. They
                // use the same id that startPlaylistExpand uses, modes from getShuffleMode and
                // getRepeatMode, and this class as owner.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audioplayer_1577560800_7c36ec5fcc_ce6710ed24/playlist_2";
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_files,
                        R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_titles,
                        R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_descriptions,
                        R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_types
                );
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                // refreshList creates the adapter for the freshly built playlist and restores the
                // saved scroll position.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_types,
                        R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh animation for an expansion still in progress;
            // startRefreshAnimation defers it until the menu exists if needed.
            if (Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Sets volume control to music stream when app is open.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        {
            // Records the display rotation at creation time.
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }
        }

        // Sets the initial control colours from the theme until onToolbarSwatchReady supplies the
        // toolbar's colours.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2: {
            // Dialog 2 shows track information; OK and cancel both clear showingTrackInfo, so a
            // recreated activity does not reopen it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        }
        case 3: {
            // Dialog 3 is the indeterminate progress shown during a lookup; cancelling it aborts a
            // running task and forgets the pending item.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // removeDialog discards the cached instance, so the next
                                // showDialog(3) builds it again.
                                removeDialog(3);
                            }
                        }
                    }
            );
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // OPTIONS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for playlists that can be refreshed. A start request
        // recorded in refreshAnimating before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can restore it afterwards.
                saveListPosition();
                startPlaylistExpand();

                String event = buildAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text, followed by the address
                // when the current item is remote. Without a prepared service it falls back to the
                // playlist's current track, and then to the "listening to" text with the app
                // label.
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls only when this playlist is the one playing and its current index is
                // valid; otherwise a toast says there is no current track.
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle submenu items report unhandled after changing the mode, so the base
                // class also receives them; the repeat items do so only without a playlist.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            default:
                handled = false;
        }

        // Unhandled items go on to the base class.
        return handled ? handled : super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped before the base class
        // tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list's scroll position each time the activity leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream, description) is shown with its
                // heading and divider only when its text is non-empty, and hidden otherwise; a
                // missing title shows the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title)
                        );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll offset is applied in a posted runnable, after the new
                                // text has been laid out, so the restored position is not lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                AudioItem item = pendingTrackInfoItem;
                // The lookup depends on the track. Live streams query the stream address unless it
                // failed before, asset files are read through a file descriptor, and other files
                // go by their address. Each path ends in showTrackInfo.
                if (item != null) {
                    TrackInfoListener cb;
                    if (item.type.isLiveStream()) {
                        // A stream that failed last time is not queried again; an empty result is
                        // shown straight away.
                        if (isNewStreamUrl(item.uri)) {
                            final AudioItem audioCopy = item;
                            pendingTrackInfoItem = audioCopy;
                            cb = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoResult(DownloadResult downloadResult) {
                                    // A null result is treated like the empty one, so
                                    // showTrackInfo receives a non-null result on this path.
                                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                                        showTrackInfo(audioCopy, DownloadResult.empty());
                                        return;
                                    }
                                    showTrackInfo(audioCopy, downloadResult);
                                }

                                @Override
                                public void onTrackInfoResult(DownloadResult downloadResult, DownloadResultStatus status) {
                                    // A stream without a readable statistics page is remembered,
                                    // so it is not looked up again.
                                    if (status == DownloadResultStatus.ERROR) {
                                        // Recording the failed address makes isNewStreamUrl reject
                                        // it next time, until another stream fails and takes its
                                        // place.
                                        lastBadStreamUrl = audioCopy.uri;
                                        showToast(getString(R.string.unable_to_get_track_info));
                                    }
                                    TrackInfoListener.super.onTrackInfoResult(downloadResult, status);
                                }
                            };
                            ShoutcastLookupTask task = new ShoutcastLookupTask(cb);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        final AudioItem audioCopy = item;
                        pendingTrackInfoItem = audioCopy;
                        cb = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoResult(DownloadResult downloadResult) {
                                showTrackInfo(audioCopy, downloadResult);
                            }

                            @Override
                            public void onTrackInfoResult(DownloadResult downloadResult, DownloadResultStatus status) {
                                if (status == DownloadResultStatus.ERROR) {
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }
                                TrackInfoListener.super.onTrackInfoResult(downloadResult, status);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(cb);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.audioFolder : null;
                                // Asset paths take the playlist's audio folder as a prefix when
                                // one is set; a playlist still loading has none yet.
                                if (folder != null && !"".equals(folder)) {
                                    filePath = (folder + "/" + filePath);
                                }
                                // openFd throws an IOException for a missing asset or one it
                                // cannot open as a descriptor; the catch then shows title-only
                                // information.
                                task.execute(
                                    getAssets().openFd(filePath)
                                );
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // Posted, so the dialog change runs after onPrepareDialog
                                    // returns rather than inside it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioCopy, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and an error shown,
                    // again posted so it runs after preparation finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(
                                        Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes, so both radio
        // groups show the live state each time the menu opens.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem shuffleModeItem = submenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatModeItem = submenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setSoundWithPermission, and
        // pendingPermissionType carries the track position. Empty result arrays mean the request
        // was cancelled.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after any result, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When an expandable playlist's screen comes back, an EXPANDED status starts a fresh
        // expansion and a SAVED status reloads the saved file with the 24-hour maximum age. Other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.resetState();
            PlaylistStatus status = Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match those read in onCreate; the description scroll offset is captured only
        // while the information dialog is showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once per start. The START action intent with player type 0 creates
        // the service if needed (BIND_AUTO_CREATE), and onServiceConnected completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.ixlerel.dev2092.app54522.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE",
                    0
            );
            bindService(
                    intent,
                    playerConnection,
                    BIND_AUTO_CREATE
            );
        }

        // Each receiver is created and registered only after onStop has cleared it, with a filter
        // listing exactly the actions its onReceive tests.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev2092.app54522.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.ixlerel.dev2092.app54522.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the idle state until onServiceConnected arrives, or the live state if the service
        // is already bound.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved when the screen stops, unless the manager is still loading or
        // expanding.
        if (playlistExpandable) {
            boolean busy = Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.isLoadingOrExpanding(this);
            if (!busy) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Cancels the cache pass so it stops reading the activity once it is stopped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a binding is held or still pending. onServiceDisconnected is not called for
        // a deliberate unbind, so the flags are cleared here.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next start looks them up fresh.
        titleView = null;
        seekBar = null;

        // The refresh animation stops with the screen; onCreate starts it again for an expansion
        // still running.
        stopRefreshAnimation();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // prepareMatching runs before matches, which compares the service's playlist with
                // this screen's current playlist rather than the new one; a match skips the index
                // search.
                Playlist.prepareMatching();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        // different tracks: the service keeps its own playlist
                        return;
                    }
                    // Example: the service plays track X at index 3 and the new playlist holds X
                    // at index 5. getItem(3) is not X, so indexOf finds 5 and the new playlist's
                    // current index becomes 5. If X is not found by identity its uri is searched,
                    // and if it is still missing the new playlist keeps its own index.
                    int current = audioServicePlaylist.getCurrentIndex();
                    // If the service index does not point at its playing item in the new playlist,
                    // the item is found by identity and then by file name.
                    if (current == -1 || !AudioItem.areSame(newPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            current = newPlaylist.indexOf(currentTrack);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new one is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.class
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_playlist.json"
        );
        // The playlist travels through the manager's static setCurrentPlaylist rather than the
        // intent, which carries only the file name, so it is set before the service starts.
        Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, giving the maximum age in
        // milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED replies.
        Intent intent = new Intent(
                "com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.class
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_playlist.json"
        );
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void startPlaylistExpand() {
        Intent intent = new Intent(
            "com.ixlerel.dev2092.app54522.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.class
        );

        // The manager is seeded with an empty playlist carrying this screen's id, modes and owner
        // class, while the intent names the resource arrays to expand. SAVE_AFTER_EXPANDING asks
        // it to store the result under the same file name that loadPlaylist reads.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audioplayer_1577560800_7c36ec5fcc_ce6710ed24/playlist_2";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_files
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_titles
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_descriptions
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_track_types
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577560800_7c36ec5fcc_ce6710ed24_playlist.json"
        );
        intent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(intent);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Before the options menu exists, the request is only recorded in refreshAnimating, which
        // onCreateOptionsMenu replays; once the item exists, its action view is expanded and the
        // flag cleared.
        if (refreshMenuItem == null) {
            refreshAnimating = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the item when it exists, and clears any recorded request either way.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * restores the saved scroll position. With the service connected, a launch-requested track, or
     * track 0 when pendingRefresh is set, plays only if the service is stopped or paused on
     * another playlist. Example: autoPlayTrack 2 with the service paused on this same playlist
     * plays nothing, yet autoPlayTrack is still cleared to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1577560800_7c36ec5fcc_ce6710ed24
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the title view is missing, so the text is still saved and
        // restored.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private SharedPreferences getPrefs() {
        // One preference file holds the shuffle and repeat modes under PLAYLIST_MODE and
        // REPEAT_MODE; any screen opening this same file name shares them.
        return getSharedPreferences(
                "com.ixlerel.dev2092.app54522.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatModePref gives null only when getPrefs returns null; otherwise a missing
        // preference already defaults to OFF. The playlist and service fallbacks therefore apply
        // only in that case.
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same fallback order for shuffle: the preference (default SEQUENTIAL), then the playlist,
        // then the service, then SEQUENTIAL.
        Playlist.ShuffleMode result = loadShuffleModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Choosing SHUFFLE reorders this playlist at once and redraws it; choosing SEQUENTIAL only
        // changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        boolean update;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports a different
                // order from this playlist, or when this screen has no playlist.
                update = (playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (update) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name()
                );
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        // The stored string must be a RepeatMode constant name, since valueOf throws otherwise; an
        // absent key defaults to OFF.
        Playlist.RepeatMode result = (prefs != null)
                ? Playlist.RepeatMode.valueOf(
                prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()
                )
        ) : null;

        return result;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        // An absent key defaults to SEQUENTIAL; a stored name that is not a ShuffleMode constant
        // makes valueOf throw.
        Playlist.ShuffleMode result = (prefs != null)
                ? Playlist.ShuffleMode.valueOf(
                prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()
                )
        ) : null;

        return result;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service, the playlist and the indicator take the new mode, and it is stored so
        // getRepeatMode returns it later.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name()
                );
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences;
        // getPreferences uses this activity's own preference file, separate from getPrefs; a
        // position never saved gives 0.
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(
                    "listIndex",
                    0
            );
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) return;

        // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0. The
        // playlist's player state and current track are stored alongside it.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString(
                            "playerState",
                            playlist.playerState.name()
                    );
                    editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex()
                    );
                }
                editor.commit();
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void syncPlayerUi() {
        // The seek bar is looked up on every call, and without one nothing is updated. When this
        // playlist is playing and prepared, the bar's maximum is the duration, the position and
        // times are shown, and progressUpdater starts while playing. Otherwise the bar is disabled
        // and everything shows the idle, no-track state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached or the status is empty
                // or the no-track text. playTrack clears titleView just before calling here, so a
                // new track's title is shown, while an error message set by a broadcast is kept.
                if ((titleView == null)
                        || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getCurrentPosition();
                // -1 from the service means no position yet, shown as 0:00; a duration of -1
                // likewise shows 0:00 as the total.
                if (currentPos == -1) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                int duration = audioService.getDuration();
                if (duration == -1) {
                    setTotalTimeText("0:00");
                } else {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on every call. Only user drags seek, and only while this
            // playlist is playing; the elapsed-time text follows the drag even when another
            // playlist is playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!(fromUser && audioService != null)) return;

                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        int id;
        // Maps a RingtoneManager sound type to its display name; any other type throws
        // IllegalArgumentException.
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE: {
            id = R.string.ringtone;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            id = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            id = R.string.alarm_sound;
            break;
        }
        default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(id);
    }

    private void setSoundWithPermission(int request, int trackIndex) {
        // Stores the request so permission callbacks can resume it, then checks the
        // external-storage write permission. Without it, the system request is made, preceded by
        // an explanation dialog when Android asks for one; the request code is the sound type 1 to
        // 3 that onRequestPermissionsResult handles. With the permission, the sound is set right
        // away and the pending request cleared.
        pendingPermissionRequest = request;
        pendingPermissionType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingPermissionRequest when
                                    // OK is pressed, so it must still hold the value stored on
                                    // entry.
                                    ActivityCompat.requestPermissions(
                                            Audioplayer_1577560800_7c36ec5fcc_ce6710ed24.this, new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, pendingPermissionRequest
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                            }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request
                );
            }
        } else {
            // permission has been granted, continue as usual
            switch (request) {
                case 1: {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }case 2: {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }case 3: {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private void requestWriteSettingsPermission(int request, int trackIndex) {
        // Records the request and asks for confirmation. OK opens the system write-settings screen
        // for this package with result code 50; any other button, or cancelling, drops the pending
        // request.
        pendingPermissionRequest = request;
        pendingPermissionType = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlerel.dev2092.app54522"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks in order that external storage is mounted, the position is valid, the track is
        // not a live stream, and a ringtone is only set on a device with telephony, showing a
        // toast for the first failure. If all pass, SetRingtoneService receives the item, the
        // playlist's audio folder and the sound type. Its outcome comes back as the RINGTONE_SET
        // or ERROR broadcast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            boolean valid = playlist.isValidIndex(trackIndex);
            if (valid) {
                selectedItem = playlist.getItem(trackIndex);
            }

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (!hasTelephony()
                        && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_ITEM",
                            selectedItem
                    );
                    String audioFolder = playlist.audioFolder;
                    intent.putExtra(
                            "com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_FOLDER",
                            audioFolder
                    );
                    intent.putExtra(
                            "com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_TYPE",
                            soundType
                    );
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void stopBlinking() {
        // Stops the blink and leaves the elapsed time visible, once the time view has been looked
        // up.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            // Resets to non-blinking state.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(int position) {
        // Selects the track in the playlist, then asks the service to play it with the playlist
        // attached. The item is fetched from the adapter, so the adapter must hold this playlist;
        // without a connected service nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? (AudioItem) adapter.getItem(position)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(
                        "com.ixlerel.dev2092.app54522.extra.TRACK_INDEX",
                        position
                );
                startService(intent);

                // Cleared so the following syncPlayerUi, here or after reconnecting, looks the
                // title view up again and shows the new track's title.
                titleView = null;

                // If the binding is gone, the play intent itself is used to bind again and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                            intent,
                            playerConnection,
                            BIND_AUTO_CREATE
                    );
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when playing is reported and this
        // playlist is the one playing.
        boolean showingPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            // SHUFFLE tints the icon with the active colour; SEQUENTIAL restores the plain shuffle
            // icon in the idle colour.
            switch (mode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    color = inactiveColor;
                    break;
                }
                default: {
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;

            // OFF shows the plain repeat icon in the idle colour; ONE_TRACK shows the repeat-one
            // icon and ALL_TRACKS the plain icon, both ending in the active colour.
            switch (mode) {
                case OFF: {
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    color = activeColor;
                    break;
                }case ALL_TRACKS: {
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }default: {
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the "listening to" text for the given track: the title with artist, album and year
     * in parentheses, followed by the address for remote tracks.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Worked examples: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
        // album "B" and year "1999" without an artist gives "Song (B, 1999)"; only a year gives
        // "Song (1999)". A remote item adds a space and its address, and without a title the
        // address alone is used.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An item with no title and no file name gives no text, so callers share the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the lookup state at once, then on the UI thread removes the progress dialog,
        // fills the trackInfo fields and shows dialog 2. Live streams with a result get the
        // reported song title under the item title, plus status, listener and bitrate lines. Files
        // with a result get artist, album and year.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // An empty result shows only the item title and a blank stream section; so
                    // does a file's result, which brings tags instead of stream statistics.
                    boolean found = result != null && result != DownloadResult.empty();
                    if (!found || !item.type.isLiveStream()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String displayText;
                        String lineSeparator = System.getProperty("line.separator");

                        String tempTitle = result.getSongTitle();
                        // Example: item "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        displayText = (tempTitle.length() > 0)
                                ? item.title + lineSeparator + lineSeparator + tempTitle
                                : item.title;
                        trackInfoTitle = displayText;
                        // A non-zero streamStatus picks the online text, and zero the offline one.
                        boolean onLine = result.streamStatus != 0;

                        String nowOnline = getString(
                                    onLine
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline
                        );
                        String currentListeners =
                                getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners
                                );
                        String peakListeners =
                                getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners =
                                getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                        displayText = nowOnline
                                + lineSeparator + currentListeners
                                + lineSeparator + peakListeners
                                + lineSeparator + maxListeners
                                + lineSeparator + bitRate
                                ;
                        trackInfoShoutcast = displayText;
                    }

                    // The tag fields come only from a found result for a non-stream item;
                    // otherwise they are emptied so values from an earlier track are not shown.
                    boolean hasTags = found && !item.type.isLiveStream();
                    trackInfoArtist = hasTags ? result.artist : "";
                    trackInfoAlbum = hasTags ? result.album : "";
                    trackInfoYear = hasTags ? result.year : "";
                    trackInfoDescription = item.description;

                    // The description scroll starts at the top for new information.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUrl(item.uri);
                }
            });
        }
        return;
    }

    /*
     * Returns whether the given address differs from the last stream whose statistics failed.
     */
    private boolean isNewStreamUrl(String url) {
        // A null lastBadStreamUrl makes every non-null address new; a null address is never new.
        return (url != null) && !url.equals(lastBadStreamUrl);
    }

    /**
     * True while dialog 2 is meant to be shown; saved in onSaveInstanceState and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
}
