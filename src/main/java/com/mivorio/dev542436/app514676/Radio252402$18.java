package com.mivorio.dev542436.app514676;

import android.widget.Toast;

/**
 * Removes dialog 3 from the owner and shows a toast with the unable_to_get_track_info string.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Radio252402 owner;

  TrackInfoErrorRunnable(Radio252402 radio)
  {
    owner = radio;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
