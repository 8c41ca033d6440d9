/*
 * Broadcast receiver whose onReceive does nothing with any intent it is given.
 */
package com.mivorio.dev542436.app514676;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
