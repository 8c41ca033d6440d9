/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1,
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252393$18 implements Runnable {
    private final Radio252393 owner;

    Radio252393$18( final Radio252393 owner ) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog( 3 );
        Toast.makeText( this.owner, R.string.unable_to_get_track_info, 1 ).show();
    }
}
