/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched; a
 * duration of 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252419$18 implements Runnable
{
	final /* synthetic */ Radio252419 this$0;
	
	Radio252419$18(final Radio252419 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
