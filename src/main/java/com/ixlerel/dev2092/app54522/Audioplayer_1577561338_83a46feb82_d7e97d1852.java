/*
 * Runs a playlist screen whose playback is done by a bound AudioService. The playlist is either
 * built straight from resource arrays or loaded and expanded by the PlaylistManager service, whose
 * answers come back as local broadcasts to PlaylistManagerReceiver. onStart binds the player and
 * registers the receivers, and onStop undoes both. AudioServiceReceiver and progressUpdater keep
 * the seek bar, times, title and play/pause buttons in step with the service while
 * isPlaylistActive holds. Track rows offer details, sharing, downloads and sound setting behind
 * permission prompts, and shuffle and repeat modes persist in shared preferences.
 */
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Audioplayer_1577561338_83a46feb82_d7e97d1852
        extends AndromoActivity 
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance; in this class it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * Last swatch color passed to onToolbarSwatchReady other than -1; it becomes the background of
     * the music controls.
     */
    private int swatchColor;
    
    /**
     * Stays -1 until onCreate resolves it through AppLabels; both share paths pass it to
     * AppLabels.getLabel when they have no track text to offer.
     */
    int appLabelId = -1;
    
    /**
     * Record which sound request (REQUEST_RINGTONE_FROM_TRACK and the like) and which playlist
     * index wait on a permission answer, since the system callbacks bring back only the request
     * code. -1 in both means nothing is waiting, and each outcome path resets them to -1.
     */
    private int pendingRequestCode = -1, 
        pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
    }

    /**
     * Turns the audio service's local broadcasts (state, position, now-playing text, errors) into
     * updates of the controls; it is registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts arrive for whatever the service plays; unless it plays this screen's
            // playlist they are dropped, so a list owned by another screen does not move this seek
            // bar or title.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlerel.dev2092.app54522.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.ixlerel.dev2092.app54522.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on any other string, including null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // refreshPlayerUi reads duration and position afresh and posts
                        // progressUpdater, which keeps the seek bar moving while playing.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Preparing:
                        // While preparing, the title comes straight from the service and the
                        // position drops to zero since the new track has no progress yet; the
                        // pause button already shows.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // A paused track makes the current-time label blink; Playing, Preparing
                        // and Stopped all end that through stopBlink.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast that arrives before any
                        // refresh looks it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A title showing a track name is blanked, while the no_track text is left
                        // as it is; statusText holds what the title currently shows.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change; position and text broadcasts do not
                // redraw the list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev2092.app54522.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates do nothing while seekBar is null, which is the case after
                // onStop until the bar is looked up again.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.ixlerel.dev2092.app54522.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev2092.app54522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String text = intent.getStringExtra(
                        "com.ixlerel.dev2092.app54522.extra.NOW_PLAYING_TEXT");
                String trackName;
                // Title choice: null or empty text shows no_track; with the service Stopped and a
                // track name on screen, the title is blanked to match the Stopped case; otherwise
                // the text shows. Example: "Song A" while playing gives "Song A"; the same text
                // after a stop, with "Song A" still on screen, gives "".
                if (text == null || text.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    } else {
                        trackName = text;
                    }
                }
                setTrackTitle(trackName);
            } else if ("com.ixlerel.dev2092.app54522.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev2092.app54522.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                final String errorMessage = intent.getStringExtra(
                        "com.ixlerel.dev2092.app54522.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters and clears it, which prevents a second registration. ringtoneReceiver and
     * playlistReceiver follow the same rule.
     */
    private AudioServiceReceiver audioStateReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev2092.app54522.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; every receiver here goes through it, so they hear only broadcasts sent
     * through LocalBroadcastManager within this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync stops touching the list once the screen is
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receives the PlaylistManager service's results. A load ends in LOADED or NOT_LOADED, and
     * NOT_LOADED starts an expand, which ends in EXPANDED or an ERROR carrying a status. LOADED
     * and EXPANDED both swap in the manager's current playlist, keep the modes now in effect and
     * pass it on to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist, before the field is replaced. It is true
                // when the service has no playlist or already plays this one; when false, the
                // setPlaylist call further down is skipped.
                boolean samePlaylist = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
                        );

                // Read before the swap: both getters fall back to the playlist field, so reading
                // them after the assignment could pick up whatever the loaded list carried. A
                // stored preference wins either way.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and player state into the new list when
                    // both describe the same playlist, then hands the list to the service.
                    syncPlaylistInline(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the list back, with the modes just applied, through the manager's
                    // SAVE action.
                    savePlaylist();

                    if (samePlaylist) {
                        // audioService is non-null here because samePlaylist requires it;
                        // errorCount restarts at zero, as for every fresh list handed over.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerUi();

                    // After a reload, a paused track of this playlist starts the time label
                    // blinking again, as on service connect.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loadable came back, so the list is rebuilt from the resource arrays;
                // startPlaylistExpand also shows the refresh progress.
                startPlaylistExpand();
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, but without savePlaylist, since the expand
                // request already asked the manager to save, and without refreshPlayerUi. The
                // refresh progress is hidden even when the manager has no playlist.
                boolean samePlaylist = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
                        );

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistInline(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING ends the refresh progress, and other errors leave the screen as
                // it is.
                final String status = intent.getStringExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands newPlaylist to the service. Callers have already stored it in the playlist field,
         * so the matches check compares the service's list with the new one. When they differ but
         * are the same playlist, the service's position is carried over; when they are different
         * playlists the method returns without touching the service. Without a service or a list
         * it does nothing.
         */
        private void syncPlaylistInline(Playlist newPlaylist) {
            if (audioService == null || newPlaylist == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMatching();
                if (!servicePlaylist.matches(playlist)) {
                    boolean isSamePlaylist = servicePlaylist.isSamePlaylist(newPlaylist);
                    if (!isSamePlaylist) {
                        // A different playlist: the service keeps playing its own list and its
                        // errorCount stays as it was.
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it points, in the new playlist, at the
                    // item the service reports as current; otherwise it is looked up again there.
                    // For example, if the service is on index 4 but the list was reloaded and that
                    // item now sits at index 2, the search yields 2.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index no search found (-1), or one outside the new list, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copied even when the lists already match, so the list records whether the
                // service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list, when the lists match, or when they are the
            // same playlist; errorCount restarts at zero for the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
        
    }

    /**
     * Ids for managed dialogs: showDialog(id) reaches onCreateDialog once and onPrepareDialog
     * every time the dialog is shown, including when the system shows it again after the activity
     * is recreated.
     */
    private static final int DETAILS_DLG = 2;
    private static final int PROGRESS_DLG = 3;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * True while the details dialog is up; its OK and cancel clear it. It survives recreation
     * through the bundle, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Texts of the details dialog, set by showTrackInfo and kept in the bundle, so a restored
     * dialog shows the same details without a new lookup.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the details dialog, taken from its ScrollView on save and applied after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched, set by the context-menu choice and cleared on result
     * or cancel. It is saved as a parcelable, so when the progress dialog is shown again after
     * recreation, onPrepareDialog starts a new lookup for the same item.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled by the progress dialog's cancel listener and in onDestroy, and
     * cleared once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose lookup ended in ERROR, or null; saved in the bundle under
     * "LastBad7Html" and used to keep that stream from being queried again.
     */
    volatile String lastBadStreamUrl;
    /**
     * Whether the track arrays go through the PlaylistManager (load, expand, save) rather than
     * being built in place; onCreate, onRestart and onStop branch on it, and it survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    /**
     * Builds the share text for one item. With a title, the non-empty ones of album, artist and
     * year follow in parentheses, in that order and comma-separated, and remote items add a space
     * and their URI. Without a title the URI alone is used, remote or not. A non-empty result goes
     * into the listening_to string; otherwise "" is returned.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemGenre = item.album;
                String itemYear = item.artist;
                String itemFileName = item.year;
                boolean hasGenre = itemGenre != null && itemGenre.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                boolean hasFileName = itemFileName != null && itemFileName.length() > 0;
                // Example: title "T", album "A", empty artist and year "Y" give "T (A, Y)"; with
                // only a year it is "T (Y)"; with none of the three the parentheses are left out.
                if (hasGenre || hasYear || hasFileName) {
                    itemTitle += " (";
                    if (hasGenre) {
                        itemTitle += itemGenre;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                        if (hasFileName) {
                            itemTitle += ", " + itemFileName;
                        }
                    } else {
                        if (hasYear) {
                            itemTitle += itemYear;
                            if (hasFileName) {
                                itemTitle += ", " + itemFileName;
                            }
                        } else {
                            if (hasFileName) {
                                itemTitle += itemFileName;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                // Only remote items get the URI; this branch requires a title, so itemTitle is
                // non-empty and the URI follows a space.
                if (item.isRemote()) {
                    description = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    description = itemTitle;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // An empty description returns "" rather than a bare listening_to text, so callers can
        // tell there was nothing to say and use the app label instead.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. Code and index are stored first because the permission result brings back only the
     * code. Granted: the sound is set now. Previously refused: a rationale dialog asks first.
     * Otherwise the system prompt appears, and onRequestPermissionsResult finishes with
     * pendingTrackIndex.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission with the stored code; Cancel or backing out forgets
                // the pending request, so no later result acts on it.
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1577561338_83a46feb82_d7e97d1852.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code doubles as the permission request code, so
                // onRequestPermissionsResult can tell which sound type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Any other request code does nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE_FROM_TRACK:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_FROM_TRACK:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_FROM_TRACK:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared because the request was served directly and no permission result will
            // follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved playlist file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 0 or 86400000, which is 24 ×
     * 60 × 60 × 1000, one day in milliseconds.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        final Intent intent = new Intent(
                "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577561338_83a46feb82_d7e97d1852_playlist.json");
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows the details dialog for a finished lookup. Task and pending item are cleared at once,
     * so TrackInfoCancelListener, which checks trackInfoTask, does nothing from here on. The
     * dialog work is posted to handler, created with the activity on the main thread, because
     * listener callbacks may arrive from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first so only the details dialog remains.
                    removeDialog(PROGRESS_DLG);

                    // Every field is reset so nothing from a previous item shows in a section this
                    // result does not fill.
                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";

                    // An empty result, meaning no lookup or no data, shows only the item title. A
                    // real result of a live stream adds the song title under it and the listener
                    // statistics; a file's result brings its tags.
                    boolean found = result != null && result != DownloadResult.empty();
                    // File tags fill artist, album and year only for items that are not live
                    // streams; a live stream fills the title and stream sections instead.
                    if (found && !item.type.isLiveStream()) {
                        trackInfoArtist = result.artist;
                        trackInfoAlbum = result.album;
                        trackInfoYear = result.year;
                    }
                    if (found && item.type.isLiveStream()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // breaks, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                                item.title;
                        // Any non-zero streamStatus counts as online; the block lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners
                                )
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners
                                )
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners
                                )
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                result.bitrate
                                );
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // The description comes from the item itself and shows whatever the lookup
                    // returned.
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; showingTrackInfo must be set before
                    // showDialog because onPrepareDialog fills the view only while it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DETAILS_DLG);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Backing out of the progress dialog cancels the lookup and forgets the item; once
     * showTrackInfo has run, trackInfoTask is null and this does nothing.
     */
    private class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingItem = null;
                removeDialog(PROGRESS_DLG);
            }
        }
    }

    /**
     * Nothing happens without the indicator view. SEQUENTIAL paints the icon in tintColor and
     * SHUFFLE in defaultColor, the two colors applyThemeColor derives, so the color alone tells
     * whether shuffle is on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }

        int tintColor = -1;
        switch (shuffleMode){
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tintColor = this.tintColor;
                break;
            case SHUFFLE:
                tintColor = this.defaultColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this screen's playlist, the service's playlist, the icon and the
     * preferences. SHUFFLE reshuffles this list at once and redraws it; SEQUENTIAL only changes
     * the mode field. The toast shows only for non-empty text, so the menu path, which passes
     * null, stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from this list after
                // the shuffle above; when the service holds this very list, a second shuffle would
                // reorder it again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                // Stored by constant name; getSavedShuffleMode reads it back with valueOf, so
                // renaming a ShuffleMode constant makes older stored values throw. commit writes
                // synchronously.
                spEditor.putString("PLAYLIST_MODE", newMode.name());
                spEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF: plain repeat icon in tintColor. ONE_TRACK: repeat-one icon in defaultColor. ALL_TRACKS:
     * plain icon in defaultColor, because the colorPrimary filter set in its case is replaced by
     * the setColorFilter after the switch. Nothing happens without the view.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        int tintColor = -1;
        switch (repeatMode){
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tintColor = this.tintColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tintColor = this.defaultColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tintColor = this.defaultColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service first, then on this playlist, so both agree even when the
     * service plays another list; the icon follows, and the name is stored under REPEAT_MODE for
     * getSavedRepeatMode. The toast works as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("REPEAT_MODE", newMode.name());
                spEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, its which argument telling BUTTON_POSITIVE from
     * BUTTON_NEGATIVE; the cancel listener covers the back key or a touch outside, which press
     * neither button.
     */
    private void showChoiceDialog(
            String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause swap visibility so exactly one of them shows. Playing counts only when the
     * service plays this screen's playlist, so while another list plays the play button stays
     * visible here.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean isStreamPlaying = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isStreamPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isStreamPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any URL other than the last one recorded. lastBadStreamUrl is cleared on every result,
     * so this is also true after a lookup finishes.
     */
    private boolean isNewStreamUrl(String urlString) {
        return urlString != null && !urlString.equals(lastBadStreamUrl);
    }

    /**
     * False without a cache service or a name; otherwise the cache service turns the name into a
     * path and the file must exist there.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * 0xdfffffff is white with one alpha bit cleared, so the value is never -1, which here means
     * no color.
     */
    private int defaultColor = 0xdfffffff,
        tintColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is issued and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still on its way is released too.
     */
    private boolean serviceBound = false, 
        serviceBinding = false;

    /**
     * On connect, takes the service from the binder, syncs the controls and reconciles playlists:
     * an empty service gets this list, and when the service already holds the same playlist this
     * screen adopts the service's instance. Then a pending auto-play runs and the mode icons are
     * set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference may yield null, which is why each later step checks audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // A service with no list, or an empty one, takes this screen's list with
                    // auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Both sides now share one Playlist object, so index and order changes
                        // made by the service show in this list; the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the launching intent and is consumed once, here or in
                // refreshPlaylistView, whichever first finds both a playlist and a service. Here
                // it plays unconditionally, whereas refreshPlaylistView first checks whether the
                // service is stopped or paused on another list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1577561338_83a46feb82_d7e97d1852_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheItemHolder = null;
        }
    };

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE, reported
     * by devices without a voice radio, means none. The result hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so it counts as
     * allowed; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * First step on a device that may not write system settings. OK opens the system screen for
     * this package with REQUEST_SET_WRITE_SETTINGS, and onActivityResult then resumes with the
     * stored code and index through setSoundWithPermission, which asks for storage next. Cancel or
     * backing out forgets the request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev2092.app54522"));
                                startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    
    /**
     * Whether the options menu keeps its refresh item; set along with playlistExpandable and saved
     * in the bundle.
     */
    private boolean needRefreshAction;
    
    /**
     * The list shown by the adapter; it is replaced by PlaylistManagerReceiver, by the direct
     * build in onCreate, or by the service's instance on connect.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheItemHolder cacheItemHolder;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Views are looked up lazily and found again whenever null; onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; its expanded action view
     * serves as the refresh progress.
     */
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * Set when progress should show but the menu does not exist yet; onCreateOptionsMenu then
     * shows it. Saved in the bundle.
     */
    private boolean startProgressWhenActionReady;
    
    /**
     * 1 to 3 serve both as permission request codes and as values of pendingRequestCode; 50 comes
     * back in onActivityResult from the system write-settings screen.
     */
    private static final int REQUEST_RINGTONE_FROM_TRACK = 1, 
        REQUEST_NOTIFICATION_FROM_TRACK = 2, 
        REQUEST_ALARM_FROM_TRACK = 3,
        REQUEST_SET_WRITE_SETTINGS = 50;

    /**
     * Sets defaultColor and tintColor, then paints the controls. With -1, defaultColor is the
     * primary text color of the toolbar theme when that attribute resolves, or keeps its previous
     * value. tintColor is the theme's secondary text color derived from defaultColor, or
     * defaultColor itself without a toolbar theme. Buttons, title and times take defaultColor;
     * shuffle and repeat take tintColor until their update methods recolor them by mode.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            final int attr;
            attr = R.attr.toolbar_theme;
            int toolbarTheme = ThemeUtils.resolveResourceId(this, attr);
            if (toolbarTheme != 0) {
                Context c;
                c = ThemeUtils.obtainTheme(this, toolbarTheme);
                this.defaultColor = ThemeUtils.getPrimaryTextColor(c);
            }
        } else {
            this.defaultColor = accentColor;
        }

        tintColor = this.defaultColor;
        final int attr;
        attr = R.attr.toolbar_theme;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, attr);
        if (toolbarTheme != 0) {
            Context c;
            c = ThemeUtils.obtainTheme(this, toolbarTheme);
            tintColor = ThemeUtils.getSecondaryTextColor(c, this.defaultColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.defaultColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.defaultColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.defaultColor);
        }

    }

    /**
     * Mirror of the title text, set by every setTrackTitle call. Comparing it with no_track
     * decides whether incoming text may replace the title, and it is saved in the bundle.
     */
    private String statusText;
    
    /**
     * Checks, in order: storage mounted, a playlist, a valid index, an item that is not a live
     * stream, and telephony when a ringtone is asked for. Each failure shows a long toast;
     * otherwise SetRingtoneService gets the item, the playlist's audio folder and the type. In the
     * failure messages getSoundTypeName throws for any type but the three RingtoneManager ones.
     */
    private void setSoundFromTrack(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtone.putExtra("com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            setRingtone.putExtra("com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtone);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one track of this playlist. The current index moves first, even if nothing else
     * follows. The item comes from the adapter, whose positions are playlist indexes. With a
     * service, it takes this list and a play intent with the index; startService keeps it running
     * on its own, and bindService attaches this screen when not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent startPlayer = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlayer.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", trackIndex);
            startService(startPlayer);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startPlayer, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        final int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }
    
    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts rebuilding the playlist from the resource arrays. A playlist made from the id, modes
     * and owner is published as the manager's current one, then the EXPAND request names the four
     * arrays and the file to save into afterwards. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR with ERROR_EXPANDING, both of which hide the refresh progress shown here.
     */
    private void startPlaylistExpand() {
        final Intent expandIntent = new Intent("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built directly in onCreate.
        builder.id = "Audioplayer_1577561338_83a46feb82_d7e97d1852/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_files);
        expandIntent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_titles);
        expandIntent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_descriptions);
        expandIntent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_types);
        expandIntent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577561338_83a46feb82_d7e97d1852_playlist.json");
        expandIntent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    
    /**
     * Creates the adapter on first use, with this activity as context and as click and menu
     * listener, and afterwards only swaps its playlist. The saved scroll position is then restored
     * and a pending auto-play is served.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1577561338_83a46feb82_d7e97d1852));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a paused track of this list is not restarted and a playing service
                // is not interrupted. Example: with the service playing another list nothing
                // plays, yet the request is still consumed below.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else {
                if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Named preferences file holding shuffle and repeat modes, readable by any component using the
     * same name; the list position lives in getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev2092.app54522.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the fallbacks to the
     * playlist, the service or SEQUENTIAL apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * As with shuffle, the stored value or its OFF default wins; the playlist, service and OFF
     * fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            String name = sp.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            String name = sp.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }
    
    /**
     * Keys in the activity's private preferences from getPreferences: scroll position, the
     * playlist's player state name and its current index.
     */
    private static final String LIST_INDEX_KEY = "listIndex", 
        CURRENT_TRACK_KEY = "currentTrack", 
        PLAYER_STATE_KEY = "playerState";

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when none
     * was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible, for
     * example with an empty list, and 0 is stored then. Player state and current index go along
     * when a playlist exists. Runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service plays this screen's playlist; most playback UI here is gated on
     * it.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Track index from the launching intent, played once a playlist and a service are both
     * present; -1 means none.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Only MEDIA_MOUNTED passes; a read-only mount (MEDIA_MOUNTED_READ_ONLY) does not.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Each tick applies the current phase and flips it: starting from false, the first tick hides
     * the time label, the second shows it, and so on. stopBlink makes the label visible but leaves
     * the phase where it was.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    
    private boolean timeBlinkVisible = false;
    /**
     * Created during construction, on the main thread; lookup callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    // context menu groups
    private static final int RINGTONE_MENU = 1,
        NOTIFICATION_MENU = 2,
        ALARM_MENU = 3,
        SHARE_MENU = 4,
        TRACK_INFO_MENU = 6,
        PLAY_DOWNLOADED_MENU = 11,
        DOWNLOAD_MENU = 12,
        CANCEL_DOWNLOAD_MENU = 13,
        PLAY_TRACK_MENU = 14,
        PLAY_FOLDER_MENU = 15,
        PAUSE_TRACK_MENU = 16,
        STOP_TRACK_MENU = 17,
        RESET_TRACK_MENU = 18,
        DELETE_DOWNLOAD_MENU = 19;
    
    /**
     * Runs once a second while the service plays: each run moves the seek bar and time label, then
     * posts itself again through seekBar only if still playing. A position of -1 shows "0:00", and
     * SeekBar clamps the -1 progress to 0. It stops without a service or a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // re-run after 1 sec
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and the
     * player state, off the main thread, returning whether anything changed; onPostExecute then
     * redraws the list. The activity field must be set before execute, since doInBackground reads
     * everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1577561338_83a46feb82_d7e97d1852 activity;

        @Override
        protected Boolean doInBackground(Void... ignore) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheReadable = NetworkUtils.isAutoDownloadAllowed();
                boolean cacheWritable = NetworkUtils.isQueueDownloadAllowed();

                if (activity.audioService != null) {
                    // The current item comes from the service only when it plays this list;
                    // otherwise each row is compared with AudioItem.empty() through isSameAs.
                    boolean isAudioServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isAudioServicePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String toUri = audioItem.uri;
                        boolean isAudioItemCurrent = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(toUri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(toUri);
                            // An entry flagged available loses the flag when reading the cache is
                            // not allowed or its file is gone. A DOWNLOADED entry without the flag
                            // regains it when the file is readable, and otherwise drops to NONE.
                            // Example: a flagged entry whose file was deleted ends with the flag
                            // cleared and changed true.
                            if (item.available) {
                                if (!(cacheReadable && activity.isCachedFilePresent(item.path))) {
                                    activity.audioCacheService.setItemFlag(toUri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheReadable && activity.isCachedFilePresent(item.path)) {
                                    activity.audioCacheService.setItemFlag(toUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(toUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // set transient status
                            CacheItem.CacheState status = item.state;
                            // Queued entries start downloading when writing is allowed, except
                            // live streams and items that cannot be downloaded; starting a
                            // download alone does not mark a change.
                            if (cacheWritable && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!isAudioServicePlaylist || !isAudioItemCurrent)) {
                                activity.audioCacheService.setItemStatus(toUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row mirrors the service: STREAMING or PLAYING while playing,
                        // PAUSED when paused; a stopped service leaves it as set above.
                        if (isAudioServicePlaylist && isAudioItemCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(toUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(toUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(toUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the available flag and the DOWNLOADED state
                    // are reconciled; transient states stay as they are.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String toUri = audioItem.uri;
                        if (!activity.audioCacheService.hasItem(toUri)) {
                            continue;
                        }
                        CacheItem item = activity.audioCacheService.getCacheItem(toUri);

                        // Rows needing no change skip ahead with continue, so changed is set only
                        // for rows the cache service was told to update.
                        if (item.available) {
                            if (cacheReadable && activity.isCachedFilePresent(item.path)) {
                                continue;
                            }
                            // no cached file present for forced track
                            activity.audioCacheService.setItemFlag(toUri, false);
                        } else {
                            if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheReadable && activity.isCachedFilePresent(item.path)) {
                                // cached file present for this track
                                activity.audioCacheService.setItemFlag(toUri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(toUri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, as after onStop, leaves the list untouched.
            if (isCancelled()) {
                return;
            }
            if (result) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
        
    }
    
    /**
     * With the menu item present its action view expands at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Syncs the controls with the service, looking seekBar up again each time. Without a service
     * playing this list everything resets: disabled bar, zero times, no_track title, no blinking.
     * Otherwise the bar gets the duration as maximum, position and total times show, the updater
     * starts while playing, and the seek listener is installed again.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);
            boolean prepared = audioService.isPrepared();
            if (prepared) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown yet or it shows
                // no_track, so a title set by a broadcast, such as an error message, stays.
                if (trackTitleView == null 
                        || statusText == null 
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00".
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only drags by the user count; the service seeks only while it plays this list, but
            // the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
    }

    
    /**
     * The manager saves its current playlist, so this screen's list is published as current before
     * the SAVE request starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.class);
        saveIntent.putExtra(
                "com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577561338_83a46feb82_d7e97d1852_playlist.json");
        Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Puts the time label back to visible so a blink stopped in its hidden phase does not leave it
     * hidden; nothing happens when the label was never looked up.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Item ids carry the track index and group ids the action, which onContextItemSelected reads
     * back. The details entry appears only when the item exists, ringtone also needs telephony,
     * and the other entries follow their enabled flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem clickItem = playlist.getItem(trackIndex);
            if (clickItem != null) {
                menu.setHeaderTitle(clickItem.title);
                menu.add(TRACK_INFO_MENU, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Feature switches read both when building and when handling the menus.
     */
    private boolean ringtoneEnabled = true, 
            notificationEnabled = true, 
            alarmEnabled = true, 
            shareEnabled = true, 
            shareMenuEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577561338_83a46feb82_d7e97d1852_activity_title);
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
        // Parent screens come from the string array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Back from the system write-settings screen: when writing is now allowed and a request is
     * stored, it goes on to the storage-permission step; otherwise the stored request is dropped.
     * The superclass gets every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SET_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and plays its current index (0 without a list), taking
     * over from whatever the service played. Prev and next go to the service only while it plays
     * this list; otherwise they just move this list's current index and redraw. Shuffle toggles;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent startPlayer = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startPlayer.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startPlayer.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
                    startService(startPlayer);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent prevTrack = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevTrack);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextTrack = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextTrack);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * An item id of -1 is not a track entry and goes to the superclass. Details shows the progress
     * dialog, whose onPrepareDialog starts the lookup. Sound entries first ask for write-settings
     * access when it is lacking, then for storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == TRACK_INFO_MENU) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(PROGRESS_DLG);
                }
            }
            return true;
        }

        switch (groupId) {
            case RINGTONE_MENU:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE_FROM_TRACK, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_RINGTONE_FROM_TRACK, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_MENU:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_FROM_TRACK, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_NOTIFICATION_FROM_TRACK, trackIndex);
                    }
                }
                break;
            case ALARM_MENU:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_FROM_TRACK, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_ALARM_FROM_TRACK, trackIndex);
                    }
                }
                break;
            case SHARE_MENU: {
                if (!shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // describeNowPlaying yields "" for an item with neither title nor URI, and
                        // the app label is used then.
                        String text = describeNowPlaying(audioItem);
                        if (text.length() == 0) {
                            //use app name instead
                            text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Downloads a track and plays it when done. The play intent carries index, playlist
            // id, the manager's action prefix, the title and a pending load intent. Separate
            // RequestCodes.next() calls give the two PendingIntents their own codes, since
            // PendingIntents differing only in extras count as the same one. A bound cache service
            // queues the download; otherwise a DOWNLOAD intent with AUTOPLAY reaches it.
            case PLAY_DOWNLOADED_MENU: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    final int requestCode = RequestCodes.next();
                    final Playlist downloadedPlaylist = playlist;
                    String trackTitle = audioItem.title;

                    final Intent downloadedIntent = new Intent("com.ixlerel.dev2092.app54522.audio.action.PLAY", null, this, AudioService.class);
                    downloadedIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", trackIndex);
                    downloadedIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
                    if (downloadedPlaylist != null) {
                        downloadedIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_ID", downloadedPlaylist.id);
                    }
                    downloadedIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        downloadedIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TITLE", trackTitle);
                    }
                    final Intent loadIntent = Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.createLoadIntent(
                            this,
                            "Audioplayer_1577561338_83a46feb82_d7e97d1852_playlist.json");
                    downloadedIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent intent = PendingIntent.getService(this, requestCode, downloadedIntent, 0);

                    if (intent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
                        } else {
                            Intent justDownloadIntent = new Intent("com.ixlerel.dev2092.app54522.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            justDownloadIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", audioItem.uri);
                            justDownloadIntent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", true);
                            justDownloadIntent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY_INTENT", intent);
                            startService(justDownloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Plain download with no play afterwards; without a bound cache service it goes by
            // intent with AUTOPLAY false. Live streams and items that cannot be downloaded are
            // ignored.
            case DOWNLOAD_MENU: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.ixlerel.dev2092.app54522.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_MENU: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case PLAY_FOLDER_MENU:
            case PLAY_TRACK_MENU:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the service's current track of this list; any other row
            // does nothing.
            case PAUSE_TRACK_MENU: {
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case STOP_TRACK_MENU: {
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the service's current track of this list, playback goes back to 0; in both cases
            // a bound cache service sets the row's priority to 0, and the list is redrawn when
            // anything was done.
            case RESET_TRACK_MENU: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through a bound cache service, or with a DELETE intent
            // otherwise.
            case DELETE_DOWNLOAD_MENU: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.ixlerel.dev2092.app54522.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                } else {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Each handled group returns true, even when a check let nothing happen.
        return true;
    }

    /**
     * Builds the screen: controls and click wiring, list, saved state, the auto-play request, then
     * the playlist. When the manager is already loading or expanding, the list arrives later by
     * broadcast. Otherwise an expandable list is loaded through the manager and a plain one is
     * built from the arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1577561338_83a46feb82_d7e97d1852_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady looks up
            // as R.id.music_controls.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // The layout must contain R.id.recycler; many methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change the view's own size, which saves
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        
        // Becomes true when the bundle holds an item whose lookup was running when the activity
        // went away.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored before any playback broadcast can arrive.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch asked for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // With a load or expand already running, its broadcast brings the list, so no second
        // request is started.
        final boolean hasManagedPlaylist = Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasManagedPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_types,
                        R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 while details are shown or being fetched, otherwise 86400000, one day
                // in milliseconds.
                long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ?
                        0L : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Tracks that need no expanding are built straight from the four arrays, with the
                // same id as startPlaylistExpand and the saved modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1577561338_83a46feb82_d7e97d1852/playlist_3";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_files,
                        R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_titles,
                        R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_descriptions,
                        R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start computes these flags; after recreation the values restored
                // from the bundle stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_types,
                        R.array.Audioplayer_1577561338_83a46feb82_d7e97d1852_track_files);
            }
            
            // An expand already running shows the refresh progress until its broadcast hides it.
            if (Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 uses the toolbar theme's colors until onToolbarSwatchReady passes an overlay color.
        applyThemeColor(-1);
    }

    /**
     * DETAILS_DLG gets a new info view each time it is created, and its OK and cancel both clear
     * showingTrackInfo. PROGRESS_DLG is an indeterminate spinner whose cancel stops the lookup.
     * The content of both is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DETAILS_DLG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DLG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TrackInfoCancelListener());
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned as a toolbar action or removed, by shareMenuEnabled. Refresh is kept only
     * with needRefreshAction, and a progress request made before the menu existed is served here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position, then rebuilds from the arrays. Share describes the
     * service's prepared track or this list's current item, falling back to the app label. The
     * shuffle entries leave handled false, so the superclass also sees them; the repeat entries do
     * nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Example: now-playing text "Song" for a remote item at URI U gives the
                // listening_to text for "Song", a space, then U; a local item gives just the
                // listening_to text.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    //use app name instead
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (isPlaylistActive() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and player state are saved at every pause, so they outlast the process being
     * killed in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialogs each time they are shown. For DETAILS_DLG the title falls back to
     * track_has_no_title, and each of artist, album, year, stream and description shows heading,
     * rule and text only when its text is non-empty. For PROGRESS_DLG it starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DETAILS_DLG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(value);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so the scroll runs after the ScrollView lays out the
                                    // new text; scrolling earlier would be clamped to the old
                                    // content height.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == PROGRESS_DLG) {
            final AudioItem infoItem = pendingItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // A live stream whose URL matches lastBadStreamUrl skips the query and shows the
                    // details without stream data.
                    if (isNewStreamUrl(infoItem.uri)) {
                        pendingItem = infoItem;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfoResult(
                                    DownloadResult result,
                                    DownloadResultStatus status) {
                                if (status == DownloadResultStatus.CANCELLED) {
                                    pendingItem = null;
                                    showingTrackInfo = false;
                                    removeDialog(PROGRESS_DLG);
                                } else {
                                    // A stream without a readable statistics page is remembered,
                                    // so it is not queried again.
                                    lastBadStreamUrl = status == DownloadResultStatus.ERROR ? infoItem.uri : null;
                                    // An error still opens the details dialog, filled with
                                    // whatever the result holds, after the toast.
                                    if (status == DownloadResultStatus.ERROR) {
                                        Toast.makeText(Audioplayer_1577561338_83a46feb82_d7e97d1852.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                    showTrackInfo(infoItem, result);
                                }
                            }

                        };
                        ShoutcastLookupTask shoutcastTask = new ShoutcastLookupTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(infoItem.uri);
                    } else {
                        showTrackInfo(infoItem, DownloadResult.empty());
                    }
                } else {
                    pendingItem = infoItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        
                        @Override
                        public void onTrackInfoResult(
                                DownloadResult result, 
                                DownloadResultStatus status) {
                            if (status == DownloadResultStatus.CANCELLED) {
                                pendingItem = null;
                                showingTrackInfo = false;
                                removeDialog(PROGRESS_DLG);
                            } else {
                                // A file lookup clears the remembered bad stream URL.
                                lastBadStreamUrl = null;
                                if (status == DownloadResultStatus.ERROR) {
                                    Toast.makeText(Audioplayer_1577561338_83a46feb82_d7e97d1852.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                                showTrackInfo(infoItem, result);
                            }
                        }
                        
                    };
                    // Asset paths are relative to the playlist's audio folder: folder "music" and
                    // URI "a.mp3" give "music/a.mp3"; an empty folder leaves the URI alone.
                    if (infoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String toUri = infoItem.uri;
                            String folderName = playlist.audioFolder;
                            if (folderName != null && !"".equals(folderName)) {
                                toUri = folderName + "/" + toUri;
                            }
                            // AssetManager.openFd fails with an IOException when the asset is
                            // missing or stored compressed.
                            assetTask.execute(getAssets().openFd(toUri));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // The failure path clears state as a result would, then closes the
                            // spinner and shows a toast naming the track.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DLG);
                                        String error = getString(
                                                R.string.get_track_metadata_error,
                                                infoItem.title
                                        );
                                        if (error != null && !error.isEmpty()) {
                                            Toast.makeText(
                                                    Audioplayer_1577561338_83a46feb82_d7e97d1852.this,
                                                    error,
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(infoItem.uri);
                    }
                }
            } else {
                // With no item, for example a progress dialog restored without one, the spinner is
                // removed and a toast shows the error text with an empty track name.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DLG);
                            String error = getString(
                                    R.string.get_track_metadata_error,
                                    ""
                            );
                            if (error != null && !error.isEmpty()) {
                                Toast.makeText(
                                        Audioplayer_1577561338_83a46feb82_d7e97d1852.this,
                                        error,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes; anything other
     * than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int selectedId = -1;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        selectedId = -1;
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound request after the storage prompt, using pendingTrackIndex since the
     * callback carries only the code. A denial or an empty result does nothing. The stored request
     * is cleared afterwards whatever the code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_FROM_TRACK:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_FROM_TRACK:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_FROM_TRACK:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back after being stopped, an expandable list is refreshed: EXPANDED status triggers a new
     * expand, SAVED a load with the one-day max age, and other statuses do nothing. The ad state
     * is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetState();

            PlaylistStatus managerStatus = 
                    Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.getStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (managerStatus == PlaylistStatus.SAVED) {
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
    
    /**
     * retainingInstance is set here and reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves dialog state and title for onCreate to restore. The scroll position is read from the
     * open details dialog; when none is open it is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
           View view = trackInfoView.findViewById(R.id.scrollview);
           if (view != null) {
               trackInfoScrollY = view.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
           }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action, creating it if needed, unless a bind is already
     * made or pending, then registers the three receivers, each once, and syncs the controls.
     * Broadcasts sent while stopped are missed; refreshPlayerUi reads the current state from the
     * service instead.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startService = new Intent("com.ixlerel.dev2092.app54522.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver  != null) {
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev2092.app54522.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577561338_83a46feb82_d7e97d1852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is still loading or expanding, cancels the cache
     * sync, unbinds if bound or binding, unregisters the receivers and drops cached views, which
     * are looked up again next time. The refresh progress is hidden last.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1577561338_83a46feb82_d7e97d1852_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next start finds fresh views instead of reusing these.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background as it was; the overlay color, possibly -1,
     * goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int overlayColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(overlayColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * One Toast instance is reused, so quick successive taps update its text instead of queueing a
     * new toast each time.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
