/*
 * Clears dialog 3, the progress dialog and the options menu, then fills the owner's track-info
 * fields from the item alone and shows dialog 2. These are the same fields ItemTrackInfoListener
 * fills from a lookup result.
 */
package com.mivorio.dev542436.app514676;

/** Shows the track information dialog for an item with only its own title and description. */
final class ShowItemInfoRunnable implements Runnable {
    final Radio252382 owner;
    final AudioItem item;
    
    ShowItemInfoRunnable(final Radio252382 newOwner, final AudioItem newItem) {
        owner = newOwner;
        item = newItem;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.dismissOptionsMenu();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.invalidateTrackInfoFavorite();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
