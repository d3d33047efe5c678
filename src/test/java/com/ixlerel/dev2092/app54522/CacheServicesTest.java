/*
 * Exercises the audio cache services by sending them their own action intents, then runs one by
 * one the services those commands start, while a Broadcasts receiver records their local
 * broadcasts. setUp empties the cache directory, registers the recorder, creates AudioCacheService
 * on CACHE_FILE and runs whatever that start-up queued. tearDown destroys the service and
 * unregisters the recorder. Start requests for AudioService are only stored, never run, so tests
 * can check the autoplay intent. The delete, saver-cancel and downloader-cancel tests involve
 * worker threads, so they poll or join with time limits rather than relying on the looper alone.
 */
package com.ixlerel.dev2092.app54522;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.RemoteStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache services driven by their own intents, the way the screens reach them. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    private static final String P = "com.ixlerel.dev2092.app54522.";
    private static final String REMOTE = "http://localhost:8089/files/remote.mp3";
    /**
     * Index file name the service switches to in setUp, and the name that save and load use.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cacheService;
    private Broadcasts broadcasts;
    /** Services started along the way that are not cache services. */
    private final List<Intent> otherServices = new ArrayList<>();

    @BeforeClass
    public static void startRemoteSide() throws Exception {
        RemoteStandIn.start(new File("stubs/standin/www"));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Emptied so that a file left by an earlier test cannot make the track count as already
        // cached.
        File[] cached = new File(AudioCacheMap.EMPTY.getCacheDirectory()).listFiles();
        // listFiles gives null when the directory does not exist, and the loop condition covers
        // that case.
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
        broadcasts = new Broadcasts(app, P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
                P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.DOWNLOADED",
                P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheSaver.broadcast.CANCELLED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = controller.get();
        cacheService.switchCacheFile(CACHE_FILE);
        // Runs whatever the switch started, so each test begins with an empty start queue.
        runStartedServices();
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.close();
    }

    /** Runs each cache service that was started, as the system would, until none is left. */
    private void runStartedServices() {
        // Idles before and after each service, so the broadcasts and posted work of one step land
        // before the next start request is taken.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Class<?> service = Class.forName(next.getComponent().getClassName());
                // Stored only, so autoplay can be checked without starting playback.
                if (service == AudioService.class) {
                    otherServices.add(next);
                    continue;
                }
                // Every other started class is handled as an IntentService, with its intent
                // handled on this thread; a class not found fails the test.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), next).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Adds the autoplay flag and intent only when one is given, runs the chain of services the
     * download starts, and returns the path the cache now reports for REMOTE.
     */
    private File download(PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", REMOTE);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        cacheService.onStartCommand(intent, 0, 1);
        runStartedServices();
        return new File(cacheService.getItemPath(REMOTE));
    }

    @Test
    public void downloadCachesTheTrackAndThenAutoplays() {
        // Play request for track 2, which the cache should fire once the download finishes.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2);
        File file = download(PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));

        assertTrue(file.isFile());
        assertEquals(new File(cacheService.getCacheDirectory()), file.getParentFile());
        assertEquals(new File("stubs/standin/www/remote.mp3").length(), file.length());
        assertTrue(cacheService.isItemCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(REMOTE).state);
        assertNotNull(broadcasts.last(P + "AudioCache.broadcast.DOWNLOADING"));
        assertEquals(file.getPath(), broadcasts.last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // Exactly one AudioService start, carrying index 2 from the autoplay intent.
        assertEquals(1, otherServices.size());
        assertEquals(2, otherServices.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));

        // A track already in the cache is not downloaded, so it leaves no foreground behind.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
        // For a track already cached, enqueueDownload still returns true, and the foreground stays
        // stopped.
        assertTrue(cacheService.enqueueDownload(REMOTE, false, false, null));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = download(null);
        cacheService.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", REMOTE), 0, 1);
        // The delete finishes on another thread, so the test polls for the DELETED broadcast up to
        // 200 times at 10 ms each, about 2 s; each call to last also idles the looper.
        for (int i = 0; i < 200 && broadcasts.last(P + "AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
        assertFalse(cacheService.isItemCached(REMOTE));
        assertEquals(REMOTE, broadcasts.last(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        File file = download(null);
        cacheService.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", REMOTE), 0, 1);
        // The service is destroyed straight after the request, and the DELETED broadcast must
        // still come.
        controller.destroy();
        for (int i = 0; i < 200 && broadcasts.last(P + "AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
        assertNotNull(broadcasts.last(P + "AudioCache.broadcast.DELETED"));
    }

    @Test
    public void savedIndexLoadsBack() {
        File file = download(null);
        // SAVE_CACHE starts a saver service, which runStartedServices then runs.
        cacheService.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", CACHE_FILE), 0, 1);
        runStartedServices();
        assertNotNull(broadcasts.last(P + "AudioCache.broadcast.SAVED"));

        cacheService.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", CACHE_FILE), 0, 1);
        // LOAD_CACHE only starts a loader; the test runs that one service itself, then reads the
        // map from the service by file name.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        AudioCacheMap loaded = AudioCacheService.getCacheMap(CACHE_FILE);
        assertTrue(loaded.isCached(REMOTE));
        assertEquals(file.getPath(), loaded.getItemPath(REMOTE));
        assertEquals(CACHE_FILE, broadcasts.last(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void saverCancelledWhileSavingReportsCancelled() throws Exception {
        download(null);
        final AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        final AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class).create().get();
        Thread worker;
        // Holding the map keeps the save waiting, so the cancel and the destroy come during it.
        synchronized (map) {
            worker = new Thread(() -> saver.onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", CACHE_FILE)));
            worker.start();
            // Waits until the worker is BLOCKED on the held monitor, so the cancel and the destroy
            // are certain to arrive in the middle of the save.
            while (worker.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            saver.onStartCommand(new Intent(P + "AudioCacheSaver.action.CANCEL"), 0, 1);
            saver.onDestroy();
        }
        // Joined after the monitor is released, with a 10 s limit.
        worker.join(10000);
        assertNotNull(broadcasts.last(P + "AudioCacheSaver.broadcast.CANCELLED"));
    }

    @Test
    public void cancelStopsADownloadWithoutReportingIt() throws Exception {
        // Target in the cache directory; after the cancel, neither it nor the .part file beside it
        // may exist.
        File target = new File(AudioCacheMap.EMPTY.getCacheDirectory(), "live.mp3");
        target.getParentFile().mkdirs();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        final Intent stream = new Intent().putExtra(P + "extra.FROM_URI", "http://localhost:8089/stream")
                .putExtra(P + "extra.TO_PATH", target.getPath());
        // The download runs on the service's worker thread while the cancel arrives on the main one.
        Thread running = new Thread(() -> downloader.onHandleIntent(stream));
        running.start();
        // A fixed half-second head start, so the download is under way when the cancel comes.
        Thread.sleep(500);
        // The cancel names the same URI that the download is fetching.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", "http://localhost:8089/stream"), 0, 2);
        running.join(10000);

        assertFalse(running.isAlive());
        assertNotNull(broadcasts.last(P + "FileDownloader.broadcast.CANCELLED"));
        assertNull(broadcasts.last(P + "FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());

        // A cancel that names nothing cancels whatever runs, and says so.
        int cancels = broadcasts.extras(P + "FileDownloader.broadcast.CANCELLED", P + "extra.FROM_URI").size();
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 3);
        assertEquals(cancels + 1, broadcasts.extras(P + "FileDownloader.broadcast.CANCELLED", P + "extra.FROM_URI").size());
    }

    @Test
    public void aHugeDownloadGetsABoundedBuffer() {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Downloader.DownloadCallback callback = downloader.new BroadcastingDownloadCallback(REMOTE, new Intent());
        // 4L << 30 is 4 GiB; the buffer must stay at or below 8 << 20, which is 8 MiB.
        callback.setTotalBytes(4L << 30);
        assertTrue(callback.getBufferSize() <= 8 << 20);
    }

    @Test
    public void updaterRecordsTheDownloadInTheIndexFile() throws Exception {
        // Run with a separate index file name, so the index at CACHE_FILE is left untouched.
        Robolectric.buildIntentService(AudioCacheUpdater.class,
                new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                        .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                        .putExtra(P + "extra.KEY", REMOTE)
                        .putExtra(P + "extra.PATH", "/data/remote.mp3")).create().handleIntent();
        assertNotNull(broadcasts.last(P + "AudioCacheUpdater.broadcast.SAVED"));

        // A fresh map read back from that file shows what the updater wrote; the CancelSignal is
        // new and is never raised here.
        AudioCacheMap index = new AudioCacheMap();
        index.loadFromFile(app, "other_cache.dat", new CancelSignal());
        assertEquals("/data/remote.mp3", index.getItemPath(REMOTE));
        assertTrue(index.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, index.getItemStatus(REMOTE));
    }
}
