/*
 * Builds the statistics address from the stream URL's protocol, host and port, fetches it, strips
 * markup and parses seven comma-separated fields into a DownloadResult. A non-200 status, too few
 * fields or a non-numeric count each leave as an IOException, which TrackInfoTask turns into an
 * ERROR result.
 */
package com.ixlerel.dev2092.app54522;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the listener statistics of a live stream from its server's SHOUTcast statistics page,
 * /7.html: "current,status,peak,max,unique,bitrate,song title".
 */
public class ShoutcastLookupTask extends TrackInfoTask<String> {
    public ShoutcastLookupTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult lookUp(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // getPort gives -1 when the URL names no port, which keeps the protocol's default; the
        // stream's own path and query are dropped.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
        try {
            // SHOUTcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + streamUrl);
            }
            String page = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            // The limit of 7 keeps commas inside the song title: 3,1,10,32,7,128,A, B gives a last
            // field of A, B.
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                throw new IOException("Not a statistics page: " + streamUrl);
            }
            DownloadResult stats = new DownloadResult();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            throw new IOException("Not a statistics page: " + streamUrl, e);
        } finally {
            // Runs after the return value or exception is built, on every path.
            connection.disconnect();
        }
    }
}
