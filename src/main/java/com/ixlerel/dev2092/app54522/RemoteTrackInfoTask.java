/*
 * Looks up tags by reading the whole file into memory and handing the bytes to readTags. A source
 * without "://" is opened as a local path, and anything else is fetched over HTTP.
 */
package com.ixlerel.dev2092.app54522;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the tags of a remote or local audio file. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult lookUp(String uri) throws IOException {
        if (!uri.contains("://")) {
            return readTags(readAll(new FileInputStream(uri)));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Any 2xx status passes, since 200 divided by 100 is 2, while 304 or 404 throw.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + uri);
            }
            return readTags(readAll(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }
}
