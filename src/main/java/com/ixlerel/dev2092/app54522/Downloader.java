/*
 * Downloads one URL to a file through HttpURLConnection. Non-2xx responses and refused content
 * types are rejected before any byte is written. The length and progress go to a callback that can
 * stop the transfer, and the connection is disconnected on every exit.
 */
package com.ixlerel.dev2092.app54522;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class Downloader {
    public interface DownloadCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);
    }

    private Downloader() {
    }

    /**
     * Streams the URL into the file: first into a ".part" file that becomes the file only once
     * complete, so a stopped download leaves nothing behind. Returns the bytes written, or -1 when
     * the callback stopped it.
     */
    public static long download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any 2xx passes; for example 206 is accepted, while 304 or 404 throws.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type is compared, without parameters and lowercased: "Audio/MPEG;
            // charset=x" is looked up as "audio/mpeg", so the collection must hold lowercase
            // types.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // HttpURLConnection reports -1 here when the server gives no length.
            callback.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[callback.getBufferSize()];
            File part = new File(toFile.getPath() + ".part");
            long downloaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // Stops when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (callback.onProgress(downloaded)) {
                        // The stream is closed before the partial file is deleted; the try block
                        // then closes it again, which a FileOutputStream ignores.
                        out.close();
                        part.delete();
                        return -1;
                    }
                }
            }
            if (!part.renameTo(toFile)) {
                part.delete();
                throw new IOException("Unable to write " + toFile);
            }
            return downloaded;
        } finally {
            connection.disconnect();
        }
    }
}
