package com.mivorio.dev542436.app514676;

final class Radio252408$15 implements TrackLoader.ResolveCallback {
    final Radio252408 activity;
    final AudioItem item;

    Radio252408$15(Radio252408 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFailure(String response, int errorCode) {
        // Only codes -3 and -1 keep the response on the activity; other failures are dropped.
        if ((errorCode == -3) || (errorCode == -1))
            this.activity.lastBadHtml = response;
    }

    @Override
    public final void onResolved(StreamStats streamStats) {
        Radio252408.showTrackInfo(this.activity, this.item, streamStats);
    }
}
