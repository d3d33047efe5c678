/*
 * Plays one Playlist's tracks through a MediaPlayer that is rebuilt for each track, driven by
 * start intents for play, pause, stop, previous and next, and by bound clients through the public
 * accessors. Every state change passes through setState, which mirrors it into the playlist and
 * broadcasts it locally; track changes, now-playing text, seeks and errors are broadcast too. A
 * play request for a playlist the service does not hold fires the request's PendingIntent and
 * waits for a PLAYLIST_LOADED broadcast, then looks the playlist up in the static map filled by
 * onPlaylistLoaded. Preparation is asynchronous: onPrepared starts playback and enters the
 * foreground, completion advances the playlist and errors release the player.
 */
package com.ixlerel.dev2092.app54522;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that plays a Playlist with MediaPlayer and reports its state by local
 * broadcasts. While it plays it shows a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Action and extra names carry the package prefix, so senders must use the same strings, for
     * instance those returned by getPlayAction.
     */
    private static final String PACKAGE = "com.ixlerel.dev2092.app54522.";
    private static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";

    /** Playlists that the managers loaded, by id, for a download-and-play request waiting on one. */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /**
     * Incremented by every onError, including failed setup in play, and reset only when a
     * waited-for playlist starts playing.
     */
    public int errorCount;

    private boolean autoResume;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** Where the last track stopped, for a later play of it with auto-resume on. */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    /**
     * Taken from the latest bind or play intent, keeping the old value when the extra is absent,
     * and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcaster;
    private BroadcastReceiver pendingLoadReceiver;

    public static void onPlaylistLoaded(Playlist playlist) {
        // Null playlists and null ids are ignored; a later load with the same id replaces the
        // stored one.
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /** An expansion replaces whatever copy of that playlist was loaded before. */
    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            // After removal, a pending loadAndPlay for this id keeps waiting until a fresh
            // onPlaylistLoaded stores it again.
            loadedPlaylists.remove(playlist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // A new binder object is created for every bind and wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing beyond returning.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without a track index extra, play uses the playlist's current index, or 0 when there
            // is no playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is only attempted when both the id and the load intent are given and differ
            // from the held playlist; otherwise the held playlist plays, even when the id names
            // another one.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), index, loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing only applies while Playing; a request during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // The playlist cursor moves first and play then uses it; previous and next are ignored
            // when there is no playlist.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The local broadcast manager would otherwise keep the waiting receiver and, through it,
        // this destroyed service.
        if (pendingLoadReceiver != null) {
            broadcaster.unregisterReceiver(pendingLoadReceiver);
        }
        releasePlayer();
        super.onDestroy();
    }

    /** Fires the manager's load intent and plays the track once that playlist is loaded. */
    private void loadAndPlay(final String playlistId, String managerPrefix, final int index, PendingIntent loadIntent) {
        // Only one load can be pending; a newer request replaces the earlier receiver.
        if (pendingLoadReceiver != null) {
            broadcaster.unregisterReceiver(pendingLoadReceiver);
        }
        pendingLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Nothing from the broadcast itself is used: any PLAYLIST_LOADED under that prefix
                // triggers a lookup, and the receiver keeps waiting while the id is not yet in the
                // map.
                Playlist loaded = loadedPlaylists.get(playlistId);
                if (loaded != null) {
                    broadcaster.unregisterReceiver(this);
                    pendingLoadReceiver = null;
                    setPlaylist(loaded);
                    errorCount = 0;
                    play(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the intent is sent, so an early PLAYLIST_LOADED broadcast is not
        // missed.
        broadcaster.registerReceiver(pendingLoadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastError(e.toString());
        }
    }

    /** Plays that track of the playlist (the first for an invalid index); the paused current track resumes. */
    private void play(int index) {
        // An absent or empty playlist only broadcasts an error and leaves the state as it was.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An out-of-range index falls back to the first track: index 7 in a five-track playlist
        // plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming compares object identity, so only the same paused AudioItem continues; any
        // other item restarts from scratch.
        if (state == PlaybackState.Paused && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released first, which also leaves the foreground until the new track
        // is prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before the broadcasts, so getNowPlayingText already sees a non-stopped state and
        // reports the new item.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PACKAGE + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // Assets resolve under the playlist's audio folder, for example folder "audio" and
                // uri "a.mp3" give "audio/a.mp3"; MediaPlayer allows the descriptor to be closed
                // once setDataSource returns.
                AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same path as player errors: count, release, Stopped and an
            // error broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        // The position is only kept when a track is Playing or Paused; stopping during Preparing
        // keeps nothing to resume.
        if (player != null && isPrepared()) {
            stoppedItem = currentItem;
            stoppedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Also removes the ongoing notification, even when there was no player to release.
        stopForeground(true);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens only with auto-resume on, for the very AudioItem object that was
        // stopped and a positive position; clearing stoppedItem afterwards makes the resume apply
        // once.
        if (autoResume && currentItem == stoppedItem && stoppedPosition > 0) {
            mp.seekTo(stoppedPosition);
        }
        stoppedItem = null;
        mp.start();
        setState(PlaybackState.Playing);
        // The service enters the foreground only once a track has actually started, with its
        // notification.
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's next decides the following index; if the result is not valid, playback
        // stops instead of wrapping.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // afterwards.
        errorCount++;
        // The title is captured before currentItem is cleared; it is empty when no track was set.
        String title = currentItem != null ? currentItem.title : "";
        currentItem = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track, title));
        return true;
    }

    private Notification buildNotification() {
        // The notification opens the playlist's owner activity by class name when one is set,
        // otherwise the app's launch activity; SINGLE_TOP reuses that activity when it is already
        // on top.
        Intent open = playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist gets every state as well, so a client holding the playlist can read it
        // without a broadcast.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PACKAGE + "broadcast.STATE_CHANGED")
                .putExtra(PACKAGE + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PACKAGE + "broadcast.ERROR").putExtra(PACKAGE + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added to every broadcast, so receiving filters must list that
        // category, as the one built in loadAndPlay does.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swapping the playlist leaves the current player and track as they are.
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the app's own files. */
    public boolean isStreaming() {
        // True for an http or https item that is Preparing, Playing or Paused.
        return currentItem != null && currentItem.isRemote() && state != PlaybackState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getCurrentPosition() {
        // -1 while Preparing or Stopped, so a player that is not yet prepared, or already
        // released, is never queried.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // The broadcast carries the requested position rather than the position after the seek
            // completes.
            broadcast(new Intent(PACKAGE + "broadcast.POSITION_CHANGED").putExtra(PACKAGE + "extra.SEEK_POSITION", millis));
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        // An empty or null title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the repeat mode reads as OFF, and setRepeatMode has no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
