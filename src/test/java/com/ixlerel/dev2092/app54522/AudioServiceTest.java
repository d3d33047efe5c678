package com.ixlerel.dev2092.app54522;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.RemoteStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of the service's action and extra names; the broadcast constants and every
     * extra key in this class are built by appending to it.
     */
    private static final String P = "com.ixlerel.dev2092.app54522.";
    private static final String STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    private static final String TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ERROR = P + "broadcast.ERROR";
    /**
     * Length in milliseconds that the media info provider in setUp reports for every source;
     * playToEnd waits this plus 100 ms.
     */
    private static final int TRACK_MILLIS = 1000;

    private Context context;
    private AudioService service;
    private Broadcasts broadcasts;
    private Playlist playlist;

    @BeforeClass
    public static void startRemoteSide() throws Exception {
        // Runs once for the class and serves files from the given stubs directory.
        RemoteStandIn.start(new File("stubs/standin/www"));
    }

    @Before
    public void setUp() {
        // Decoding is the device's part: every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        context = RuntimeEnvironment.getApplication();
        // Registered before the service is built, so no broadcast from it is missed.
        broadcasts = new Broadcasts(context, STATE_CHANGED, TEXT_CHANGED, ERROR);
        // Created but never started by the runner; commands reach it only through send or direct
        // onStartCommand calls.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8/playlist_0";
        builder.ownerClassName = Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.class.getName();
        // The four resource arrays are read side by side as files, titles, descriptions and types
        // to make the playlist's tracks.
        playlist = builder.fromResources(context,
                R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_files,
                R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_titles,
                R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_descriptions,
                R.array.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * Passing -1 as trackIndex leaves the extra out, for commands that take no track. Idling the
     * main looper afterwards delivers the broadcasts and posted work the command produced.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the newest STATE extra among all state broadcasts so far. It throws if none has
     * arrived, because get(-1) is out of range.
     */
    private String lastState() {
        List<String> states = broadcasts.extras(STATE_CHANGED, P + "extra.STATE");
        return states.get(states.size() - 1);
    }

    private void playToEnd() {
        // With TRACK_MILLIS at 1000, this idles the looper for 1100 ms, so each call ends exactly
        // one track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
    }

    @Test
    public void playsPausesResumesStepsAndStops() {
        // In these resources, index 1 is the track titled High Tone, as the next asserts show.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        // A play from the stopped state passes through Preparing before Playing, and these are the
        // only two state broadcasts.
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts.extras(STATE_CHANGED, P + "extra.STATE"));
        assertEquals(Arrays.asList("High Tone"), broadcasts.extras(TEXT_CHANGED, P + "extra.NOW_PLAYING_TEXT"));
        // While it plays, its notification opens the playlist's screen.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(playlist.ownerClassName, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        // Playing the same index after a pause resumes it: the text stays High Tone, and the list
        // checked below shows that no new now-playing broadcast was sent.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals("High Tone", service.getNowPlayingText());

        send(service.getNextAction(), -1);
        assertEquals("Remote Song", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        // Previous returns to index 1, where next started from; Remote Song is therefore index 2.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("High Tone", "Remote Song", "High Tone"),
                broadcasts.extras(TEXT_CHANGED, P + "extra.NOW_PLAYING_TEXT"));

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // Once stopped there is no current track, so the text falls back to the no_track string.
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // OFF: index 3 is the last track, and at its end playback stops.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPlayAction(), 3);
        playToEnd();
        assertEquals("Stopped", lastState());

        // ONE_TRACK: the end of track 0 starts track 0 again instead of moving on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // ALL_TRACKS: the end of the last track, index 3, wraps around to index 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 3);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void shufflePlaysTheTracksInAnotherOrder() {
        // Titles in listed order, captured before shuffling, to compare with what is actually
        // played.
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            listed.add(playlist.getItem(i).title);
        }
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled before play, so the run below follows the shuffled order from its first track.
        playlist.shuffle();
        send(service.getPlayAction(), 0);
        for (int i = 0; i < playlist.size(); i++) {
            // One track length per track: each track end advances to the next, and after the last
            // one playback stops, as the final assert checks.
            playToEnd();
        }
        List<String> played = broadcasts.extras(TEXT_CHANGED, P + "extra.NOW_PLAYING_TEXT");
        // Compared as sets, so every listed title was played and nothing else, whatever the order.
        assertEquals(new HashSet<>(listed), new HashSet<>(played));
        assertNotEquals(listed, played);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void downloadAndPlayLoadsTheMissingPlaylistThroughItsManager() {
        String file = "Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_playlist.json";
        // Saves the current playlist to the file through the manager first, so that the load
        // intent used later has something to read.
        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.setCurrentPlaylist(playlist);
        Robolectric.buildIntentService(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.class,
                new Intent("com.ixlerel.dev2092.app54522.Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8.PlaylistManager.action.SAVE")
                        .putExtra("com.ixlerel.dev2092.app54522.PlaylistManager.extra.FILENAME", file))
                .create().handleIntent();
        // With no playlist set, the play command has to get one through the playlist id, manager
        // prefix and load intent extras.
        service.setPlaylist(null);

        // Load intent for the saved file, wrapped below in a PendingIntent so the service can fire
        // it itself.
        Intent load = Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.createLoadIntent(context, file);
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX",
                        Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);

        // The service fires the load intent instead of loading the file itself; the test checks
        // that intent and then runs the manager with it, as the system would.
        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());
        Robolectric.buildIntentService(Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8_PlaylistManager.class, fired)
                .create().handleIntent();
        // Idling delivers the manager's result to the service, which then plays index 2 of the
        // loaded playlist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Playing", lastState());
        assertEquals("Remote Song", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        // A one-track playlist whose ASSET file cannot be played: the service must stop, broadcast
        // the formatted unable_to_play_track message and count the error.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8/playlist_0", "broken");
        service.setPlaylist(builder.addTracks(new String[]{"missing.mp3"}, new String[]{"Missing"},
                new String[]{""}, new String[]{"ASSET"}).build());
        send(service.getPlayAction(), 0);
        assertEquals("Stopped", lastState());
        assertEquals(context.getString(R.string.unable_to_play_track, "Missing"),
                broadcasts.last(ERROR).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.errorCount > 0);
    }
}
