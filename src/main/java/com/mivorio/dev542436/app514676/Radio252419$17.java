/*
 * Runnable that removes dialog 3 and then shows dialog 2 with only the item's title and
 * description, clearing artist, album, year and shoutcast. Unlike the track-info listener, it
 * calls access$5400 before the fields are filled, not after.
 */
package com.mivorio.dev542436.app514676;

final class Radio252419$17 implements Runnable
{
	final /* synthetic */ Radio252419 this$0;
	final /* synthetic */ AudioItem item;
	
	Radio252419$17(final Radio252419 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio252419.access$5200(this.this$0);
		Radio252419.access$5400(this.this$0);
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.item.description;
		Radio252419.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
