/*
 * Reacts to package broadcasts. A removed package is deleted from appLockStore, and every other
 * action is treated as an add. If the added package is this app, the lock service is restarted
 * when enabled. For other packages it may open a dialog offering to lock the new app, and with
 * smsReader on it adds packages that hold READ_SMS to the database.
 */
package us.belritia.cm.applock.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import us.belritia.cm.applock.ActivityDialogNewApp;
import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.model.ModelApp;
import us.belritia.cm.applock.util.BooleanPrefs;

public class ReceiverChangePackage extends BroadcastReceiver {
    private AppDatabase appLockStore;

    @Override
    public void onReceive(Context context, Intent intent) {
        appLockStore = AppDatabase.getInstance(context);
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Uri uri = intent.getData();
            // The data URI has the form package:name, so the scheme-specific part is the package
            // name.
            String packageName = uri.getEncodedSchemeSpecificPart();
            appLockStore.deleteApp(packageName);
        } else {
            Uri uri = intent.getData();
            String packageName = uri.getEncodedSchemeSpecificPart();
            // This app's own package only restarts the service and never reaches the dialog or the
            // SMS check.
            if (packageName.equals(context.getPackageName())) {
                if (BooleanPrefs.getBoolean(context, "enableCMAppLock", true)) {
                    Intent serviceIntent = new Intent(context, CMAppLockService.class);
                    context.startService(serviceIntent);
                }
                return;
            }

            // The dialog is skipped for updates (EXTRA_REPLACING true) and whenever oneTap or
            // enableCMAppLock is off.
            if (BooleanPrefs.getBoolean(context, "oneTap", false) &&
                    !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && BooleanPrefs.getBoolean(context,
                    "enableCMAppLock", true)) {
                Intent dialogIntent = new Intent(context, ActivityDialogNewApp.class);
                dialogIntent.putExtra("extras_package_name", packageName);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(dialogIntent);
            }

            if (BooleanPrefs.getBoolean(context, "smsReader", false)) {
                if (context.getPackageManager().checkPermission(Manifest.permission.READ_SMS, packageName) == PackageManager.PERMISSION_GRANTED) {
                    ModelApp info = new ModelApp();
                    // Only the component is set, from the package name, and the record is inserted
                    // only if the package is not already locked.
                    info.setComponent(packageName);
                    if (!appLockStore.isAppLocked(packageName))
                        appLockStore.insertApp(info);
                }
            }
        }
    }
}
