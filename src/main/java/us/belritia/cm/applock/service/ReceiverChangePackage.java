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
            String code = uri.getEncodedSchemeSpecificPart();
            ModelApp info = new ModelApp();
            info.setComponent(code);
            appLockStore.deleteApp(code);
        } else {
            Uri uri = intent.getData();
            String code = uri.getEncodedSchemeSpecificPart();
            if (code.equals(context.getPackageName())) {
                if (BooleanPrefs.getBoolean(context, "enableCMAppLock", true)) {
                    Intent i = new Intent(context, CMAppLockService.class);
                    context.startService(i);
                }
                return;
            }

            if (BooleanPrefs.getBoolean(context, "oneTap", false) &&
                    !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && BooleanPrefs.getBoolean(context,
                    "enableCMAppLock", true)) {
                Intent i = new Intent(context, ActivityDialogNewApp.class);
                i.putExtra("extras_package_name", code);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(i);
            }

            if (BooleanPrefs.getBoolean(context, "smsReader", false)) {
                if (context.getPackageManager().checkPermission(Manifest.permission.READ_SMS, code) == PackageManager.PERMISSION_GRANTED) {
                    ModelApp info = new ModelApp();
                    info.setComponent(code);
                    if (!appLockStore.isAppLocked(code))
                        appLockStore.insertApp(info);
                }
            }
        }
    }
}
