/*
 * Handles a track info result for one AudioItem. It removes dialog 3 and dismisses the track-info
 * handler, fills the Radio252447 track fields from the item and from info, notifies, marks track
 * info as showing, defers update tasks and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252447$16 implements TrackInfoListener {

    final Radio252447           radio;
    final AudioItem item;

    Radio252447$16(Radio252447 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.dismissTrackInfoHandler();
        radio.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings;
        // the shoutcast field is cleared in both cases.
        if(info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.notifyTrackInfo();
        radio.showingTrackInfo = true;
        radio.deferUpdateHandlerTasks();
        radio.showDialog(2);
    }
}
