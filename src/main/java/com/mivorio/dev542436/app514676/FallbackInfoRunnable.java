/*
 * Runnable that fills the owner's track-info fields from the audio item alone. It takes the title
 * and description from the item, blanks artist, album, year and shoutcast, then refreshes the text
 * and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev542436.app514676;

/**
 * Shows the track info dialog with only the audio item's own title and
 * description.
 */
final class FallbackInfoRunnable implements Runnable
{

    final Radio252379 owner;
    final AudioItem item;


    FallbackInfoRunnable(Radio252379 owner,
                         AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The text refresh runs only after all six fields are assigned, and showingTrackInfo is
        // set before the dialog is shown.
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
