/*
 * Resolve callback bound to one AudioItem: a resolved track goes to Radio252419.access$3100
 * together with the item, and only error codes -3 and -1 store the message in errorMessage.
 */
package com.mivorio.dev542436.app514676;

final class Radio252419$15 implements TrackResolver.ResolveCallback
{
	final /* synthetic */ Radio252419 this$0;
	final /* synthetic */ AudioItem item;
	
	Radio252419$15(final Radio252419 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onResolved(final TrackInfo2 trackInfo2) {
		Radio252419.access$3100(this.this$0, item, trackInfo2);
	}
	
	@Override
	public final void onError(final String s, final int n) {
		if (n == -3 || n == -1) {
			this.this$0.errorMessage = s;
		}
	}
}
