/*
 * Listener for one AudioItem: passes parsed stream stats with that item to Radio252345 through
 * access$3100, and stores the HTML in the radio's lastBadHtml only for status codes -3 and -1,
 * ignoring every other code.
 */
package com.mivorio.dev542436.app514676;

final class Radio252345$15 implements StreamInfoTask2.DownloadListener2 {
    final Radio252345 radio;
    final AudioItem item;
    
    Radio252345$15(Radio252345 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;     
    }
    
    @Override
    public final void onStreamStatsParsed(StreamStats parsedStreamStats) {
      Radio252345.access$3100(this.radio, this.item, parsedStreamStats);
    }

    @Override
    public final void onDownloadStatus(String html, int statusCode) {
      if (statusCode == -3 || statusCode == -1) {
        this.radio.lastBadHtml = html;
      }
    }
}
