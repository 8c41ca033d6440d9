/*
 * Callback for resolving track info for one AudioItem. On success it passes the result to
 * Radio252370.showTrackInfo. On status codes -3 or -1 it keeps the returned HTML on the owner.
 */
package com.mivorio.dev542436.app514676;

final class Radio252370$15 implements TrackInfoResolver.ResolveCallback {
	final Radio252370 owner;
  private final AudioItem item;

  Radio252370$15(Radio252370 activity, AudioItem itm) {
    this.owner = activity;
    this.item = itm;
  }

  @Override
  public final void onResolved(TrackInfo2 resolveResult) {
    Radio252370.showTrackInfo(owner, this.item, resolveResult);
  }

  @Override
  public final void onError(String htmlResult, int statusCode) {
    // Any other error code is ignored and leaves lastBadHtml unchanged.
    if ((statusCode == -3) || (statusCode == -1)) {
      owner.lastBadHtml = htmlResult;
    }

  }
}
