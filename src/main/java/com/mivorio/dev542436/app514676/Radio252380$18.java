/*
 * Closes dialog 3 and shows a toast on the radio screen with the unable-to-get-track-info message.
 */
package com.mivorio.dev542436.app514676;

import android.widget.Toast;

final class Radio252380$18
   implements Runnable
{
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
  
  private final Radio252380 radio;
  
  Radio252380$18(Radio252380 radio0)
  {
    radio = radio0;
    
  }
}
