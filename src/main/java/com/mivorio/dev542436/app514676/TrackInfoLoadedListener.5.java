/*
 * Copies loaded track info for one audio item into the radio's fields, then closes dialog 3 and
 * shows dialog 2. Title and description always come from the item; artist, album and year fall
 * back to empty strings when the result is null.
 */
package com.mivorio.dev542436.app514676;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Radio252444 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio252444 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.removeTrackInfoUpdater();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, so no value left from an earlier stream display survives.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateStreamInfoUi();
        radio.showingTrackInfo = true;
        // Unlike ShowTrackInfoTask, this updates the flag after showingTrackInfo is set to true.
        radio.updateShowTrackInfoFlag();
        radio.showDialog(2);
    }

}//class TrackInfoLoadedListener
