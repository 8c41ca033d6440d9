/*
 * Relays download callbacks for one audio item to its owner: stream stats go to showTrackInfo with
 * that item, and only some error codes leave the page text on the owner.
 */
package com.mivorio.dev542436.app514676;

final class ShowTrackInfoCallback implements DownloadThread.DownloadListener2
{
	final AudioItem item;
	final Radio252377 owner;
	
	ShowTrackInfoCallback(Radio252377 owner,
						  AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamStats(StreamStats stats)
	{
		owner.showTrackInfo(item,stats);
	}
	
	@Override
	public final void onError(String page, int error)
	{
		//Only these error codes keep the page
		switch (error)
		{
			case -3:
			case -1:
			{
				owner.lastBadHtml = page;
			}
			break;
		}
	}
}
