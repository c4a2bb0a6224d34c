/*
 * Shows the text as a short toast; call it from a thread with a Looper.
 */
package us.belritia.cm.applock.media;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
