/*
 * Turns a track-info result for one AudioItem into the Radio252342 track-info fields, replacing
 * dialog 3 with dialog 2 once they are set.
 */
package com.mivorio.dev542436.app514676;

final class Radio252342$16 implements TrackInfoListener {

    final Radio252342 this$0;
	final AudioItem item;

Radio252342$16(Radio252342 radio, AudioItem item) {
	this.this$0 = radio;
	this.item = item;
}

    @Override	
    public final void onTrackInfo(TrackInfo trackInfo) {
this$0.removeDialog(3);
Radio252342.access$5200(this$0);
this$0.trackInfoTitle = item.title;
if (trackInfo != null) {
this$0.trackInfoArtist = trackInfo.artist;
this$0.trackInfoAlbum = trackInfo.album;
this$0.trackInfoYear = trackInfo.year;
} else {
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
}
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = item.description;
Radio252342.access$5000(this$0);
this$0.showingTrackInfo = true;
Radio252342.access$5400(this$0);
this$0.showDialog(2);
}
}
