/*
 * Fills the owner's track-info fields for one item from the received info and opens dialog 2 after
 * removing dialog 3. Title and genre come from the item, while artist, album and year become empty
 * strings when info is null.
 */
package com.mivorio.dev542436.app514676;

final class Radio252393$16 implements TrackInfoListener {
    private final Radio252393 owner;
    private final AudioItem item;

    Radio252393$16( final Radio252393 owner, final AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo info ) {
        this.owner.removeDialog( 3 );
        Radio252393.clearTrackInfo( this.owner );
        this.owner.trackInfoTitle = item.title;
        if ( info != null ) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.genre;
        // The views and the showing flag are updated before the dialog is prepared and shown, so
        // it opens with the new values.
        Radio252393.updateTrackInfoViews( this.owner );
        this.owner.showingTrackInfo = true;
        Radio252393.prepareTrackInfoDialog( this.owner );
        this.owner.showDialog( 2 );
    }
}
