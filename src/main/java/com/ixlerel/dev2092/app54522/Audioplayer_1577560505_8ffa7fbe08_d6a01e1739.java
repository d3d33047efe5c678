/*
 * Shows a list of tracks and plays them through a bound AudioService, keeping the seek bar, time
 * readouts, title and play/pause buttons in step with the service's state. The list comes from one
 * of two places: it is built directly from resource arrays, or, when those arrays make it
 * expandable, it is loaded or expanded by the playlist manager service and delivered through
 * PlaylistManagerReceiver. onStart binds the player service and registers three local broadcast
 * receivers; onStop saves an expandable playlist, unbinds and unregisters them. Both the activity
 * and the service hold a Playlist, and isCurrentTrackActive decides whether previous, next and
 * seeking act on the service or only move the local playlist's index. Shuffle and repeat modes are
 * written to shared preferences and pushed to both playlists, while the track context menu leads
 * to sound setting, sharing, downloads through the cache service and a track info dialog filled by
 * background tasks.
 */
package com.ixlerel.dev2092.app54522;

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
import android.content.res.AssetFileDescriptor;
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
 * Audio player for local files and Internet radio / audio streams.
 */
public class Audioplayer_1577560505_8ffa7fbe08_d6a01e1739 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * -1 means not looked up yet. onCreate resolves it through AppLabels, and the share texts fall
     * back to that label when a track gives no text.
     */
    int appLabelId = -1;
    /**
     * Set by onToolbarSwatchReady from a non -1 swatch background and painted onto the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and it is compared
     * with the no_track string to decide whether the service's now-playing text may replace it.
     */
    private String statusText;

    /**
     * Track index from the AutoPlayTrack intent extra, where -1 means none. Whichever runs first
     * with a bound service and a playlist, onServiceConnected or refreshTrackList, plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code (1, 2 or 3) and playlist position of a sound request that waits for a
     * permission answer. The permission callbacks receive only the code, so the position is read
     * back from here. Both fields return to -1 once the request is carried out, refused or
     * cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is reused by showToast, which only changes its text and shows it again for
     * each message.
     */
    private Toast toast = null;
    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Both colors start as translucent white until applyThemeColors resolves them from the toolbar
     * theme or from the swatch text color.
     */
    private int primaryTextColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound is set only in onServiceConnected. bindPending marks a bindService call whose
     * connection may not have arrived yet, so onStart does not bind a second time and onStop still
     * unbinds it.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Taken from the binder in onServiceConnected; null before that and again after onDestroy.
     * Most uses check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * These flags are all true here. Each one gates both the matching context menu entry and its
     * handler, and shareMenuVisible decides whether the toolbar share action is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private static boolean initialized = true;
    /**
     * Used by isParentReachable with the "material" theme name.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Service connections.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder and refreshes the controls. It then reconciles the two
        // playlists: if the service already holds a non-empty playlist that isSamePlaylist with
        // ours, ours is replaced by the service's instance; if the service has none, ours is
        // handed over. Finally a pending auto-play index, or else a pending play-first request, is
        // started, and the mode icons are redrawn.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls first show whatever state
            // the service already has.
            updatePlayerControls();

            // A track of this playlist that is already paused starts the time blink right away, so
            // a screen reopened while paused shows the blinking time without waiting for a state
            // broadcast.
            if (audioService != null && isCurrentTrackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Without a local playlist nothing is handed over. The pending auto-play values then
            // stay set, and refreshTrackList uses them once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // Adopting the service's own instance makes both sides work on one object, so
                    // the current index and player state the service changes are what the list
                    // adapter shows.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(activePlaylist);
                        }
                    }

                } else {
                    // Service has no playlist, set it now.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit auto-play index takes precedence over the play-first flag. Both are
                // cleared so that refreshTrackList does not start the same playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;

                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // Drawn last because getShuffleMode and getRepeatMode can fall back to the service's
            // modes, which are only reachable now.
            updateModeIndicators();
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is first switched to the shared audio_cache.dat file, and
     * only then is this screen's own cache file merged into it. On disconnect the connected flag
     * and the holder are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheConnected = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            cacheItemHolder = null;
        }
    };
    private CacheItemHolder cacheItemHolder;

    /**
     * Requests that the first track play once both the service and the playlist are ready.
     * onCreate clears it, and each play path clears it after use.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to build. It
     * chooses between loading or expanding and building locally in onCreate, and it decides
     * whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * The playlist associated with this activity.
     */
    private Playlist playlist;

    /**
     * UI elements
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Holds the refresh menu item only while the options menu keeps it; it is null when the item
     * is removed or the menu has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be showing even though the menu item did not exist
     * yet; onCreateOptionsMenu then shows it once the item is there. It is saved across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item at all. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    private TextView trackTitleView;

    private SeekBar progressBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the next blink step applies; it flips on every step.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity on the main thread. It is used to post dialog and toast work that
     * the track info callbacks trigger.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation read in onCreate.
     */
    private int lastRotation = -1;

    // Cache.
    private CacheSyncTask cacheTask;
    private boolean cacheConnected;

    /**
     * The runnable flips the current-time view between visible and invisible and toggles
     * blinkVisible, so a paused track's time blinks. resetTimeBlink stops it and leaves the view
     * visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Copies the service position into the seek bar and the time text, then posts itself again one
     * second later while the service is playing. Once playback stops, or once onStop clears
     * progressBar, it is no longer posted; updatePlayerControls and the Playing broadcast start it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service could not report a position, so the time reads 0:00.
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    // Could not get a position.
                    progressBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved while the dialog is showing and
     * applied by a posted scrollTo in onPrepareDialog, so a recreated dialog opens at the same
     * place.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. It is saved and restored
     * so that onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;

    // Contents of the track info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose track info is being loaded.
    AudioItem pendingTrackInfoItem;

    /**
     * The running info lookup task. Cancelling the progress dialog and onDestroy stop it, and
     * showTrackInfo clears it once a result is in.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * URI of the last stream whose statistics lookup failed. It is saved across recreation, and
     * isNewStreamUrl compares against it so that the same stream next shows its basic info without
     * a new query.
     */
    volatile String lastBadStreamUrl;

    /**
     * Builds the share or "listening to" text. For example, title "Song", album "Best", year
     * "1999" gives "Song (Best, 1999)". Artist only gives "Song (Bob)". A remote item also gets
     * its URI appended after a space. Without a title, only the URI is used. The result is passed
     * through the listening_to format string; with neither, it is empty.
     */
    private String formatNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Add parenthesis.
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        // Without an album the artist leads. For example, title "Song", artist
                        // "Bob" and year "1999" give "Song (Bob, 1999)", and year "1999" alone
                        // gives "Song (1999)".
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            // Has year only.
                            text += year;
                        }
                    }

                    text += ")";
                }

                // A remote item gets its URI even without any tags. For example, "Song" becomes
                // "Song" followed by a space and the URI.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

            } else {
                // Without a title only the URI is used. An item with neither leaves the text
                // empty, and the method then returns an empty string instead of a formatted one.
                String id = item.uri;
                boolean hasId = id != null && id.length() > 0;
                if (hasId) {
                    text = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped in listening_to. Callers test for the empty result and
        // substitute the app label text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The request is stored in the pending fields before anything else, because the dialog
     * listeners and onRequestPermissionsResult can only find the track position there.
     */
    private void setAsSoundWithPermission(int soundRequest, int trackIndex) {
        // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
        // If access is granted, the sound is set right away. Otherwise, permission is
        // requested and onRequestPermissionsResult() sets the sound once it is granted.
        pendingPermissionType = soundRequest;
        pendingPermissionIndex = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the storage permission is checked here; callers check the system write-settings
        // permission before this method is reached.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK.
                                        ActivityCompat.requestPermissions(Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                },
                                                pendingPermissionType);
                                        break;
                                    default:
                                        // Cancel this request.
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Aborted request.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );

            } else {
                // Request permission now and handle the result in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        soundRequest);
            }

        } else {
            // Permission has already been granted.
            // Set the sound right now.
            switch (soundRequest) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset the permission types and track index.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks through a confirm dialog for the permission to change system settings. OK opens the
     * system's write-settings screen for this package with request code 50, and onActivityResult
     * continues the stored request from there. The other button or a cancel clears it.
     */
    private void requestWriteSettingsForSound(int soundRequest, int trackIndex) {
        pendingPermissionType = soundRequest;
        pendingPermissionIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission.
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                settingsIntent.setData(Uri.parse("package:com.ixlerel.dev2092.app54522"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE for OK). Back and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 comes back from the write-settings screen. The grant is read again through
     * canWriteSystemSettings rather than from resultCode. If it is granted and a request is still
     * pending, the storage permission step follows, which can set the sound right away.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    // Permission granted.
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    // Aborted request.
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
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
     * Dispatches the music control buttons by view id. Play, pause and stop go to the service as
     * intents and do nothing before the service is bound. Previous and next go to the service only
     * while it plays this playlist, and otherwise move the local playlist's index and redraw the
     * list. Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Playlist workingPlaylist;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Always make sure the service has a playlist.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // Start service with an intent to immediately play a track.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The playlist's current index picks the track to play; without a playlist, index
                // 0 is sent.
                playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();

                return;
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent playPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playPauseIntent);
                return;
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return;
            }

        } else if (viewId == R.id.prev) {
            // When the service plays another playlist, previous only moves this list's current
            // index and does not start playback.
            if (isCurrentTrackActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;

            } else {
                workingPlaylist = playlist;
                if (workingPlaylist != null) {
                    workingPlaylist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }

        } else if (viewId == R.id.next) {
            if (isCurrentTrackActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;

            } else {
                workingPlaylist = playlist;
                if (workingPlaylist != null) {
                    // The advance is marked as a manual one, not as the end of a track.
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    workingPlaylist.next(reason);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with its own toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String shuffleToast;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                shuffleToast = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleToast = getString(R.string.audio_shuffle_is_off);
            }

            setPlaylistMode(shuffleMode, shuffleToast);
            return;

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and each step
            // shows a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }

            return;
        }
    }

    /**
     * Track context menu selection.
     *
     * @param item the menu item
     * @return true if the selection is handled, false to check for other handlers
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        Intent navToIntent = null;
        int position = item.getItemId();

        // Context menu item IDs are their positions in the playlist.
        if (position != -1) {
            // The group id selects the action and the item id is the row. Groups 1 to 4 and 6 come
            // from onCreateTrackContextMenu; an unmatched group goes to the superclass.
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6: {
                    AudioItem audioItem;
                    // Returning true even without a playlist or item marks the selection as
                    // consumed, so no other handler runs.
                    if (playlist == null) {
                        return true;
                    }

                    audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        return true;
                    }

                    // The item is kept for onPrepareDialog, which starts the lookup when progress
                    // dialog 3 opens, and for onSaveInstanceState while the lookup runs.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                    break;
                }

                case 1:
                    // Each sound type first needs the system write-settings permission; with it
                    // granted, setAsSoundWithPermission goes on to check storage access. A type
                    // that is not allowed is ignored without a message.
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            setAsSoundWithPermission(1, position);

                        } else {
                            requestWriteSettingsForSound(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            setAsSoundWithPermission(2, position);

                        } else {
                            requestWriteSettingsForSound(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            setAsSoundWithPermission(3, position);

                        } else {
                            requestWriteSettingsForSound(3, position);
                        }
                    }
                    break;

                case 4: {
                    // The share text comes from the chosen row, not from the track that is
                    // playing. For example, an item with neither title nor URI shares listening_to
                    // with the app label instead.
                    if (shareAllowed) {
                        intent = null;

                        AudioItem playlistItem = null;
                        if (playlist != null) {
                            playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String songText = formatNowPlayingText(playlistItem);
                                if (songText.length() == 0) {
                                    songText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }

                                intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, songText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Both groups play the chosen row, just as a tap on the row does.
                case 14:
                case 15:
                    playTrackAt(position);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    // Pause only applies when the chosen row is the service's current track in the
                    // same playlist; any other row sends nothing.
                    boolean currentTrackChosen = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                currentTrackChosen = true;
                            }
                        }
                    }

                    if (!currentTrackChosen) {
                        break;
                    }

                    // The intent is sent after the switch by the shared navToIntent check.
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    navToIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    break;
                }

                case 17: {
                    // Stop

                    boolean currentTrackSelected = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                currentTrackSelected = true;
                            }
                        }
                    }

                    if (!currentTrackSelected) {
                        break;
                    }

                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    navToIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    break;
                }

                // For the service's current track this seeks back to 0. In both cases a bound
                // cache service sets the item's priority to 0, and the list is redrawn only if
                // something was done.
                case 18: {
                    boolean needsUpdate = false;
                    if (audioService != null && playlist != null) {

                        boolean currentTrackSelected = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                currentTrackSelected = true;
                            }
                        }

                        if (currentTrackSelected) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getItemKey(position), 0);
                            }

                            needsUpdate = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemKey(position), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 11: {
                    // Download the track and play it when the download completes.
                    Intent syncIntent;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            if (!trackItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). Extras do not count when PendingIntents are
                                // matched, so this keeps one track's request from taking over
                                // another's.
                                final int trackSerial = RequestCodes.next();
                                Playlist workingPlaylist = playlist;
                                String trackTitle = trackItem.title;
                                // When fired after the download, this starts AudioService with a
                                // play action for this position, marked with the playlist's id,
                                // the playlist manager prefix and the title.
                                Intent autoplayIntent = new Intent("com.ixlerel.dev2092.app54522.audio.action.PLAY", null, this, AudioService.class);
                                autoplayIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", position);
                                autoplayIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
                                if (workingPlaylist != null) {
                                    // Mark the intent with the current playlist's ID.
                                    String id = workingPlaylist.id;
                                    autoplayIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_ID", id);
                                }
                                autoplayIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    autoplayIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TITLE", trackTitle);
                                }

                                Intent loadIntent;
                                loadIntent = Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.buildLoadIntent(this,
                                        "Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_playlist.json");
                                // A nested PendingIntent that asks the playlist manager to load
                                // the saved playlist file, so the service can rebuild the playlist
                                // when the play intent arrives.
                                PendingIntent loadPendingIntent = PendingIntent
                                        .getService(this, RequestCodes.next(), loadIntent, 0);
                                autoplayIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent autoplayPendingIntent = PendingIntent
                                        .getService(this, trackSerial, autoplayIntent, 0);

                                // With the cache service bound, the download is queued on it
                                // directly; otherwise the cache service is started with a download
                                // intent that carries the same URI and autoplay PendingIntent.
                                if (autoplayPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(trackItem.uri, false, true, autoplayPendingIntent);
                                    } else {
                                        // The cache service is started to handle the download request.
                                        syncIntent = new Intent("com.ixlerel.dev2092.app54522.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        syncIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", trackItem.uri);
                                        syncIntent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", true);
                                        syncIntent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                        startService(syncIntent);
                                    }

                                    buildAnalyticsEventName();
                                    getActivityTitleForAnalytics();

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Request download only.
                    Intent syncIntent;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            // Live streams are never downloaded, even when the item reports itself
                            // as downloadable.
                            if (!trackItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    // The cache service is started to handle the download request.
                                    syncIntent = new Intent("com.ixlerel.dev2092.app54522.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    syncIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", trackItem.uri);
                                    syncIntent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", false);
                                    startService(syncIntent);

                                } else {
                                    audioCacheService.downloadFile(trackItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete from cache.
                    Intent syncIntent;
                    // Deletion works with or without a bound cache service: an intent starts the
                    // service when there is no binding.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                syncIntent = new Intent("com.ixlerel.dev2092.app54522.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                syncIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", trackItem.uri);
                                startService(syncIntent);

                            } else {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    // Cancel a download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Only pause and stop produce an intent for the service; every handled group returns
            // true either way.
            if (navToIntent != null) {
                startService(navToIntent);
                return true;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls, restores dialog, title and refresh state, and then sets up the playlist.
     * With the playlist manager idle, an expandable playlist is loaded from its saved file if
     * fresh enough, and otherwise a playlist is built here from the resource arrays. With the
     * manager busy, its result arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // The inflated layout is not assigned.
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility on each state change.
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

        ImageButton control;
        control = (ImageButton) findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        // The list gets its adapter later, from refreshTrackList.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);


        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Marks a recreation that happened in the middle of a track info lookup.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The track info fields are restored so that onPrepareDialog can refill a dialog the
            // system shows again.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            // Restore the contents of the track information dialog.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text comes back before the service connects, so the bar does not go blank
            // in between.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored before the menu is built, so onCreateOptionsMenu can
            // keep the item and show its progress.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Initialize from incoming intent.
        if (intent != null) {
            // A launching intent can ask for a track to play once the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset the play-first flag.
        playFirstPending = false;

        // While the manager is idle, this screen chooses the playlist source itself; otherwise the
        // work already running is waited for.
        if (!Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_types,
                    R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist if it is less than a day old,
                // or whatever is saved when restoring a dialog.
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0 : 24l * 60 * 60 * 1000;
                // 24l * 60 * 60 * 1000 is 86,400,000 ms. A maximum age of 0 is passed while a
                // track info dialog or lookup is being restored.
                loadPlaylistIfFresh(maxAgeMillis);

            } else {
                // Build an asset-based playlist for this activity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is given to the playlist that expandPlaylist prepares.
                builder.id = "Audioplayer_1577560505_8ffa7fbe08_d6a01e1739/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(
                                this,
                                R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_files,
                                R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_titles,
                                R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_descriptions,
                                R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_types);
                // The modes come from the stored preferences first, so a rebuilt list keeps the
                // user's shuffle and repeat choice.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // No service may be bound yet, so refreshTrackList only sets up the adapter and
                // scroll position; playback waits for onServiceConnected.
                refreshTrackList();
            }

        } else {
            // On recreation the restored flags are kept; only a first launch works out
            // expandability while the manager is busy.
            if (savedInstanceState == null) {
                // Activity being launched for the first time.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_types,
                        R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_files);
            }

            if (Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress while the playlist is still being expanded.
                showRefreshAction();
            }
        }

        // Handle the audio volume keys to adjust only the music stream for this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Only the rotation is stored; a null display leaves -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set initial control colors.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Id 3 is an indeterminate progress dialog shown while track
     * info loads, and id 2 is the info dialog, whose view onPrepareDialog fills each time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                // Progress dialog while the track info is loading.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress stops a running loader, forgets the pending item and
                // removes the dialog, so the next request builds it afresh. Without a loader the
                // dialog just closes.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            // Cancel the loader task if it is running.
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Track info dialog.
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container; the
                // view is kept in trackInfoView for onPrepareDialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so the dialog is not saved
                                // as showing.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items from the flags.
     * A refresh progress requested before the menu existed is shown now that refreshMenuItem is
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = null;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept only when shareMenuVisible is set.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                // The share item is forced into the toolbar with its icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh action item only if it is needed.
        boolean spinning = refreshSpinning;
        // Only an expandable playlist keeps the refresh item; otherwise refreshMenuItem is cleared
        // so showRefreshAction just records its request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (spinning) {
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
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops a running info lookup and forgets its item so that no dialog work follows. Clearing
     * audioService makes the service checks in the receivers and in progressUpdater find no
     * service.
     */
    @Override
    public void onDestroy() {
        // Cancel any pending track info load.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Returning true marks an item as consumed; the shuffle items and
     * the repeat items without a playlist fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist workingPlaylist;
        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            // isCurrentTrackActive guarantees a non-null playlist before its index is read, and
            // the index is also checked to be valid before scrolling.
            if (isCurrentTrackActive() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                trackList.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            // Handled.
            return true;

        } else if (itemId == R.id.refresh) {
            // The visible row is saved first, so that refreshTrackList can scroll back to it once
            // the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();

            buildAnalyticsEventName();
            getActivityTitleForAnalytics();

            // Handled.
            return true;

        } else if (itemId == R.id.shuffle_mode_off) {
            // Menu choices pass a null toast, which setPlaylistMode and setRepeatMode skip; the
            // menu's check mark shows the new mode instead.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String shuffleToast = null;
            setPlaylistMode(shuffleMode, shuffleToast);

        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            String shuffleToast = null;
            setPlaylistMode(shuffleMode, shuffleToast);

        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat items need a playlist here; without one they fall through to the
            // superclass.
            workingPlaylist = playlist;
            if (workingPlaylist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                String repeatToast = null;
                setRepeatMode(repeatMode, repeatToast);
                return true;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            workingPlaylist = playlist;
            if (workingPlaylist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                String repeatToast = null;
                setRepeatMode(repeatMode, repeatToast);
                return true;
            }

        } else if (itemId == R.id.repeat_mode_all) {
            workingPlaylist = playlist;
            if (workingPlaylist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                String repeatToast = null;
                setRepeatMode(repeatMode, repeatToast);
                return true;
            }

        } else if (itemId == R.id.stop) {
            // Stop is sent even when the service plays another playlist, and the item counts as
            // handled without a service too.
            if (audioService != null) {
                // Pass the stop command on to the service.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return true;

        } else if (itemId == R.id.share) {
            // getShareText prefers what the service is playing; see that method for the fallbacks.
            String shareText = getShareText();

            Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row together with the playlist's player state and current
     * index.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For id 2, fills each section of the info view from the trackInfo fields and hides its
     * heading, divider and text when the field is empty. For id 3, starts the lookup for
     * pendingTrackInfoItem: a live stream through ShoutcastLookupTask unless it failed last time,
     * an asset through AssetTrackInfoTask, and anything else through RemoteTrackInfoTask. Each
     * result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // Title.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text rather than a
                    // blank line.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                // Artist, album, year, statistics and description all follow the same pattern: the
                // heading, the divider and the text are shown together or hidden together.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasArtist) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasAlbum) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(album);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                boolean hasYear = year != null && year.length() > 0;
                if (hasYear) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(year);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasShoutcast) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(shoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                boolean hasDescription = description != null && description.length() > 0;
                if (hasDescription) {

                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(description);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new description has been
                        // laid out and the scroll range includes it.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }

            /*
             * Live streams query the listener statistics; other tracks read their
             * info from an asset or a file.
             */
        } else if (id == 3) {
            // Without a pending item, for example after a cancel, a posted runnable closes the
            // progress dialog and shows an error toast.
            final AudioItem trackInfoItem = pendingTrackInfoItem;

            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // A stream is only queried when its URI differs from lastBadStreamUrl. Otherwise
                    // the basic info is shown straight away.
                    if (isNewStreamUrl(trackInfoItem.uri)) {
                        // The item stays pending while the task runs, so onSaveInstanceState can
                        // keep it.
                        pendingTrackInfoItem = trackInfoItem;

                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoResult(DownloadResult info) {
                                showTrackInfo(trackInfoItem, info);
                            }

                            @Override
                            public void onTrackInfoResult(DownloadResult info, DownloadResultStatus status) {
                                // A stream without a readable statistics page is remembered, so
                                // it is not queried again.
                                if (status == DownloadResultStatus.ERROR) {
                                    lastBadStreamUrl = trackInfoItem.uri;
                                    showToast(getString(R.string.unable_to_get_track_info));
                                }
                                // After the local handling, the interface's default handling for
                                // the result and status runs.
                                TrackInfoListener.super.onTrackInfoResult(info, status);
                            }
                        };

                        ShoutcastLookupTask task = new ShoutcastLookupTask(callback);
                        trackInfoLoader = task;
                        task.execute(trackInfoItem.uri);
                        return;
                    }

                    // Show the basic info without querying the stream.
                    showTrackInfo(trackInfoItem, DownloadResult.empty());
                    return;
                }

                // Start the asynchronous task.
                pendingTrackInfoItem = trackInfoItem;

                TrackInfoListener trackInfoCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoResult(DownloadResult result) {
                        showTrackInfo(trackInfoItem, result);
                    }

                    @Override
                    public void onTrackInfoResult(DownloadResult result, DownloadResultStatus status) {
                        if (status == DownloadResultStatus.ERROR) {
                            showToast(getString(R.string.unable_to_get_track_info));
                        }
                        TrackInfoListener.super.onTrackInfoResult(result, status);
                    }
                };

                // Assets are read through a file descriptor opened here on the calling thread; the
                // task receives the descriptor, not a path.
                if (trackInfoItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                    trackInfoLoader = task;
                    try {
                        String currentFilePath = trackInfoItem.uri;

                        // The asset path is the playlist folder plus the file. For example, folder
                        // "music" and "a.mp3" give "music/a.mp3". Without a folder, the file name
                        // alone is used, as while the playlist is still loading.
                        String parentPath = playlist != null ? playlist.audioFolder : null;
                        String assetPath = parentPath != null && !"".equals(parentPath)
                                ? parentPath + "/" + currentFilePath : currentFilePath;

                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the error path below.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(afd);
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither a live stream nor an asset is read from its URI.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoCallback);
                trackInfoLoader = task;
                task.execute(trackInfoItem.uri);
                return;
            }

            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the current shuffle and repeat
     * modes. Any shuffle mode other than SEQUENTIAL checks the "on" item, and any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;

                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                item = shuffleModeMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = repeatModeMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAsSoundWithPermission, and the track position is read from
     * the pending field. An empty grantResults array, as for an interrupted request, counts as
     * refused. Other codes go to the superclass, and the pending fields are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear other permission parameters.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * When the screen comes back, an expandable playlist is synced with the manager's status: an
     * EXPANDED playlist is expanded again, and a SAVED one is reloaded if it is at most 86,400,000
     * ms (one day) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetState();
            PlaylistStatus status;
            status = Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is at most a day old.
                loadPlaylistIfFresh(24l * 60l * 60 * 1000);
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
     * Marks a retained configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog state and the playlist flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a lookup is pending. onCreate reads it back and then loads the saved
        // playlist with a maximum age of 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);

        // If a dialog was open, save the contents in case the activity
        // or process gets destroyed.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise no value is
        // stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog texts are saved even when no dialog is open, so a later showDialog(2) after
        // recreation has content.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player service unless it is bound or a bind is pending,
     * registers each receiver once (a null field means not registered), and shows the controls for
     * whatever service is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending is set before bindService, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixlerel.dev2092.app54522.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app54522.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev2092.app54522.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Show the current state of the audio service.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is still loading or expanding it.
        if (playlistExpandable && !Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled; doInBackground checks isCancelled on each item and
        // stops early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An established binding and a bind still pending are both released.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that they are looked up again. With progressBar null,
        // progressUpdater stops posting itself.
        trackTitleView = null;
        progressBar = null;

        // The refresh progress stops showing; a running expansion is not cancelled by this.
        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color, so only the text colors are applied, and
     * applyThemeColors treats a -1 text color as a request to use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bkgdColor, int textColor) {
        if (bkgdColor != -1) {
            toolbarColor = bkgdColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise refreshSpinning
     * records the request, for example when onCreate runs while the manager is still expanding,
     * and onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any recorded request, so a menu built
     * afterwards shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Sync the playback UI with the audio service's current state.
     */
    private void updatePlayerControls() {
        // Looked up again on each call because onStop drops the cached seek bar.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isCurrentTrackActive()) {
                progressBar.setEnabled(true);
                // Duration and position are read only once the service reports a prepared player;
                // before that the bar stays at 0.
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is set, or the status is the no_track text. A message set
                    // earlier, such as an error, is kept otherwise.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    String positionText;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        positionText = TimeFormatter.format(pos);
                    } else {
                        progressBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    pos = audioService.getDuration();
                    positionText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                    setTotalTimeText(positionText);

                    // The one-second progress loop is started only for a playing track; a paused
                    // track keeps its shown position.
                    if (audioService.isPlaying()) {
                        // Update the progress bar timer.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    progressBar.setProgress(0);
                }

                // The listener checks isCurrentTrackActive again because the service may move to
                // another playlist after it is set. A drag only seeks while this playlist plays,
                // but the time text follows the thumb either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentTrackActive()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Disable the widget until a track of this playlist is active.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            // The list is redrawn once the controls are reset to the no-track state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Audio list item click to play.
     */
    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menus.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Adds one entry per allowed action, with the action as the group id and the row as the
        // item id; onContextItemSelected reads that pair back. Positions outside the playlist get
        // no menu entries.
        if (playlist == null) {
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

        } else {
            // The position is outside the playlist.
            return;
        }

        // The track info entry is offered only for a row that has an item; otherwise the header
        // falls back to a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; the notification, alarm and share entries
        // depend only on their flags.
        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Redraws both mode buttons from the preferences, falling back to the playlist or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Hands the manager a playlist that has only its id, source, modes and owner set, then asks it
     * to expand the resource arrays into it and save the result to the JSON file. The built
     * playlist comes back through PLAYLIST_EXPANDED and getSharedPlaylist, and the refresh
     * progress shows until then.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1577560505_8ffa7fbe08_d6a01e1739/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.setSharedPlaylist(builder.build());

        playlistIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_files);
        playlistIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_titles);
        playlistIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_descriptions);
        playlistIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_types);
        playlistIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_playlist.json");

        // The manager also writes the expanded playlist to the named file, which later loads with
        // loadPlaylistIfFresh.
        playlistIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // Show the refresh progress while the playlist expands.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise hands the current playlist to it, then
     * restores the saved scroll row. A pending auto-play index, or else a pending play-first
     * request, is started only if the service is stopped, or paused on another playlist, so a
     * track already playing or paused here is left alone.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1577560505_8ffa7fbe08_d6a01e1739);
            trackList.setAdapter(listAdapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a bound service or a playlist, the pending values stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // The index is used once: it is cleared even when the service's state kept it from
                // playing.
                autoPlayTrack = -1;

            } else {
                if (!playFirstPending) {
                    return;
                }

                Playlist activePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            playFirstPending = false;
        }
    }

    /**
     * Access the shared preferences of the audio activities.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlerel.dev2092.app54522.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, else the playlist's or the service's, else OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatModePref();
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
     * Returns the saved shuffle mode, else the playlist's or the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = readShuffleModePref();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;

            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();

            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Returns the stored name, or OFF when nothing is stored, so getRepeatMode falls back to the
     * playlist or the service only when no preferences object is returned. valueOf accepts only
     * exact RepeatMode constant names.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same scheme as the repeat mode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row that saveListPosition stored in this activity's own preferences, or to
     * row 0 when none is stored.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (listLayoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Store the player state and the current track index.
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);

                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known, this screen has a playlist, and isSamePlaylist says the
     * service plays that playlist. Seeking, previous, next and the state broadcasts depend on it.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the local index first, then fetches the item through the adapter; without an adapter
     * or item, or without a service, no play intent is sent. The playlist is handed to the service
     * before the intent so that the index refers to it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter must already exist, because refreshTrackList creates it; the item is looked
        // up through it by position.
        PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem;
        if (listAdapter != null) {
            audioItem = (AudioItem) listAdapter.getItem(index);

        } else {
            audioItem = null;
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", index);
                startService(playIntent);

                // The track title view is looked up again when it is next set.
                trackTitleView = null;

                // While the connection is not up, the same play intent is also used to bind. The
                // controls then refresh from onServiceConnected instead of right away.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);

                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        // The playlist travels through setSharedPlaylist, not as an extra; the intent only names
        // the file to write.
        Intent saveIntent = new Intent(
                "com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.class);

        saveIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_playlist.json");
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds the fixed event name: "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String buildAnalyticsEventName() {
        String activityId = "Audio";
        String eventName = activityId.toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Set the indicated track as a ringtone, notification or alarm sound
     * through the SetRingtoneService.
     *
     * @param trackIndex   index into the current playlist
     * @param ringtoneType the RingtoneManager sound type
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // The checks run in order: external storage, playlist, a valid item, not a live stream,
        // and telephony for ringtones. The first one that fails shows its toast and ends the
        // request.
        if (!isExternalStorageMounted()) {
            // External storage isn't mounted.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone needs telephony; notification and alarm sounds can be set without it.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist's audio folder and the sound type,
        // and does the actual work.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        serviceIntent.putExtra("com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Looks the view up once and then reuses it; the text is dropped while the view does not
     * exist.
     */
    private void setCurrentTimeText(String txt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(txt);
        }
    }

    private void setTotalTimeText(String txt) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(txt);
        }
    }

    private boolean canWriteSystemSettings() {
        // The write settings permission must be granted explicitly from API 23 (Marshmallow) on.
        boolean canWriteSettings = true;
        // Before that, the permission is granted at install time, so the value stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * statusText is updated even when the view is not found, so the text is still saved and
     * compared later.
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
     * Stops the blink and makes the time visible, whichever phase the blink stopped in.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            // Reset the time display.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Apply the text color to the music controls; -1 takes it from the toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, theme));
            }

        } else {
            this.primaryTextColor = textColor;
        }

        // The accent starts as the primary color and becomes the theme's secondary text color when
        // a toolbar theme resolves. Shuffle and repeat are tinted with the accent, which the icon
        // updates use for their "off" state.
        this.accentColor = this.primaryTextColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, theme), this.primaryTextColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryTextColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryTextColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryTextColor);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the icon, and stores it
     * under REPEAT_MODE, which getRepeatMode reads first. The toast appears only for non-empty
     * text, so menu choices, which pass null, show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon in the primary
     * color, and ALL_TRACKS the repeat icon in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int colorId;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = accentColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryTextColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = primaryTextColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it and redrawing the list when it is turned
     * on. The service's playlist gets the same mode and is shuffled only when hasSameOrder reports
     * an order different from the local one. Switching to SEQUENTIAL only changes the mode field
     * and does not restore the earlier order here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The adapter must exist here, since the shuffled order is shown right away.
                trackList.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = true;
                if (playlist != null) {
                    mustShuffle = !activePlaylist.hasSameOrder(playlist);
                }
                if (mustShuffle) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", playlistMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color. SHUFFLE keeps the current drawable
     * and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        int colorId;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = accentColor;
                    break;

                case SHUFFLE:
                    colorId = primaryTextColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores null or empty text and reuses one Toast for every message.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis.
     * PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the playlist, and
     * PLAYLIST_NOT_LOADED expands it instead.
     */
    private void loadPlaylistIfFresh(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the loader and the pending item at once, then posts to the UI thread to close the
     * progress dialog, fill the trackInfo fields and show the info dialog.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final DownloadResult listenerStats) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // First, remove the progress dialog.
                    removeDialog(3);

                    String description = "";
                    // empty() is compared by identity, as a marker for "no statistics". Only a
                    // live stream has statistics; a file's lookup brings its tags.
                    boolean found = listenerStats != null && listenerStats != DownloadResult.empty();
                    // For a live stream with statistics and a song title "X", the title becomes
                    // the item title, two line breaks, then "X"; the description lists online
                    // status, listeners, peak, maximum and bitrate, one per line.
                    if (found && trackInfoItem.type.isLiveStream()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = listenerStats.getSongTitle().length() > 0
                                ? (trackInfoItem.title + newLine + newLine + listenerStats.getSongTitle())
                                : trackInfoItem.title;

                        // Any non-zero stream status counts as online.
                        String status = getString(listenerStats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description = status + newLine +
                                getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, listenerStats.bitrate);

                    } else {
                        trackInfoTitle = trackInfoItem.title;
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year come from the result only for a non-stream item with
                    // a real result; otherwise they are empty and their sections hide.
                    boolean hasTags = found && !trackInfoItem.type.isLiveStream();
                    trackInfoArtist = hasTags ? listenerStats.artist : "";
                    trackInfoAlbum = hasTags ? listenerStats.album : "";
                    trackInfoYear = hasTags ? listenerStats.year : "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStreamUrl(trackInfoItem.uri);
                }

            });
        }
    }

    /**
     * For example, with lastBadStreamUrl null every non-null URI counts as new; a null URI never
     * does.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Asks the cache service for the path of the given value and checks that the file exists. It
     * is false without a cache service or for null or empty input.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Hand the loaded playlist to the audio service, keeping the current track
     * and playback state when the service already plays the same playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // With no service or no new playlist nothing is handed over. A service without a playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepareMatching();
                // When the service's playlist does not match the old local one but is the same
                // playlist as the new one, the current position is carried over. If neither
                // relation holds, the method returns and the service keeps its own playlist.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new list holds the service's current
                    // item at that index. Otherwise the item is searched by identity and then by
                    // URI; for example, an item at 3 in the old list found by its URI at 5 gives
                    // index 5.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so the list shows what is
                // actually playing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Play and pause swap visibility. Pause shows only while this screen's playlist is playing, so
     * playback of another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = isPlaying && isCurrentTrackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prefers the service's now-playing text once a player is prepared, adding the URI of a remote
     * item; the no_track text does not count. Otherwise the playlist's current item is formatted,
     * and if nothing results, the app label is used.
     */
    private String getShareText() {
        String songText = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                songText = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (songText.length() > 0) songText += " ";
                songText += item.uri;
            }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Reached only when the service is missing or not prepared and the playlist has a
            // current index.
            AudioItem audioItem = playlist.getCurrentItem();
            songText = formatNowPlayingText(audioItem);
        }

        // For example, a prepared service with no text and a local item leaves the text empty, so
        // listening_to with the app label is shared.
        if (songText.length() == 0) {
            songText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
        }

        return songText;
    }

    /**
     * Receiver for audio player messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages about tracks of other playlists.
            if (!isCurrentTrackActive()) {
                return;
            }

            // Playing refreshes the whole control bar, which restarts the progress loop, and stops
            // the blink. Paused starts the blink. Preparing shows the new title and zeroes the
            // time. Stopped zeroes the bar and blanks any title other than the no_track text. The
            // list is redrawn after each state.
            if ("com.ixlerel.dev2092.app54522.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                if (state == AudioService.PlaybackState.Playing) {
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    resetTimeBlink();

                } else if (state == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }

                } else if (state == AudioService.PlaybackState.Preparing) {
                    if (audioService != null) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    if (progressBar != null) progressBar.setProgress(0);
                    setCurrentTimeText("0:00");

                } else if (state == AudioService.PlaybackState.Stopped) {
                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before being reset.
                    if (progressBar == null) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetTimeBlink();

                    // The no_track text is left as it is; any other title is blanked.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = "";
                        setTrackTitle(nowPlayingText);
                    }
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev2092.app54522.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.ixlerel.dev2092.app54522.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.ixlerel.dev2092.app54522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the no_track text. While the service is stopped,
                // new text replaces a real title with an empty one instead.
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.ixlerel.dev2092.app54522.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("com.ixlerel.dev2092.app54522.broadcast.ERROR".equals(action)) {
                // The error message takes the title line; there is no dialog for it.
                String message = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver for the SetRingtoneService messages; they are not acted on.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev2092.app54522.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED take the built playlist from
     * getSharedPlaylist, apply the stored modes, hand it to the service and refresh the list and
     * icons; LOADED also saves it again and refreshes the player controls. NOT_LOADED falls back
     * to expanding, and an ERROR with ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist, before it is replaced: true when the
                // service is bound and either has no playlist or plays this one.
                boolean serviceHasPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a shared static slot; a null there leaves the
                // current playlist unchanged.
                Playlist builtPlaylist = Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.getSharedPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();

                    // applyPlaylistToService has already set the index, and the service now gets
                    // the new instance even when it played the old one.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerControls();

                    if (audioService != null && isCurrentTrackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to a fresh expansion from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist builtPlaylist = Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.getSharedPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Hidden even when no playlist came back, so the progress does not keep spinning.
                hideRefreshAction();

            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; other statuses are ignored.
                String statusString = intent.getStringExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs the cache states of the playlist items with the player and the cached files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739 activity;

        /**
         * Walks the playlist items and corrects their cache entries, returning whether any entry
         * changed. With a service, an available entry whose file is gone is flagged unavailable, a
         * DOWNLOADED entry is flagged available or reset to NONE, QUEUED items are downloaded if
         * queueing is allowed, and other items' PLAYING or STREAMING entries become STOPPED. The
         * current item mirrors the player. Without a service, only the availability checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean buffered = false;

            Playlist workingPlaylist = activity.playlist;
            if (workingPlaylist != null && activity.audioCacheService != null) {
                // When auto-download is not allowed, every file check fails, so available entries
                // are flagged off and DOWNLOADED ones go back to NONE.
                boolean cacheEnabled = NetworkUtils.isAutoDownloadAllowed();
                boolean autoenqueue = NetworkUtils.isQueueDownloadAllowed();

                if (activity.audioService != null) {
                    Playlist activePlaylist = activity.audioService.getPlaylist();
                    boolean isAudioServicePlaylist = activity.playlist.isSamePlaylist(activePlaylist);
                    // The current-item tests are also guarded by isAudioServicePlaylist, so for
                    // another playlist every playing entry becomes STOPPED and none is mirrored.
                    AudioItem audioItem = isAudioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so a cancel from onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uriString = item.uri;
                        boolean isCurrentItem = item.isSameAs(audioItem);

                        boolean inCache = activity.audioCacheService.hasItem(uriString);
                        if (inCache) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                            // An entry marked available stays so only while its cached file can
                            // still be found.
                            if (cacheItem.available) {
                                boolean fileAvailable = false;
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                    fileAvailable = true;
                                }
                                if (!fileAvailable) {
                                    activity.audioCacheService.setItemFlag(uriString, false);
                                    buffered = true;
                                }

                            } else {
                                // A finished download becomes available when its file exists and
                                // goes back to NONE when it does not; both count as changes.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = false;
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        fileAvailable = true;
                                    }
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemFlag(uriString, true);

                                    } else {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }

                                    buffered = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // A queued item is downloaded only when queueing is allowed; live
                            // streams and items that cannot be downloaded stay queued.
                            if (autoenqueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }

                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // An entry still marked as playing or streaming becomes STOPPED
                                // unless it is the service's current item in this playlist.
                                boolean itemStopped = !isAudioServicePlaylist || !isCurrentItem;
                                if (itemStopped) {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    buffered = true;
                                }
                            }
                        }

                        // Mirror the player state on the current item.
                        if (isAudioServicePlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;

                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;

                            } else {
                                // A player that is neither playing nor paused leaves the current
                                // entry as it is.
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(uriString, newState);
                            buffered = true;
                        }

                    }

                } else {
                    // Without a service only availability is corrected; playback states are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;

                        boolean inCache = activity.audioCacheService.hasItem(key);
                        if (!inCache) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                        if (cacheItem.available) {
                            boolean fileAvailable = false;
                            if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                fileAvailable = true;
                            }
                            if (!fileAvailable) {
                                activity.audioCacheService.setItemFlag(key, false);
                                buffered = true;
                            }

                        } else {
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = false;
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                    fileAvailable = true;
                                }
                                if (fileAvailable) {
                                    activity.audioCacheService.setItemFlag(key, true);

                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                buffered = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }

            // Boxed into a Boolean, which onPostExecute unboxes.
            return buffered;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when some entry changed and the task was not cancelled, and
         * only while the list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Refresh the list once all states are synced.
            Boolean buffered = (Boolean) result;
            if (!isCancelled() && buffered && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
