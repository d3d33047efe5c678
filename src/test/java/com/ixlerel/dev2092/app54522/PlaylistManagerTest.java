/*
 * Drives Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager as an IntentService through
 * Robolectric. It sends EXPAND, LOAD, SAVE and CANCEL intents and checks the broadcasts the
 * service sends and the static shared playlist it leaves behind. Each handleIntent call runs one
 * intent on the test thread, so assertions can follow at once. The shared playlist is process-wide
 * state: expandIntent sets it before an expansion, and tests read it back through
 * getSharedPlaylist. RemoteStandIn is started once for the class because the expanded playlist
 * reaches tracks served on localhost:8089.
 */
package com.ixlerel.dev2092.app54522;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.Arrays;

import standin.RemoteStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** 0505's manager, whose playlist holds an .m3u that EXPAND resolves, driven as the screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix plus a suffix such as "action.EXPAND"; extra keys
     * use the EXTRA prefix instead.
     */
    private static final String SCREEN = "com.ixlerel.dev2092.app54522.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739.PlaylistManager.";
    private static final String EXTRA = "com.ixlerel.dev2092.app54522.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_playlist.json";
    private static final String ID = "Audioplayer_1577560505_8ffa7fbe08_d6a01e1739/playlist_1";

    private Context context;
    private Broadcasts broadcasts;

    @BeforeClass
    public static void startRemoteSide() throws Exception {
        RemoteStandIn.start(new File("stubs/standin/www"));
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Broadcasts records these five actions, so last() can return what each one carried most
        // recently, or null when it never came.
        broadcasts = new Broadcasts(context, SCREEN + "broadcast.PLAYLIST_LOADED", SCREEN + "broadcast.PLAYLIST_NOT_LOADED",
                SCREEN + "broadcast.PLAYLIST_EXPANDED", SCREEN + "broadcast.PLAYLIST_SAVED", SCREEN + "broadcast.ERROR");
    }

    private IntentServiceController<Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager> manager(Intent intent) {
        // create() only runs onCreate; the caller's handleIntent is what delivers the intent to
        // the service.
        return Robolectric.buildIntentService(Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.class, intent).create();
    }

    private Intent expandIntent() {
        Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(context);
        placeholder.id = ID;
        // The expansion works on the shared playlist, so one holding only ID is set first, and the
        // expanded result keeps that id, as the first test checks through PLAYLIST_EXPANDED.
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.setSharedPlaylist(placeholder.build());
        // The track arrays are passed by resource id, and SAVE_AFTER_EXPANDING makes the same
        // intent also write FILE, which the first test checks through PLAYLIST_SAVED and the file
        // on disk.
        return new Intent(SCREEN + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandResolvesThePlaylistFileSavesItAndLoadsItBack() {
        manager(expandIntent()).handleIntent();
        assertEquals(ID, broadcasts.last(SCREEN + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.getSharedPlaylist();
        // Four items in all; item 1 points at localhost:8089, so it came from resolving the .m3u
        // that the running server delivers.
        assertEquals(4, expanded.size());
        assertEquals("Chime", expanded.getItem(0).title);
        assertEquals("Remote Bell", expanded.getItem(1).title);
        assertEquals("http://localhost:8089/files/bell.mp3", expanded.getItem(1).uri);
        assertEquals("Remote Song", expanded.getItem(2).title);
        assertEquals("Test Radio", expanded.getItem(3).title);
        assertNotNull(broadcasts.last(SCREEN + "broadcast.PLAYLIST_SAVED"));
        assertTrue(context.getFileStreamPath(FILE).isFile());

        // Clearing the shared playlist means the LOAD result can only come from FILE on disk, not
        // from what the expansion left in memory.
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.setSharedPlaylist(null);
        manager(Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.buildLoadIntent(context, FILE)).handleIntent();
        assertEquals(ID, broadcasts.last(SCREEN + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.getSharedPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(ID, loaded.audioFolder);
    }

    @Test
    public void loadOfAMissingOrTooOldFileIsNotLoaded() throws Exception {
        // none.json was never written, so the load reports NOT_FOUND.
        manager(new Intent(SCREEN + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json")).handleIntent();
        assertEquals("NOT_FOUND", broadcasts.last(SCREEN + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        manager(expandIntent()).handleIntent();
        // Sleeping 20 ms makes the freshly saved file older than the 10 ms MAX_AGE_MILLISECS given
        // next, so the load reports STALE instead of loading it.
        Thread.sleep(20);
        manager(new Intent(SCREEN + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)).handleIntent();
        assertEquals("STALE", broadcasts.last(SCREEN + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveBroadcastsSaved() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "saved");
        Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.setSharedPlaylist(builder.build());
        manager(new Intent(SCREEN + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE)).handleIntent();
        assertEquals(FILE, broadcasts.last(SCREEN + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void cancelStopsAnExpansion() {
        IntentServiceController<Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager> controller = manager(expandIntent());
        // CANCEL reaches the same service instance through onStartCommand before handleIntent runs
        // the queued EXPAND, so the expansion starts already cancelled.
        controller.get().onStartCommand(new Intent(SCREEN + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        // Comparing the whole list also requires exactly one ERROR broadcast.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), broadcasts.extras(SCREEN + "broadcast.ERROR", EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1577560505_8ffa7fbe08_d6a01e1739_PlaylistManager.readStatus(controller.get()));
        assertEquals(null, broadcasts.last(SCREEN + "broadcast.PLAYLIST_EXPANDED"));
    }
}
