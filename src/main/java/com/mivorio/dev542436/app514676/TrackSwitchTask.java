package com.mivorio.dev542436.app514676;

/**
 * Shows track info for an item without metadata: only title and description are kept, and the
 * other fields are cleared.
 */
final class TrackSwitchTask implements Runnable {

    final Radio252412 radio;
    final AudioItem item;

    @Override
    public void run() {

        radio.removeDialog(3);
        radio.showLoadingText();
        // This refresh runs before the fields below are set. The dialog shown at the end sees the
        // new values.
        radio.onUpdateText();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.textInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    TrackSwitchTask(Radio252412 radio252412, AudioItem audioitem) {
        radio = radio252412;
        item = audioitem;
    }
}
