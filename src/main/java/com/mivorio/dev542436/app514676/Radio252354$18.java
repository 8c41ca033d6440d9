package com.mivorio.dev542436.app514676;

import android.widget.Toast;

/**
 * Runnable that closes the progress dialog and reports that the track info could not be fetched.
 */
final class Radio252354$18 implements Runnable {
  final Radio252354 outer;

  Radio252354$18(Radio252354 main) {
    outer = main; 
  }

  @Override
  public final void run() {
    // Dialog 3 is closed without opening dialog 2, and the user is told that the lookup failed.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }  
  
}
