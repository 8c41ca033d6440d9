package com.mivorio.dev542436.app514676;

final class TrackInfoCallback implements StreamStatsFetcher.DownloadListener2
{
   final Radio252388 outer;
   final AudioItem item;

   TrackInfoCallback( Radio252388 outer, AudioItem item )
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResolved( StreamStats stats )
   {
      outer.showTrackInfo( item, stats );
   }

   @Override
   public final void onFailed( String streamUrl, int status )
   {
      // Only these two failure codes record the URL in lastBadHtml. Any other failure is ignored.
      if (status == -3 || status == -1)
      {
         outer.lastBadHtml = streamUrl;
      }
   }
}
