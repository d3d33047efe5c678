/*
 * Checks the track-info tasks against real sources: a tagged MP3 asset, a remote MP3 and the live
 * stream served by RemoteStandIn on localhost:8089, plus a local server whose page holds no
 * statistics. Each task reports once to a TrackInfoListener. Recorder keeps that report, and await
 * pumps the main looper until it arrives, so results delivered on the main thread reach the test.
 * idThreeVersionOneIsTheFallback calls TrackInfoTask.readTags directly on bytes built in the test.
 */
package com.ixlerel.dev2092.app54522;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import standin.RemoteStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @BeforeClass
    public static void startRemoteSide() throws Exception {
        RemoteStandIn.start(new File("stubs/standin/www"));
    }

    /** The listener a screen gives, recording what arrives. */
    private static class Recorder implements TrackInfoListener {
        DownloadResult result;
        DownloadResultStatus status;

        @Override
        public void onTrackInfoResult(DownloadResult result, DownloadResultStatus status) {
            this.result = result;
            this.status = status;
        }

        Recorder await() throws InterruptedException {
            // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time
            // so that callbacks posted to it run; after that it returns anyway and the status
            // assertion fails on null.
            for (int i = 0; i < 1000 && status == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    private static void assertTags(DownloadResult tags, String title, String artist, String album, String year) {
        assertEquals(title, tags.getSongTitle());
        assertEquals(artist, tags.artist);
        assertEquals(album, tags.album);
        assertEquals(year, tags.year);
    }

    @Test
    public void assetTagsComeBack() throws Exception {
        Recorder recorder = new Recorder();
        // openFd works only for assets stored uncompressed, and gives the task a descriptor into
        // the APK to read tags from.
        new AssetTrackInfoTask(recorder).execute(RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audioplayer_1577560191_ca6b8ddacd_f0dd1c52c8/playlist_0/low_tone.mp3"));
        assertEquals(DownloadResultStatus.SUCCESS, recorder.await().status);
        assertTags(recorder.result, "Low Tone", "Tone Generator", "Test Tones", "2019");
    }

    @Test
    public void remoteTagsComeBack() throws Exception {
        Recorder recorder = new Recorder();
        new RemoteTrackInfoTask(recorder).execute("http://localhost:8089/files/remote.mp3");
        assertEquals(DownloadResultStatus.SUCCESS, recorder.await().status);
        assertTags(recorder.result, "Remote Song", "Far Away", "Network Hits", "2023");
    }

    @Test
    public void idThreeVersionOneIsTheFallback() throws Exception {
        // A 300-byte file with no ID3v2 header, so only an ID3v1 tag in its last 128 bytes can
        // supply the tags.
        byte[] file = new byte[300];
        // TAG, three 30-byte fields and a 4-byte year make 127 bytes; copied to offset 172 (300
        // minus 128), they leave the final byte zero.
        byte[] tag = ("TAG" + pad("Old Song", 30) + pad("Old Band", 30) + pad("Old Album", 30) + "1999")
                .getBytes("ISO-8859-1");
        System.arraycopy(tag, 0, file, 300 - 128, tag.length);
        assertTags(TrackInfoTask.readTags(file), "Old Song", "Old Band", "Old Album", "1999");
    }

    private static String pad(String text, int length) {
        // new String(new char[n]) is n NUL characters, so each field is NUL-padded, and the
        // expected values require readTags to strip them; text longer than length would throw
        // NegativeArraySizeException.
        return text + new String(new char[length - text.length()]);
    }

    @Test
    public void liveStreamStatisticsComeBack() throws Exception {
        // The statistics count only listeners of /stream, so one is opened first; reading one byte
        // waits until the server has sent data, which it does only after counting this listener.
        InputStream listener = new URL("http://localhost:8089/stream").openStream();
        try {
            listener.read();
            Recorder recorder = new Recorder();
            new ShoutcastLookupTask(recorder).execute("http://localhost:8089/stream");
            assertEquals(DownloadResultStatus.SUCCESS, recorder.await().status);
            DownloadResult stats = recorder.result;
            // The checks use >= 1 because other streams in the same process may count too, and the
            // peak and unique counts only grow.
            assertTrue(stats.currentListeners >= 1);
            assertEquals(1, stats.streamStatus);
            assertTrue(stats.peakListeners >= 1);
            // 32 is the server's MAX_LISTENERS; the bitrate and title are read by the server from
            // the first frame and ID3v1 tag of station.mp3.
            assertEquals(32, stats.maxListeners);
            assertTrue(stats.uniqueListeners >= 1);
            assertEquals(32, stats.bitrate);
            assertEquals("Station Jingle", stats.getSongTitle());
        } finally {
            // Closing makes the server's next write fail, which ends its loop and lowers the
            // listener count.
            listener.close();
        }
    }

    @Test
    public void aMissingOrForeignStatisticsPageIsAnError() throws Exception {
        Recorder missing = new Recorder();
        // Nothing listens on port 1, so the connection fails; assertSame requires the shared
        // DownloadResult.empty() instance, not a fresh empty result.
        new ShoutcastLookupTask(missing).execute("http://localhost:1/stream");
        assertEquals(DownloadResultStatus.ERROR, missing.await().status);
        assertSame(DownloadResult.empty(), missing.result);

        HttpServer foreign = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html answers here, with a page lacking the comma-separated statistics line, so
        // the task gets a page it must reject.
        foreign.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        foreign.start();
        try {
            Recorder notStats = new Recorder();
            new ShoutcastLookupTask(notStats).execute("http://localhost:" + foreign.getAddress().getPort() + "/");
            assertEquals(DownloadResultStatus.ERROR, notStats.await().status);
        } finally {
            foreign.stop(0);
        }
    }

    @Test
    public void aCancelledTaskReportsCancelled() throws Exception {
        Recorder recorder = new Recorder();
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(recorder);
        task.execute("http://localhost:8089/files/remote.mp3");
        // Cancelling right after execute, with interruption allowed, must still yield a CANCELLED
        // report rather than a result.
        task.cancel(true);
        assertEquals(DownloadResultStatus.CANCELLED, recorder.await().status);
    }
}
