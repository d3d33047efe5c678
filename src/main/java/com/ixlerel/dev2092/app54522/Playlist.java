/*
 * Keeps an ordered track list with a current index, display metadata and repeat and shuffle modes.
 * Next, previous and shuffle move the index, and the comparison methods tell whether two instances
 * hold the same tracks, order and position. PlaylistBuilder gathers tracks from parallel resource
 * arrays, expanding .m3u entries fetched over HTTP, and copies them into a new Playlist; its
 * volatile flags let another thread cancel or watch a build. PlaylistStore writes a playlist as
 * JSON with its save time to the app's private files, and reading it back takes open() before
 * read().
 */
package com.ixlerel.dev2092.app54522;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** An ordered list of tracks with a current index, shared by a screen and the AudioService. */
public class Playlist {

    /**
     * Used by next(): OFF ends after the last completed track, ONE_TRACK keeps a completed track
     * current, and ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * With SHUFFLE, next() reshuffles each time the list wraps around.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the current track moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Compared by isSamePlaylist, where a null id matches nothing; build() also copies it into
     * audioFolder.
     */
    public String id;
    public String name;
    public String title;
    public PlaylistSource source;
    public String description;
    public int flags;
    public String audioFolder;
    public String ownerClassName;
    /**
     * Not written by toJson, so a playlist read back from a PlaylistStore starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex does not check the range, and any out-of-range
     * value makes getCurrentItem return null.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The cache key of that item: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Wraps to the last track from the first and also from -1: with three tracks, index 0 or -1
     * becomes 2. An empty list leaves the index as it is.
     */
    public void previous() {
        if (!items.isEmpty()) {
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * A finished track is repeated with ONE_TRACK; past the last track the list wraps for a
     * manual step or ALL_TRACKS (reshuffled when shuffling), and otherwise ends with no current
     * index.
     */
    public void next(AdvanceReason reason) {
        // A manual step still advances under ONE_TRACK; only a completion stays put.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        // Also covers -1 with tracks present, which moves to the first track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
            // An empty list has no first track, so the index stays -1.
            currentIndex = items.isEmpty() ? -1 : 0;
        } else {
            // Example with three tracks at index 2: COMPLETED under OFF ends here at -1, while
            // MANUAL or ALL_TRACKS wraps to 0.
            currentIndex = -1;
        }
    }

    /** Puts the tracks in another order; the current track stays current. */
    public void shuffle() {
        // Taken before shuffling so that its new position can be found afterwards by equals.
        AudioItem current = getCurrentItem();
        List<AudioItem> before = new ArrayList<>(items);
        Collections.shuffle(items);
        // When the shuffle happens to reproduce the old order, as it often does with two tracks, a
        // rotation by one changes it: [A, B] becomes [B, A].
        if (items.size() > 1 && items.equals(before)) {
            Collections.rotate(items, 1);
        }
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Compares element by element with equals, so order matters.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && items.equals(other.items);
    }

    /** The same logical playlist: the same id and the same tracks, in any order. */
    public boolean isSamePlaylist(Playlist other) {
        // Cheap checks come first: a null id, another id or another track count rules it out
        // before any uri is compared.
        if (other == null || id == null || !id.equals(other.id) || other.size() != size()) {
            return false;
        }
        HashSet<String> uris = new HashSet<>();
        for (AudioItem item : items) {
            uris.add(item.uri);
        }
        // Each uri of the other list must be among this list's uris.
        for (AudioItem item : other.items) {
            if (!uris.contains(item.uri)) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist in the same order at the same track. */
    public boolean matches(Playlist other) {
        // && binds tighter than ||, so the same instance matches at once; otherwise identity,
        // order and current index must all agree.
        return other == this || isSamePlaylist(other) && hasSameOrder(other)
                && currentIndex == other.currentIndex;
    }

    /** matches() keeps no state between calls, so there is nothing to reset. */
    public static void prepareMatching() {
    }

    /**
     * Returns the first track that isSameAs the given one, or -1; indexOfUri below compares uris
     * with equals instead.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when some track is a playlist file that the manager's EXPAND must resolve. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayId);
        // Only positions present in both arrays are checked.
        int count = Math.min(types.length, res.getStringArray(trackFilesArrayId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * org.json drops a key whose value is null, so null fields are left out and fromJson's
     * optString defaults give them back as null. Each track's type must be set, since its name()
     * is written.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("source", source != null ? source.name() : null).put("description", description)
                .put("flags", flags).put("audioFolder", audioFolder).put("ownerClassName", ownerClassName)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex).put("tracks", tracks);
    }

    /**
     * repeatMode, shuffleMode, tracks and each track's uri and type are required: a missing one
     * throws JSONException, while an unknown enum name throws IllegalArgumentException from
     * valueOf.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        // A source is read only when present, matching toJson, which leaves it out when null.
        playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
        playlist.description = json.optString("description", null);
        playlist.flags = json.optInt("flags");
        playlist.audioFolder = json.optString("audioFolder", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = track.optString("title", null);
            item.description = track.optString("description", null);
            item.uri = track.getString("uri");
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            item.type = AudioItem.TrackType.valueOf(track.getString("type"));
            playlist.items.add(item);
        }
        // A missing index means no current track; the index is not checked against the number of
        // tracks read.
        playlist.currentIndex = json.optInt("currentIndex", -1);
        return playlist;
    }

    /**
     * Gathers tracks and settings, then build() copies them into a fresh Playlist; the builder
     * keeps its own list, so later additions do not reach a playlist already built.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String title;
        public String description;
        public int flags;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so another thread can watch and cancel a build: started is set by addTracks or
         * build, running covers only addTracks, and cancelled is checked between entries and
         * between .m3u lines.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * Keeps nothing from the context; id and name stay null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel and indexed by the files array, so the other three must be
         * at least as long.
         */
        public PlaylistBuilder fromResources(Context context, int filesArrayId, int titlesArrayId,
                                             int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /** Adds the tracks of the parallel arrays; a playlist file (.m3u) adds the tracks it lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // A cancel stops before the next entry; tracks added so far stay in the builder.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The playlist file's own title is not used; its entries are titled from
                        // the file.
                        addPlaylistFile(files[i], descriptions[i]);
                    } else {
                        add(files[i], titles[i], descriptions[i], type);
                    }
                }
            } finally {
                // In finally so that isRunning turns false even if an entry throws.
                running = false;
            }
            return this;
        }

        private void add(String uri, String title, String description, AudioItem.TrackType type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            items.add(item);
        }

        /** Reads an .m3u over HTTP: each entry is a remote track, titled by its #EXTINF line. */
        private void addPlaylistFile(String url, String description) {
            // Does blocking network I/O, so an addTracks call holding a playlist entry must run
            // off the main thread, where Android refuses network access.
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Ten seconds each to connect and between reads; a timeout is an IOException and
                // ends the file with the tracks read so far.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is what follows the first comma: "#EXTINF:215,Artist - Song"
                        // gives "Artist - Song".
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the playlist's URL, so "song.mp3" lands
                        // in the playlist file's folder; absolute URLs are kept as they are.
                        String uri = new URL(new URL(url), line).toString();
                        // Without a preceding #EXTINF, the last path segment becomes the title,
                        // for example "song.mp3".
                        add(uri, title != null ? title : Uri.parse(uri).getLastPathSegment(),
                                description, AudioItem.TrackType.REMOTE);
                        // Reset so that an #EXTINF title applies only to the entry right after it.
                        title = null;
                    }
                }
            } catch (IOException e) {
                // An unreachable playlist file adds no tracks.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public Playlist build() {
            started = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.flags = flags;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The id has the form of an assets path: the folder of this playlist's assets.
            playlist.audioFolder = id;
            // A snapshot: tracks added afterwards stay out of this playlist.
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * True only before addTracks or build has started and while not cancelled.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /** A playlist saved as a JSON file of the app, with its save time. */
    public static class PlaylistStore {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * open and write set LOADING or SAVING on entry, and finish then settles DONE or FAILED.
         */
        public volatile State state = State.IDLE;
        /**
         * Milliseconds since the epoch, taken from savedAt on open and from the clock on write.
         */
        public long timestamp;

        /**
         * playlist comes from the constructor and feeds write; json is kept by open and feeds
         * read.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                // The file must hold a savedAt number; without it getLong throws, and the store
                // ends FAILED with an IOException.
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("savedAt");
                finish(State.DONE);
            } catch (FileNotFoundException e) {
                finish(State.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Needs a successful open() first, since it parses the json that open kept.
         */
        public Playlist read(Context context) throws IOException {
            try {
                return fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes {"savedAt": millis, "playlist": {...}} to a private app file, replacing any
         * earlier content; needs the Playlist constructor.
         */
        public void write(Context context, String fileName) throws IOException {
            state = State.SAVING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                out.write(new JSONObject().put("savedAt", now).put("playlist", playlist.toJson())
                        .toString().getBytes(StandardCharsets.UTF_8));
                timestamp = now;
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
        }

        /** A store cancelled from another thread stays cancelled. */
        private void finish(State result) {
            if (state != State.CANCELLED) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }
}
