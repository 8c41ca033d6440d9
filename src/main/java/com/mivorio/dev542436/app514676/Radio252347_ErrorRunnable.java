/*
 * Removes the owner's dialog with id 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252347_ErrorRunnable
  implements Runnable
{
  final Radio252347 owner;

  Radio252347_ErrorRunnable(Radio252347 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
