/*
 * Watches outgoing calls. When the dialed number equals the stored callToOpen code or a second
 * fixed code, it cancels the call and opens MainActivity instead.
 */
package us.belritia.cm.applock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import us.belritia.cm.applock.MainActivity;
import us.belritia.cm.applock.util.SettingsStore;

public class PhoneReceiver extends BroadcastReceiver {
    private String dialedNumber = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) {
            dialedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // A missing or empty number is ignored.
            if (TextUtils.isEmpty(dialedNumber))
                return;

            String code = SettingsStore.getString(context, "callToOpen", "**##9999**##");
            if (dialedNumber != null && dialedNumber.equals(code) || dialedNumber.equals("*#*#8888*#*#")) {
                // Setting the result data to null drops the number so the call is not placed;
                // other numbers pass through unchanged.
                setResultData(null);
                try {
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainIntent);
                } catch (Exception e) {
                }
            }
        }
    }

}
