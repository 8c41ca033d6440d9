/*
 * Resolver callback that hands the resolved info and its item to the activity's updateTrackUI. On
 * error codes -3 or -1 it stores the error string in lastBadHtml, and it ignores any other code.
 */
package com.mivorio.dev542436.app514676;

import com.mivorio.dev542436.app514676.TrackInfoResolver.ResolveCallback;

final class TrackResolveCallback implements ResolveCallback {
  final Radio252362 activity;
  final AudioItem item;

  TrackResolveCallback(final Radio252362 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final ResolvedTrackInfo trackInfo) {
    activity.updateTrackUI(item, trackInfo);
  }

  @Override
  public final void onError(final String s, final int n) {
    if (n == -3 || n == -1) {
      activity.lastBadHtml = s;
    }
  }
}
