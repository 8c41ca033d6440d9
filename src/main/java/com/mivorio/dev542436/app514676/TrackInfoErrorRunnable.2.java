package com.mivorio.dev542436.app514676;

import android.widget.Toast;

/** Displays an error message when details for a track could not be fetched. */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio252382 owner;
    
    TrackInfoErrorRunnable(final Radio252382 newOwner) {
        owner = newOwner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context, so Radio252382 must be one.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
