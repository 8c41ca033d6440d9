package com.mivorio.dev542436.app514676;

final class Radio252453$15
	implements StreamStatsFetcher.DownloadListener2
{
	final Radio252453            this$0;
	final com.mivorio.dev542436.app514676.AudioItem val$item;

	Radio252453$15(final Radio252453 radio252453, final AudioItem paramAudioItem)
	{
		this$0 = radio252453;
		val$item = paramAudioItem;
	}

	@Override
	public final void onStreamStats(final StreamStats paramStreamStats)
	{
		// Stream stats are forwarded unchanged for the captured item.
		Radio252453.showTrackInfo(this$0, val$item, paramStreamStats);
	}

	@Override
	public final void onError(final String paramString, final int paramInt)
	{
		// Only codes -3 and -1 keep the message text. Every other code is ignored.
		if ((paramInt == -3) || (paramInt == -1))
		{
			this$0.lastBadHtml = paramString;
		}
	}
}
