/*
 * A playlist track with its display text and tags, passed between components as a Parcelable. The
 * type decides whether the player opens the uri as an asset or a URL, and whether the track may be
 * cached. For playback, identity is type plus uri only.
 */
package com.mivorio.dev542436.app514676;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a live stream, a downloadable file or a bundled asset. */
public class AudioItem implements Parcelable {
    /** The kind of track, parsed from the page's track-type words. */
    public enum Type {
        LIVE, FILE, ASSET;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    /** A URL, or for an asset the file name under the playlist's folder. */
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that may be cached (not a live stream, not an asset). */
    public boolean isDownloadable() {
        return type == Type.FILE && isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored, so two items with the same type and uri (both null
        // included) count as the same track.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; null and an item do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's reads exactly: uri, title, description,
        // type name, then artist, album and year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, which matches the first four strings written
            // to the constructor's order. valueOf throws on a type name this enum lacks.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
