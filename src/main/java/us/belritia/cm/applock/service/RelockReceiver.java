/*
 * Sets enableProtect back to true on any broadcast it receives, so the service's next foreground
 * check can show the lock screen again.
 */
package us.belritia.cm.applock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import us.belritia.cm.applock.util.BooleanPrefs;

public class RelockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BooleanPrefs.putBoolean(context, "enableProtect", true);
    }

}
