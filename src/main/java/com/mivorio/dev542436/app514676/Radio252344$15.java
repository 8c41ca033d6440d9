/*
 * Passes stream stats for one AudioItem to Radio252344.startTrackInfoLoad, and on a stream error
 * stores the html in lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252344$15
implements StreamInfoTask2.DownloadListener2 {
    final /* synthetic */ Radio252344 this$0;
    final /* synthetic */ AudioItem item;

    Radio252344$15(Radio252344 radio, AudioItem audioItem) {
        this.this$0 = radio;
	this.item = audioItem;
    }

    @Override
    public final void onStreamStats(StreamStats streamStats) {
        Radio252344.startTrackInfoLoad(this.this$0, this.item, streamStats);
    }

    @Override
    public final void onStreamError(String html, int streamStatus) {
        // Statuses -1 and -3 fall out of the switch to the assignment; all others return without
        // storing.
        switch (streamStatus) {
	    default: {
                return;
	    }
	    case -1: 
	    case -3: 
        }
        this.this$0.lastBadHtml = html;
    }
}
