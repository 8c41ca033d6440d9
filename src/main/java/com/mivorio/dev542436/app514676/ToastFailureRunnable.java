package com.mivorio.dev542436.app514676;

import android.widget.Toast;

/**
 * Removes the loading dialog and tells the user that the track info could not
 * be loaded.
 */
final class ToastFailureRunnable implements Runnable
{

    final Radio252379 owner;


    ToastFailureRunnable(Radio252379 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it doesn't stay up behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
