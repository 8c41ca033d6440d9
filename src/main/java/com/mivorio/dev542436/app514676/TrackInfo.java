/*
 * Immutable holder for four tag strings, exposed both as public final fields and through matching
 * getters. StreamStats extends it without overriding anything and passes empty tags.
 */
package com.mivorio.dev542436.app514676;

/**
 * The tags of an audio file, as read by AssetInfoTask and StreamInfoTask. A missing tag is "".
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
