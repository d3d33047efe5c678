package com.ixlerel.dev2092.app54522;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** A lookup off the main thread that reports to its listener with how it ended. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DownloadResult> {
    private final TrackInfoListener listener;
    private volatile DownloadResultStatus status = DownloadResultStatus.SUCCESS;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    protected abstract DownloadResult lookUp(P source) throws IOException;

    @SafeVarargs
    @Override
    protected final DownloadResult doInBackground(P... sources) {
        try {
            return lookUp(sources[0]);
        } catch (IOException e) {
            status = DownloadResultStatus.ERROR;
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onTrackInfoResult(result, status);
    }

    @Override
    protected void onCancelled(DownloadResult result) {
        listener.onTrackInfoResult(DownloadResult.empty(), DownloadResultStatus.CANCELLED);
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // cancel(true) interrupts the worker: the read stops there.
            for (int n; (n = in.read(buffer)) > 0 && !Thread.currentThread().isInterrupted(); ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The title, artist, album and year of an audio file: ID3v2 text frames, else its ID3v1 tag. */
    static DownloadResult readTags(byte[] file) {
        DownloadResult tags = new DownloadResult();
        if (file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3' && file[3] >= 3) {
            boolean v4 = file[3] == 4;
            int end = Math.min(file.length, 10 + syncsafe(file, 6));
            for (int i = 10; i + 10 <= end && file[i] != 0; ) {
                String id = new String(file, i, 4, StandardCharsets.ISO_8859_1);
                int size = v4 ? syncsafe(file, i + 4) : (file[i + 4] & 0xff) << 24 | (file[i + 5] & 0xff) << 16
                        | (file[i + 6] & 0xff) << 8 | (file[i + 7] & 0xff);
                int start = i + 10;
                i = start + size;
                if (size < 1 || i > end) {
                    break;
                }
                String text = decodeText(file, start, size);
                if (id.equals("TIT2")) {
                    tags.songTitle = text;
                } else if (id.equals("TPE1")) {
                    tags.artist = text;
                } else if (id.equals("TALB")) {
                    tags.album = text;
                } else if (id.equals("TYER") || id.equals("TDRC")) {
                    tags.year = text;
                }
            }
        }
        int v1 = file.length - 128;
        if (tags.songTitle.isEmpty() && v1 >= 0 && file[v1] == 'T' && file[v1 + 1] == 'A' && file[v1 + 2] == 'G') {
            tags.songTitle = latin1(file, v1 + 3, 30);
            tags.artist = latin1(file, v1 + 33, 30);
            tags.album = latin1(file, v1 + 63, 30);
            tags.year = latin1(file, v1 + 93, 4);
        }
        return tags;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /** A text frame: an encoding byte (Latin-1, UTF-16 with BOM, UTF-16BE, UTF-8), then the text. */
    private static String decodeText(byte[] b, int start, int size) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE,
                StandardCharsets.UTF_8};
        int encoding = b[start];
        Charset charset = encoding >= 0 && encoding < charsets.length ? charsets[encoding] : StandardCharsets.ISO_8859_1;
        return new String(b, start + 1, size - 1, charset).replace("\u0000", "").trim();
    }

    private static String latin1(byte[] b, int start, int length) {
        return new String(b, start, length, StandardCharsets.ISO_8859_1).replace("\u0000", "").trim();
    }
}
