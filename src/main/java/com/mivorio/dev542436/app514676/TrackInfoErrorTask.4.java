package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
   final Radio252388 outer;

   TrackInfoErrorTask( Radio252388 outer )
   {
      this.outer = outer;
   }

   @Override
   public final void run()
   {
      // Leaves every track info field untouched and only reports the failure.
      outer.removeDialog( 3 );
      Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
   }
}
