/*
 * Removes dialog 3 from the given Radio252375 and fills its track-info fields: title and
 * description from the audio item, artist, album and year from the TrackInfo, and an empty
 * Shoutcast field. It then calls access$5000, sets showingTrackInfo, calls access$5400 and shows
 * dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252375$16 implements TrackInfoListener {

	Radio252375$16(Radio252375 radio252375, AudioItem audioItem) {
        radio = radio252375;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio252375.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with empty strings rather than nulls in the
        // missing fields.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio252375.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio252375.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio252375 radio;
    final AudioItem item;
}
