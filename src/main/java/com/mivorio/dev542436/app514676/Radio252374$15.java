/*
 * Receives stream-info results for one AudioItem: stats are passed to Radio252374.showTrackInfo
 * with that item, and an error's html is stored on the outer object only for codes -3 and -1.
 */
package com.mivorio.dev542436.app514676;

final class Radio252374$15
    implements StreamInfoTask2.DownloadListener2
{

    final Radio252374 outer;
    final AudioItem item;
  Radio252374$15(final Radio252374 this$0, final AudioItem val$item) {
		outer = this$0;
		item = val$item;
	}
	  @Override
	  public final void onStreamInfo(StreamStats stats)
      {
          outer.showTrackInfo(item, stats);
      }



    @Override
    public final void onStreamError(String html, int code)
    {
        if(code == -3 || code == -1)
        {
            outer.lastBadHtml = html;
        }
    }

 
}
