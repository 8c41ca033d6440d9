/*
 * Receives the outcome of a stream info lookup for one AudioItem on behalf of a Radio252403
 * activity. A resolved result is passed with the item to Radio252403.showTrackInfo. Error codes -1
 * and -3 store the HTML file name in the activity's lastBadHtml, and every other code is ignored.
 */
package com.mivorio.dev542436.app514676;

final class Radio252403$15 implements com.mivorio.dev542436.app514676.StreamInfoTask2.DownloadListener2 {
    final com.mivorio.dev542436.app514676.Radio252403 radio;
    final com.mivorio.dev542436.app514676.AudioItem item;

    Radio252403$15(com.mivorio.dev542436.app514676.Radio252403 radio, com.mivorio.dev542436.app514676.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamStats stats)
    {
com.mivorio.dev542436.app514676.Radio252403.showTrackInfo(this.radio, this.item, stats);
    }

    @Override
    public final void onError(String htmlFile, int errorId)
    {
        switch (errorId)
        {
            case -3:
            case -1: {
this.radio.lastBadHtml = htmlFile;
break;
}
            case -2:
            case -4:
            default: {

            }
        }
    }
}
