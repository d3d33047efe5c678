/*
 * Shows a playlist of audio tracks with a playback bar and drives playback through a bound
 * AudioService. The playlist is built straight from resource arrays, or, when those tracks must be
 * expanded, loaded and expanded by a playlist manager service that reports back through local
 * broadcasts and a static holder. onStart binds the player service and registers three local
 * receivers, and onStop saves an expandable list, unbinds and unregisters them. Between those
 * calls the service connection, the receivers and the click handlers share the playlist and
 * audioService fields, and isPlayingThisPlaylist decides whether the bar reflects the service. A
 * per-track context menu opens a track info lookup in managed dialogs, shares text, or sets a
 * track as a ringtone, notification or alarm sound after a permission flow that parks its request
 * in pendingType and pendingTrackIndex.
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

import com.ixlerel.dev2092.app54522.AudioService.PlaybackState;
import com.ixlerel.dev2092.app54522.CacheItem.CacheState;
import com.ixlerel.dev2092.app54522.Playlist.RepeatMode;
import com.ixlerel.dev2092.app54522.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * The helper is static, so every instance of this activity shares it. Here it answers whether
     * the parent screen can be reached, given the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last toolbar palette color from onToolbarSwatchReady, which also becomes the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /*package*/ int appLabelId = -1;

    // --------------- Ringtone ---------
    private String statusText;
    /**
     * Request codes 1 to 3 serve several roles. They go to requestPermissions as permission
     * request codes and are kept in pendingType. Both trySetRingtone and
     * onRequestPermissionsResult map them back to the RingtoneManager ringtone, notification and
     * alarm types.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    /**
     * Kept apart from the values 1 to 3 because this code comes back through onActivityResult from
     * the system write-settings screen, not through the permission callback.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;
    /**
     * pendingType and pendingTrackIndex hold one deferred ringtone request across a permission
     * prompt or the settings screen. A value of -1 in either means nothing is pending, and each
     * branch that ends the flow sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is created lazily and reused by showToast, so a new mode message replaces the one
     * on screen instead of queuing behind it.
     */
    private Toast toast = null;
    // ----------------------------------

    // ----------- Context menu groups --
    private static final int SET_RINGTONE_GROUP = 1;
    /**
     * A context menu entry carries its action in the group id and the track's list position in the
     * item id. onCreateTrackContextMenu adds the info, ringtone, notification, alarm and share
     * groups. onContextItemSelected also handles the caching and playback groups listed here.
     */
    private static final int SET_NOTIFICATION_GROUP = 2;
    private static final int SET_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int CACHE_AND_PLAY_GROUP = 11;
    private static final int CACHE_NOW_EXTENDED_GROUP = 12;
    private static final int CANCEL_CACHE_GROUP = 13;
    private static final int PLAY_NOW_EXTENDED_GROUP = 14;
    private static final int PLAY_NOW_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESTART_GROUP = 18;
    private static final int DELETE_CACHE_GROUP = 19;
    // ----------------------------------

    // ----------- Track Info -----------
    /*package*/ View trackInfoView;
    /*package*/ int trackInfoScrollY;
    /*package*/ String trackInfoTitle;
    /*package*/ String trackInfoAlbum;
    /*package*/ String trackInfoArtist;
    /*package*/ String trackInfoYear;
    /*package*/ String trackInfoShoutcast;
    /*package*/ String trackInfoDescription;
    /*package*/ AudioItem trackInfoItem;
    /*package*/ TrackInfoTask trackInfoTask;

    /**
     * Ids for the activity's managed dialogs. DIALOG_GETTING_INFO shows a spinner while a lookup
     * runs, and DIALOG_TRACK_INFO shows the result. The framework recreates managed dialogs after
     * a configuration change and runs onCreateDialog and onPrepareDialog again. For that reason
     * the track info fields and the pending item are saved in onSaveInstanceState.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /*package*/ boolean showingTrackInfo;
    /*package*/ volatile String lastBadStreamUrl;
    // ----------------------------------

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting icon tints. applyColors in onCreate replaces both, and the repeat and shuffle
     * indicators pick one or the other according to their mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * The list shown on screen and handed to the service. It can be replaced by the service's own
     * instance when both describe the same playlist, or by a list the playlist manager has loaded
     * or expanded.
     */
    private Playlist playlist;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It decides
     * whether the refresh action exists, whether onStop saves the list and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Requests autoplay of the first track. onCreate sets it to false, and each path that consumes
     * a pending autoplay clears it again.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity retains a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh item. It is null before the menu exists or when the refresh action was
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed; onCreateOptionsMenu
     * starts it once the item is available. It is saved in the instance state, so a rotation
     * during a refresh keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private CacheItemHolder cacheItemHolder;
    /**
     * Background task that reconciles cache records with the playlist. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBinding is set as soon as bindService is called, before onServiceConnected runs.
     * onStart checks both flags so it never binds twice. onStop unbinds when either flag is set,
     * so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Tracks the cache service connection. Its disconnect callback also drops cacheItemHolder.
     */
    private boolean cacheBound;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. UI paths check it for
     * null because the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager. onStart creates and registers it; onStop unregisters it and sets the
     * field to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay within this app's process, and they are how the services report to
     * this screen.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Feature switches for the per-track context menu. Each one gates both adding its entry and
     * acting on it when the entry is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * When true, the share item is forced into the toolbar with its icon. When false, it is
     * removed from the options menu.
     */
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Lazily found views. trackTitleView and seekBar are set to null in onStop, and trackTitleView
     * also in playTrack, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility for the next blink tick: true makes the current time visible, false hides it.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread. Lookup callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none was given. It
     * is consumed once, either when the service connects or when refreshList runs with a bound
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, this callback adopts or hands over the playlist, refreshes the player bar and
     * runs any pending autoplay. The order matters because playTrack needs both the service and
     * the final playlist instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance. The null checks below cover
            // the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused track on this playlist makes the current time blink, just as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                // There are three cases. If the service holds this same playlist, its instance
                // replaces ours, so the list and the service share one object with its current
                // index and state. If the service holds nothing or an empty list, ours is handed
                // over. If the service holds a different non-empty playlist, neither side changes.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean playlistsEqual = playlist.isSamePlaylist(servicePlaylist);
                    if (playlistsEqual) {
                        playlist = servicePlaylist;
                        // The error count is reset and auto-resume is turned off on each adoption
                        // or hand-over.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the shared instance, so the rows follow the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayFirst. Both are cleared here,
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are refreshed last because getShuffleMode and getRepeatMode may fall
            // back to the playlist or service settled above.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // After connecting, the service switches to the shared cache index file and then
            // merges this activity's own cache file into it. Both file names are fixed strings.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheItemHolder = null;
        }
    };

    /**
     * Each time the controller runs this, the current time view flips between visible and
     * invisible, which gives the paused blink. stopBlink forces it visible afterwards.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once per second while it is playing. A position of -1 means the service
     * has none, so the label shows 0:00. The runnable reschedules itself only while isPlaying is
     * true; once playback pauses or stops it ends, and refreshPlayerUi posts it again when
     * playback resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the delay to that view. Nothing is posted
                        // when seekBar is null, which ends the polling.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        // Reports this screen under the "Audio" type.
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * onCreate first builds the controls and the list, then restores saved state. It then either
     * builds the playlist from resources or asks the playlist manager for it, and finally sets up
     * volume, ads and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_activity_title);

        // The controls stub is inflated with the music_controls layout. With NO_ID, the inflated
        // root keeps the id from its own layout rather than taking the stub's id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation gives back no view, the stub is hidden so its space collapses.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control is routed to onClick, which tells them apart by view id. A button missing
        // from the layout is skipped.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // A fixed size lets the RecyclerView skip laying itself out again when the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is looked up once and later used for the fallback share text.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        boolean gettingTrackInfo = false;
        // These keys mirror the ones written in onSaveInstanceState. A missing key yields null,
        // false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track info lookup was running when the activity went away.
            // The recreated spinner dialog restarts that lookup in onPrepareDialog.
            gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes back into the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no track should start on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is switched off here, so only an AutoPlayTrack index starts
        // playback automatically.
        autoPlayFirst = false;
        // When the playlist manager is already loading or expanding, no new request is made. Its
        // broadcast will deliver the list to PlaylistManagerReceiver, which onStart registers.
        boolean hasSavedPlaylist = Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasSavedPlaylist) {
            // The track type and file arrays decide whether the list must be expanded by the
            // playlist manager instead of being built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_types,
                    R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 86400000 ms old, which is 24 × 60 × 60 × 1000
                // ms, or one day. While a track info dialog is showing or being fetched, the limit
                // drops to 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays.
                // It uses the same id as expandPlaylist and takes the stored shuffle and repeat
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8/playlist_0";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_files,
                        R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_titles,
                        R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_descriptions,
                        R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();

                // Creates or updates the adapter and restores the saved scroll position.
                refreshList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start. After recreation, the
            // restored values for it and for needRefreshAction are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_types,
                        R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is already running shows the refresh spinner, or defers it until
            // the menu exists.
            boolean expandingPlaylist = Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.isExpanding(this);
            if (expandingPlaylist) {
                startRefreshAnimation();
            }
        }

        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The value -1 tells applyColors to take the icon color from the toolbar theme, since no
        // palette is known yet.
        applyColors(-1);
    }

    /**
     * Saves the dialog state, the status text and the refresh flags so that onCreate can rebuild
     * the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The failed stream address survives recreation, so that stream is still not queried
        // again.
        savedState.putString("LastBad7Html", lastBadStreamUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is up.
        // Otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onStart binds the player service once and registers the three local receivers. onStop undoes
     * each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 go with the bind intent. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.ixlerel.dev2092.app54522.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app54522.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev2092.app54522.broadcast.ERROR");
            // Broadcasts sent without categories still match a filter that lists the default
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev2092.app54522.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the idle state until the service connects and onServiceConnected refreshes the bar
        // again.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the activity comes back from the background, an expandable list is refreshed according
     * to the playlist manager's last status. EXPANDED expands again, SAVED reloads the saved file
     * with the one-day age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetState();
            PlaylistStatus status = Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The first fully visible row is stored before the activity may be stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * onStop saves the expandable list unless the manager is still loading or expanding. It then
     * cancels the cache sync, unbinds the player and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // ---------- Service clients
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that is still waiting for its callback. Clearing both
            // flags lets the next onStart bind afresh.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // -------------------------

        trackTitleView = null;
        // The dropped views are looked up again by setTrackTitle and refreshPlayerUi when the
        // activity starts again.
        seekBar = null;

        // Collapses the spinner and clears any deferred start.
        stopRefreshAnimation();
    }

    /**
     * The running lookup is cancelled and the pending item dropped. When the activity is being
     * recreated, onSaveInstanceState has already stored that item.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported to analytics is the same string resource used for the toolbar title.
        return getString(R.string.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Once a delayed ad load is signaled, the content ad is loaded again into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the return from the system write-settings screen. If writing is now allowed, the
     * deferred request continues through trySetRingtone, which may still need the storage
     * permission; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    trySetRingtone(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code tells which sound type was asked for, and on a grant the stored track
     * becomes that sound. For example, code 3 with a granted result calls setAsRingtone with
     * TYPE_ALARM. An empty grantResults array counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_PERMISSION_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_PERMISSION_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The deferred request is cleared for every request code, whether granted or not.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The share item becomes a toolbar action or is removed. The refresh item is kept only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a refresh animation that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before the menu shows, the check marks are set from the current modes. Any repeat mode other
     * than all tracks or one track checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeSubmenuItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeSubmenuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                ShuffleMode mode = getShuffleMode();
                int itemId = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = shuffleModeSubmenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeSubmenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeSubmenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                MenuItem modeItem = repeatModeSubmenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu choices change modes, refresh, scroll, share or stop. handled stays false for the
     * shuffle items, so the super class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Refresh saves the scroll position and asks the playlist manager to expand the list
        // again.
        case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // The list scrolls to the current track only when the service is playing this playlist
            // and its current index is valid.
            if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                recyclerView.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        // The share text prefers the service's now-playing text once a track is prepared, adding
        // the stream address of a remote track. Otherwise it is built from the playlist's current
        // item. With nothing found, it names the app.
        case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                // Stopping goes through a service start with the stop action rather than a direct
                // call.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }
        // Returns true for items handled here; otherwise the super class decides.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "Title (album, artist, year)" from the parts that are present, separated by ", ". For
     * example, title "Intro" with album "Live" and artist "Band" gives "Intro (Live, Band)", and
     * with only the artist it gives "Intro (Band)". Without a title, the item's address is used
     * alone. The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem track) {
        String title = "";
        if (track != null) {
            String trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                title = trackName;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // A remote track gets a space and its address appended, so the shared text points
                // at the stream.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            } else {
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0) {
                    title += track.uri;
                }
            }
        }
        // An item with no title and no file name gives no text, so callers share the app label.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Builds the managed dialogs. Their contents are filled in onPrepareDialog each time they
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Both OK and cancel clear showingTrackInfo, so a later save does not bring the dialog
        // back after recreation.
        case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            }
        case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog, so the next
                // request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * onPrepareDialog fills the info dialog from the stored fields, or starts the lookup for the
     * spinner dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO: {
                // The fields are applied only while showingTrackInfo is set. showTrackInfo sets it
                // before calling showDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a line and a text. All three are shown
                    // when the value is non-empty and hidden with GONE otherwise.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Restoring the scroll offset is posted so it runs after the dialog
                            // lays out its content; before layout, the scroll view has nothing to
                            // scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        case DIALOG_GETTING_INFO: {
                // Preparing the spinner starts a lookup for trackInfoItem. Each branch stores its
                // running task so it can be cancelled.
                final AudioItem track = this.trackInfoItem;
                if (track != null) {
                    TrackInfoListener listener;
                    // Live streams are queried through ShoutcastLookupTask. Other tracks have
                    // their tags read from an asset file or a remote address.
                    if (track.type.isLiveStream()) {
                        // A stream that matches lastBadStreamUrl is not queried again and shows only
                        // its basic info.
                        if (isNewStreamUrl(track.uri)) {
                            trackInfoItem = track;
                            listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoResult(DownloadResult result) {
                                    showTrackInfo(track, result);
                                }

                                @Override
                                public void onTrackInfoResult(DownloadResult result, DownloadResultStatus status) {
                                    // A stream without a readable statistics page is remembered,
                                    // so it is not queried again.
                                    if (status == DownloadResultStatus.ERROR) {
                                        lastBadStreamUrl = track.uri;
                                        Toast.makeText(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                    // After the error toast, the interface's default handling of
                                    // the status-aware result runs.
                                    TrackInfoListener.super.onTrackInfoResult(result, status);
                                }
                            };
                            // The task gets the stream address and reports to the listener above.
                            ShoutcastLookupTask shoutcastTask = new ShoutcastLookupTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(track.uri);
                        } else
                            showTrackInfo(track, DownloadResult.empty());
                    } else {
                        trackInfoItem = track;
                        listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoResult(DownloadResult result) {
                                showTrackInfo(track, result);
                            }

                            @Override
                            public void onTrackInfoResult(DownloadResult result, DownloadResultStatus status) {
                                if (status == DownloadResultStatus.ERROR) {
                                    Toast.makeText(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                                TrackInfoListener.super.onTrackInfoResult(result, status);
                            }
                        };
                        // Assets are opened as a file descriptor under the playlist's audio folder
                        // when one is set. For example, folder "audio" and file "a.mp3" give
                        // "audio/a.mp3", while an empty folder gives "a.mp3".
                        if (track.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetsFileName = track.uri;
                                String audioFolder = playlist.audioFolder;
                                String assetsPath = assetsFileName;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetsPath = audioFolder + "/" + assetsFileName;
                                }
                                assetTask.execute(getAssets().openFd(assetsPath));
                            } catch (IOException e) {
                                // An asset that cannot be opened still shows the basic info. That
                                // step is posted so it runs after this prepare call finishes.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(track, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is looked up by its address.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(track.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the spinner is removed. The
                    // removal is posted so it runs after showDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            }
        default:
            break;
        }
    }

    /**
     * True for a non-null address that is not the one recorded in lastBadStreamUrl.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Ends a lookup. The task and pending item are cleared at once, and the UI steps are posted to
     * the handler so they run on the UI thread. The flag is set before showDialog because
     * onPrepareDialog fills the fields only while showingTrackInfo is true. The scroll offset is
     * reset to 0, so a new track starts at the top.
     */
    private void showTrackInfo(final AudioItem track, final DownloadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                        setTrackInfo(track, result);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewStreamUrl(track.uri);
                    }
                });
        }
    }

    // Fills the track info fields shown by the track info dialog.
    private void setTrackInfo(AudioItem track, DownloadResult result) {
        String shoutcastInfo;
        // Only a real metadata result of a live stream adds the stream title and the
        // listener/bitrate block. DownloadResult.empty() marks "no metadata".
        if (result != null && result != DownloadResult.empty() && track.type.isLiveStream()) {
            // Example: track title "Radio" with stream title "Song" gives "Radio", an empty line,
            // then "Song". An empty stream title leaves just "Radio".
            String newline = System.getProperty("line.separator");
            String streamTitle = result.getSongTitle();
            trackInfoTitle = streamTitle.length() > 0
                    ? track.title + newline + newline + streamTitle
                    : track.title;
            // The status line reads online for any non-zero streamStatus. It is followed, one per
            // line, by current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastInfo = getString(result.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year come from a file's tags; without them their sections stay
        // hidden in the info dialog.
        boolean hasTags = result != null && result != DownloadResult.empty() && !track.type.isLiveStream();
        trackInfoArtist = hasTags ? result.artist : "";
        trackInfoAlbum = hasTags ? result.album : "";
        trackInfoYear = hasTags ? result.year : "";
        // The description always comes from the playlist item, not from the lookup.
        trackInfoDescription = track.description;
    }

    /**
     * Asks the playlist manager to expand the list. A playlist built with only the id, source and
     * modes is set as the manager's current playlist, and the four resource array ids and the save
     * file name go in the intent. The result comes back as PLAYLIST_EXPANDED. Because
     * SAVE_AFTER_EXPANDING is set, the EXPANDED handler does not save again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_files);
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_titles);
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_descriptions);
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_types);
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME", "Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_playlist.json");
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request is
     * remembered, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a stopped refresh does not restart when the menu is
     * rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist goes to the manager through its static setter rather than through the intent.
     * The SAVE action names the same JSON file that loads read from.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME", "Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_playlist.json");
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result of a LOAD arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void requestPlaylistLoad(long maxCacheTime) {
        Intent intent = new Intent("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME", "Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_playlist.json");
        intent.putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTime);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as its listeners; later calls only
     * swap the playlist. It then restores the scroll position and, with a bound service, consumes
     * a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so returning to a list already playing or paused here does not restart
                // it. The pending flags are cleared in either case.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The scroll index is kept in this activity's own preferences file under "listIndex", with a
     * default of 0.
     */
    private void restoreScrollPosition() {
        int defPosition = 0;
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            defPosition = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(defPosition);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // A value of -1 means no row is fully visible, as in an empty list, and is stored as
            // 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The player state name and the current index are stored beside the scroll
                        // index. commit writes them synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so the text can be saved and shown later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The controller is stopped only once the time view has been found. The view is then forced
     * visible, so a stopped blink never leaves it hidden.
     */
    private void stopBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The seek bar is looked up again on every call. When the service holds this playlist, the bar
     * is enabled, sized to the track and filled with the position and times, and polling starts if
     * it is playing. Otherwise the bar and texts show the idle state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title that is already set, such as an error message, is kept. Only a
                    // missing view, a missing text or the no_track placeholder is replaced by the
                    // service's text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. A drag by the user seeks only when the
                // service plays this playlist, but the time label follows the thumb whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Idle state: the list rows are also redrawn against it.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play and pause swap places. Pause shows only when the service is playing and holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseOrPlay = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseOrPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseOrPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the bound service's playlist is the same playlist as the one shown. Many UI
     * updates and broadcast handlers are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service's playlist does not match the current one and is a different playlist
        // altogether, nothing is handed over. For the same playlist, the current index is carried
        // over: the service's own index if the new list has the playing item there, otherwise the
        // position of the playing item found by item or by address. For example, a playing item at
        // service index 3 that sits at index 5 in the new list makes 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMatching();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service holds a playlist.
                // The new list is handed over even when the service had none.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The modes are stored in a preferences file named by a fixed string, apart from this
     * activity's own preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev2092.app54522.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because it defaults to OFF when the key is missing, the playlist
     * and service fallbacks apply only when no preferences object is returned. A stored name that
     * is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same rule for shuffle, defaulting to SEQUENTIAL under the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            return Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            return Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * AudioServiceReceiver handles events sent from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist, so playback started from
         * another screen does not change this bar. STATE_CHANGED updates the title, buttons, seek
         * bar and blink according to the state, then redraws the rows. POSITION_CHANGED moves the
         * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev2092.app54522.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant. valueOf throws for anything
                // else, including a missing extra.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch(state) {
                // Preparing shows the pause button at once and resets the position, since the new
                // track starts from 0.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // A stopped service clears a real title but leaves the no_track placeholder in
                    // place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // A full refresh also restarts the one-second progress polling.
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev2092.app54522.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev2092.app54522.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev2092.app54522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A new text that arrives while the service
                // is stopped and a real title is shown blanks the title instead, matching the
                // Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == PlaybackState.Stopped &&
                           statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev2092.app54522.broadcast.ERROR".equals(action)) {
                String type = intent.getStringExtra("com.ixlerel.dev2092.app54522.extra.ERROR_MESSAGE");
                if (type != null) {
                    setTrackTitle(type);
                }
            }
        }
    }

    /**
     * PlaylistManagerReceiver handles events sent from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED install the manager's current playlist with the user's modes, sync
         * it into the service and redraw. NOT_LOADED falls back to expanding the list, and an
         * expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares against the old list.
                // It is true when the service has no playlist or is on the old one.
                boolean wasPlayingOldList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The playlist comes from the manager's static holder, not from the intent.
                Playlist newPlaylist = Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved again right away. After an expansion, the manager has
                    // already saved it.
                    savePlaylist();
                    // A service that was on the old list is switched to the new one, even if
                    // syncPlaylistWithService did not hand it over.
                    if (wasPlayingOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingOldList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (wasPlayingOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when no new playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has an effect. A status name that is not a
                    // PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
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
     * The checks run in order: mounted external storage, a playlist, a valid index, not a live
     * stream, and a telephony device for the ringtone type. Only after all of them pass is
     * SetRingtoneService started with the item, the playlist's audio folder and the type. Each
     * failure shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (hasExternalStorage()) {
            Playlist curPlaylist = playlist;
            if (curPlaylist != null) {
                AudioItem selectedItem = null;
                if (curPlaylist.isValidIndex(trackIndex)) {
                    selectedItem = curPlaylist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.ixlerel.dev2092.app54522.SetRingtoneService.AUDIO_FOLDER", curPlaylist.audioFolder);
                        intent.putExtra("com.ixlerel.dev2092.app54522.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present. PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types used here have names. Any other value throws.
     */
    private String getTypeName(int type) {
        int resId;
        switch(type) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * requestCode is both the stored pending type and the permission request code, so
     * onRequestPermissionsResult can map it back. Without the storage permission, a rationale
     * dialog or the system prompt is shown and the work continues in the result callback. With the
     * permission, the sound is set at once and the pending request is cleared.
     */
    private void trySetRingtone(int requestCode, int index) {
        pendingType = requestCode;
        pendingTrackIndex = index;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (shouldShowRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds requestCode here, because only the
                                // negative button or a cancel clears it.
                                ActivityCompat.requestPermissions(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                permission
            }, requestCode);
            return;
        }
        switch(requestCode) {
        case REQUEST_PERMISSION_SET_RINGTONE:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_PERMISSION_SET_NOTIFICATION:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_PERMISSION_SET_ALARM:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an explanation first. OK opens the system screen for this package's write-settings
     * access, whose result comes back to onActivityResult with REQUEST_SYSTEM_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingType = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev2092.app54522"));
                        startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The mode goes to the service, the shown playlist, the indicator and the shared preferences,
     * followed by an optional toast. A null or empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switching to shuffle reshuffles the shown list and redraws it. The service's list takes the
     * same mode and is reshuffled only when its order differs from the shown list's, so one shared
     * list is not shuffled twice. Switching back to sequential only changes the mode field.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps the current icon and
     * uses the active color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     * Dismissing the dialog with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int vibrant) {
        // A palette value of -1 means no palette color, so the controls bar keeps its background.
        if (palette != -1) {
            toolbarColor = palette;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(vibrant);
    }

    // A color of -1 means: take the icon color from the toolbar theme.
    private void applyColors(int vibrantColor) {
        // The active color comes from the theme's primary text color, or from the vibrant color
        // when one is given. The inactive color is the theme's secondary text color derived from
        // the active one, or equal to the active color when the theme is not found. Play, pause,
        // prev, next and the texts get the active color, while the two indicators start with the
        // inactive one until updateModeIndicators sets them.
        if (vibrantColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            activeColor = vibrantColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Play hands the shown playlist to the service and starts its current track, or index 0 when
     * there is no playlist. Prev and next move the service when it plays this playlist; otherwise
     * only the shown list's selection moves. The indicators toggle shuffle and cycle repeat
     * through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                ShuffleMode sm = getShuffleMode();
                if (sm == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // A negative position means no row was resolved.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position, and each uses that position as its item id.
        // The ringtone entry also requires telephony.
        Playlist curPlaylist = playlist;
        if (curPlaylist != null && curPlaylist.isValidIndex(position)) {
            AudioItem item = curPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(SET_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(SET_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(SET_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The track position travels as the item id. A value of -1 passes the item on to the super
        // class.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        switch(menuItem.getGroupId()) {
        case SHARE_GROUP:
            if (showShareOption) {
                Intent intent = null;
                int stringId = 0;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String nowPlayingText = getNowPlayingText(item);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        stringId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    stringId = R.string.error_no_playlist;
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case SET_RINGTONE_GROUP:
            if (showRingtoneOption) {
                boolean haveWriteSettings = canWriteSettings();
                if (haveWriteSettings) {
                    trySetRingtone(REQUEST_PERMISSION_SET_RINGTONE, position);
                } else {
                    requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, position);
                }
            }
            break;
        case SET_NOTIFICATION_GROUP:
            if (showNotificationOption) {
                boolean haveWriteSettings = canWriteSettings();
                if (haveWriteSettings) {
                    trySetRingtone(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                } else {
                    requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                }
            }
            break;
        case SET_ALARM_GROUP:
            if (showAlarmOption) {
                boolean haveWriteSettings = canWriteSettings();
                if (haveWriteSettings) {
                    trySetRingtone(REQUEST_PERMISSION_SET_ALARM, position);
                } else {
                    requestWriteSettings(REQUEST_PERMISSION_SET_ALARM, position);
                }
            }
            break;
        case TRACK_INFO_GROUP:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            break;
        case CACHE_AND_PLAY_GROUP:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                // Only downloadable, non-live tracks are cached. The play intent is wrapped in a
                // PendingIntent with a fresh request code from RequestCodes, so it is not merged
                // with an earlier pending intent that has equal intent data. It carries the index,
                // playlist id, manager prefix, title and a pending load intent for the playlist
                // file, and it is handed to the cache service together with the download.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist curPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.ixlerel.dev2092.app54522.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYER_TYPE", 0);
                    if (curPlaylist != null) {
                        playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_ID", curPlaylist.id);
                    }
                    playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TITLE", title);
                    }
                    Intent loadIntent = Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.createLoadIntent(this,
                            "Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_playlist.json");
                    playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        // A bound cache service queues the download directly. Otherwise the
                        // DOWNLOAD action starts the service with the same pending intent and
                        // autoplay turned on.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev2092.app54522.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case CACHE_NOW_EXTENDED_GROUP:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Without a bound cache service, the download goes through a service start
                    // with autoplay turned off.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.ixlerel.dev2092.app54522.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", item.uri);
                        intent.putExtra("com.ixlerel.dev2092.app54522.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(item.uri);
                    }
                }
            }
            break;
        case CANCEL_CACHE_GROUP:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        case PLAY_NOW_EXTENDED_GROUP:
        case PLAY_NOW_GROUP:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case PAUSE_GROUP:
            // Pause and stop act only when the chosen row is the service's current track on this
            // playlist. Both reset the error count and turn off auto-resume first.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case STOP_GROUP:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case RESTART_GROUP:
            // Restarting the current track seeks to 0. For any track, a bound cache service resets
            // its priority to 0. The rows redraw when something changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getItemKey(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemPriority(playlist.getItemKey(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case DELETE_CACHE_GROUP:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Without a bound cache service, deletion goes through the DELETE action.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.ixlerel.dev2092.app54522.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev2092.app54522.extra.FROM_URI", item.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(item.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The current index is set before the adapter lookup. Playback starts only when the adapter
     * returns an item and the service is bound. The play intent is started, then used to bind when
     * no binding is live; that bind refreshes the bar through onServiceConnected. An activity that
     * is already bound refreshes the bar directly.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem curItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (curItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev2092.app54522.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropped so that setTrackTitle finds the view again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread. The
     * activity field must be set before execute, since doInBackground reads the playlist and both
     * services through it. The loop checks isCancelled for each item, and onPostExecute redraws
     * the rows only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // These two network checks decide whether a cached file may be marked available
                // and whether queued items start downloading.
                boolean hasWiFi = NetworkUtils.isAutoDownloadAllowed();
                boolean onWifiOnly = NetworkUtils.isQueueDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no row counts as playing.
                    AudioItem current = playingSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemPlaying = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // Reconciles availability. An available record whose file is
                                // missing or not allowed is marked unavailable. A DOWNLOADED
                                // record whose file is present and allowed is marked available;
                                // otherwise it falls back to NONE.
                                if (cacheItem.available) {
                                    if (!(hasWiFi && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (hasWiFi && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched above, before any
                                // status set in this pass.
                                CacheState state = cacheItem.state;
                                // A queued item starts downloading when that is allowed. A record
                                // still marked PLAYING or STREAMING for a track that is not the
                                // one playing is set to STOPPED.
                                if (onWifiOnly && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!playingSame || !itemPlaying)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. In any other state the
                            // record is left alone.
                            if (playingSame && itemPlaying) {
                                CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the availability rules above apply.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.available) {
                                    if (hasWiFi && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWiFi && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned from doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
