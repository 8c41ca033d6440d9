/*
 * When a track-info lookup returns, this removes dialog 3 and the progress dialog. It then copies
 * the item's title and description, plus the result's artist, album and year, into the owner's
 * track-info fields, closes the options menu and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

/** Show the track information. */
final class ItemTrackInfoListener implements TrackInfoListener {
    final Radio252382 owner;
    final AudioItem item;
    
    ItemTrackInfoListener(final Radio252382 newOwner, final AudioItem newItem) {
        owner = newOwner;
        item = newItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.trackInfoTitle = item.title;
        
        // A null result still opens the dialog, with artist, album and year blanked rather than
        // left over from an earlier item.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.invalidateTrackInfoFavorite();
        owner.showingTrackInfo = true;

        owner.dismissOptionsMenu();

        owner.showDialog(2);
    }
}
