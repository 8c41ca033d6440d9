/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252370$18 implements Runnable {
	final Radio252370 owner;

  Radio252370$18(Radio252370 activity) {
    this.owner = activity;
  }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
