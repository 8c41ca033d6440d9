/*
 * Shows dialog 2 for one item with only its title and genre, clearing every other track-info
 * field, after removing dialog 3.
 */
package com.mivorio.dev542436.app514676;

final class Radio252393$17 implements Runnable {
    private final Radio252393 owner;
    private final AudioItem item;

    Radio252393$17( final Radio252393 owner, final AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog( 3 );
        Radio252393.clearTrackInfo( this.owner );
        // Here the dialog is prepared before the fields are set, unlike the TrackInfoListener
        // path; updateTrackInfoViews runs only after they are set.
        Radio252393.prepareTrackInfoDialog( this.owner );
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.genre;
        Radio252393.updateTrackInfoViews( this.owner );
        this.owner.showingTrackInfo = true;
        this.owner.showDialog( 2 );
    }
}
