/*
 * Shows track info once a lookup for one AudioItem finishes: it closes dialog 3, fills the owner's
 * trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252361$16 implements TrackInfoListener {
    final Radio252361 owner;
    final AudioItem item;

    Radio252361$16(Radio252361 radio2361, AudioItem item2) {
        owner = radio2361;
        item = item2;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio252361.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // Title and description always come from the item; a null lookup result leaves artist,
        // album and year empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The lookup result has no shoutcast field, so it is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio252361.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio252361.access$5400(owner);
        owner.showDialog(2);
    }
}
