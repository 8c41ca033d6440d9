/*
 * Callback for a track-info lookup on one AudioItem. It removes dialog 3, fills the owner's
 * trackInfo fields and shows dialog 2, calling the owner's access$5200, access$5000 and
 * access$5400 helpers along the way.
 */
package com.mivorio.dev542436.app514676;

final class Radio252427$16 implements TrackInfoListener {
    final Radio252427 owner;
    final AudioItem item;

    Radio252427$16(Radio252427 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Radio252427.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album and year come from the lookup result when there is one, and become empty
        // strings when the result is null. Title and description always come from the item.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio252427.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio252427.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}
