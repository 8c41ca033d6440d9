/*
 * Track-info callback for one AudioItem. It removes dialog 3 and fills the owner's track-info
 * fields, using the title and description from the item and the artist, album and year from the
 * TrackInfo, or empty strings when the TrackInfo is null. The Shoutcast field is always cleared.
 * It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252350$16 implements TrackInfoListener {
    final Radio252350 owner;
    final AudioItem item;

    Radio252350$16(Radio252350 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio252350.access$5200(owner);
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio252350.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio252350.access$5400(owner);
        owner.showDialog(2);
    }
}
