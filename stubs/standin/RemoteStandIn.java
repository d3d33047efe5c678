/*
 * Stand-in for the remote side that the app reaches over HTTP (a radio station, remote audio files
 * and .m3u playlists), which cannot be had here. It serves, on localhost:8089, the files of a folder
 * under /files/, the live stream /stream (station.mp3 of that folder, sent in a loop) and a
 * SHOUTcast-style statistics page /7.html computed from the streams it is serving.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class RemoteStandIn {
    public static final int PORT = 8089;
    /** The number of listeners the station admits. */
    private static final int MAX_LISTENERS = 32;
    /** A stream ends after this long, so no connection outlives a run. */
    private static final long STREAM_MILLIS = 60000;
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private static HttpServer server;
    private static File folder;
    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peakListeners = new AtomicInteger();
    private static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private RemoteStandIn() {
    }

    /** Starts serving the given folder, once per process. */
    public static synchronized void start(File wwwFolder) throws IOException {
        if (server != null) {
            return;
        }
        folder = wwwFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/files/", RemoteStandIn::serveFile);
        server.createContext("/stream", RemoteStandIn::serveStream);
        server.createContext("/7.html", RemoteStandIn::serveStatistics);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "RemoteStandIn");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, file.getName().endsWith(".m3u") ? "audio/x-mpegurl" : "audio/mpeg",
                Files.readAllBytes(file.toPath()));
    }

    private static void serveStream(HttpExchange exchange) throws IOException {
        byte[] source = Files.readAllBytes(new File(folder, "station.mp3").toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate(source)));
        exchange.sendResponseHeaders(200, 0);
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(source);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private static void serveStatistics(HttpExchange exchange) throws IOException {
        File station = new File(folder, "station.mp3");
        byte[] source = station.isFile() ? Files.readAllBytes(station.toPath()) : new byte[0];
        String line = listeners.get() + "," + (source.length > 0 ? 1 : 0) + "," + peakListeners.get() + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate(source) + "," + songTitle(source);
        send(exchange, 200, "text/html",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The bitrate (kbit/s) of the first MPEG Layer III frame, after any ID3v2 tag. */
    private static int bitrate(byte[] mp3) {
        int i = 0;
        if (mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
            i = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        }
        for (; i + 2 < mp3.length; i++) {
            // Frame sync, then Layer III; the version bits pick MPEG-1 or MPEG-2 (and 2.5).
            if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe6) == 0xe2) {
                int[] table = (mp3[i + 1] & 0x18) == 0x18 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS;
                return table[(mp3[i + 2] >> 4) & 0x0f];
            }
        }
        return 0;
    }

    /** The title of the ID3v1 tag at the end of the file. */
    private static String songTitle(byte[] mp3) {
        int tag = mp3.length - 128;
        if (tag < 0 || mp3[tag] != 'T' || mp3[tag + 1] != 'A' || mp3[tag + 2] != 'G') {
            return "";
        }
        return new String(mp3, tag + 3, 30, StandardCharsets.ISO_8859_1).trim();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
