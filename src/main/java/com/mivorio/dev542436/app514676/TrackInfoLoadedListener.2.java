package com.mivorio.dev542436.app514676;

/**
 * Stores the loaded track info for an audio item on its {@link Radio252379}
 * activity and shows the track info dialog in place of the loading dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoListener
{

    final Radio252379 owner;
    final AudioItem item;


    TrackInfoLoadedListener(Radio252379 owner,
                            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is closed and the request ended before dialog 2 opens with the fresh fields.
        owner.removeDialog(3);
        owner.endTrackInfoRequest();
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always cleared, whether or not track info was found.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called only after every field above is set.
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
