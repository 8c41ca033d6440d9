/*
 * Holds one snapshot of a stream server's listener counts, source status, bitrate and current
 * song, all fixed at construction. A single shared all-zero instance with an empty title serves as
 * the no-data value.
 */
package com.mivorio.dev542436.app514676;

/**
 * The stats of a SHOUTcast v1 server, as its 7.html page gives them. The tag fields inherited from
 * TrackInfo are "": the song playing is getSongTitle().
 */
public class StreamStats extends TrackInfo {

    /**
     * Built once when the class loads. A new instance built with the same zero values is a
     * different object and does not match it with ==.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the source is connected (online), 0 when it is not. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** kbit/s */
    public final int bitrate;
    private final String songTitle;

    public StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle) {
        // All four inherited tags are set to empty strings, so getTitle() and the other getters
        // return "". The song name is held only in songTitle.
        super("", "", "", "");
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one shared "no stats" instance; compare with ==.
     */
    public static StreamStats empty() {
        return EMPTY;
    }
}
