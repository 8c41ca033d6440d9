/*
 * Receives the stream-info result for one AudioItem and passes the item and its stats to
 * Radio252342 through access$3100.
 */
package com.mivorio.dev542436.app514676;

final class Radio252342$15 implements StreamInfoTask2.DownloadListener2 {

    final Radio252342 this$0;
	final AudioItem item;

Radio252342$15(Radio252342 radio, AudioItem item) {
	this.this$0 = radio;
	this.item = item;
}

    @Override	
    public final void onStreamInfo(StreamStats streamInfo) {
Radio252342.access$3100(this.this$0, item, streamInfo);
}

    @Override	
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 record the URL in lastFailedUrl; other codes are ignored.
        if (error == -3 || error == -1) {
            this$0.lastFailedUrl = url;
        }
    }
}
