/*
 * Does the same as the TrackInfoListener in Radio252375$16 but with no TrackInfo: artist, album,
 * year and Shoutcast are cleared, and title and description come from the item. Here access$5400
 * runs before the fields are set, not after showingTrackInfo.
 */
package com.mivorio.dev542436.app514676;

final class Radio252375$17 implements Runnable {

	Radio252375$17(Radio252375 radio252375, AudioItem audioItem) {
        radio = radio252375;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio252375.access$5200(radio);
        Radio252375.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio252375.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio252375 radio;
    final AudioItem item;
}
