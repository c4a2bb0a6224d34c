/*
 * Reads the external storage state and returns true only for a fully mounted, writable volume; a
 * read-only mount sets readable but still returns false, and every other state clears both flags.
 */
package us.belritia.cm.applock.media;

import android.os.Environment;

public final class ExternalStorageChecker {
    private boolean readable;
    private boolean writable;
    public final boolean isMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            this.readable = true;
            this.writable = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            this.readable = true;
            this.writable = false;
        } else {
            this.readable = false;
            this.writable = false;
        }
        return readable && writable;
    }
}
