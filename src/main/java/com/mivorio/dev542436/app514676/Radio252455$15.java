/*
 * A stream download listener tied to one Radio252455 and one AudioItem. It passes each
 * stream-statistics update to the outer object and stores the body of a failed response in
 * lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252455$15
   implements StreamDownloader.DownloadListener2
{
   final Radio252455 outer;
   final AudioItem item;

   Radio252455$15(Radio252455 sc, AudioItem audioitem)
   {
	  super();
	  outer = sc;
	  item = audioitem;
   }

   @Override
   public final void onStreamStats(StreamStats streamstats)
   {
	  Radio252455.access$3100(outer, item, streamstats);
   }

   @Override
   public final void onResponse(String s, int i)
   {
	  // keep the response of a failed request
	  if(i == -3 || i == -1)
	  {
		 outer.lastBadHtml = s;
	  }
   }
}
