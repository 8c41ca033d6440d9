/*
 * Track-info listener for one AudioItem that removes dialog 3, fills the owner's track fields from
 * the item and the received TrackInfo, and then shows dialog 2.
 */
package com.mivorio.dev542436.app514676;

final class Radio252419$16 implements TrackInfoListener
{
	final /* synthetic */ Radio252419 this$0;
	final /* synthetic */ AudioItem item;
	
	Radio252419$16(final Radio252419 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio252419.access$5200(this.this$0);
		this.this$0.trackTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year, leaving only the item's title and
		// description.
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		}
		else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.item.description;
		Radio252419.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio252419.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
