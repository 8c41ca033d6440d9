/*
 * Receives lookup results for one audio item: on success it shows that item's info on the
 * activity.
 */
package com.mivorio.dev542436.app514676;

final class Radio252407ResolveCallback implements TrackInfoResolver.ResolveCallback
{
	final Radio252407 this$0;
	final AudioItem val$item;

	Radio252407ResolveCallback(Radio252407 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo)
	{
		this$0.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 store the returned HTML in lastBadHtml; other codes are
		// ignored.
		if((errorCode == -3) || (errorCode == -1))
			this$0.lastBadHtml = html;
	}
}
