/*
 * Removes dialog 3 and shows a long toast, since duration 1 equals Toast.LENGTH_LONG, saying track
 * info is unavailable.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252455$18
   implements Runnable
{

   final Radio252455 outer;

   Radio252455$18(Radio252455 sc)
   {
	  super();
	  outer = sc;
   }

   @Override
   public final void run()
   {
	  outer.removeDialog(3);
	  Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
