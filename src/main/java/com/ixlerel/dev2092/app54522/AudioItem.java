/*
 * Holds one track's text metadata and a TrackType and moves between components as a Parcelable.
 * isRemote looks only at an http or https prefix on uri, while isDownloadable also requires type
 * REMOTE; isSameAs treats two items as the same track when both uri and title match.
 */
package com.ixlerel.dev2092.app54522;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track: uri is an asset under the playlist's audio folder, a file or a URL, and the cache key. */
public class AudioItem implements Parcelable {

    /** The values of the *_track_types arrays. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public static TrackType fromString(String name) {
            // Input is trimmed and upper-cased in the US locale, so " live_stream " maps to
            // LIVE_STREAM; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE && isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, not even the same object, while two null titles count as
        // equal.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field by field, or values
        // land in the wrong fields.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type travels as its enum name, with null kept as null, and valueOf restores it.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem();
            item.title = source.readString();
            item.description = source.readString();
            item.uri = source.readString();
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            String type = source.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
