/*
 * Handles the result of a track-info request for one AudioItem: a response is passed with the item
 * to Radio252389.access$3100, and an error with code -3 or -1 stores its message in lastBadHtml.
 */
package com.mivorio.dev542436.app514676;

final class Radio252389$15 implements TrackInfoRequest.Callback {

    final AudioItem item;
    final Radio252389 this$0;

    Radio252389$15(Radio252389 radio, AudioItem audioitem) {
        this.this$0 = radio;
        item = audioitem;
    }

    @Override
    public final void onResponse(TrackInfoResponse response) {
        Radio252389.access$3100(this$0, item, response);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }

}
