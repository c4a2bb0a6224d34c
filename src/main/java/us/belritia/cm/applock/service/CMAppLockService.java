/*
 * Background service that checks which app is in front and opens the unlock screen when that app
 * is in its package map. onCreate registers one receiver for screen, unlock and notification
 * actions, resets the alarm through MediaActions, and loads the packages from
 * appLockStore.getLockedPackages() into a static map. Each onStartCommand then checks the
 * foreground app once. The map changes at runtime through the action_app_lock_unlock broadcast.
 * The stored key_package_name records the last app seen, so an app that stays in front is not
 * locked again on every call.
 */
package us.belritia.cm.applock.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.util.HashMap;

import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.media.MediaActions;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.SettingsStore;
import us.belritia.cmapplock.R;

public class CMAppLockService extends Service {
    /**
     * Guard around the check: it is cleared while onStartCommand runs and set again at the end,
     * even after an exception.
     */
    private boolean busy = true;
    private String currentPackage;
    private boolean protectPending;
    private ComponentName currentComponent;
    private static ActivityManager activityManager;
    /**
     * Static, so it outlives this instance. Keys and values are both the package name. It is
     * filled from the database in onCreate and edited by the unlock broadcast, and a foreground
     * package found here gets the lock screen.
     */
    private static HashMap<String, String> unlockedPackages = new HashMap<>();
    private AppDatabase appLockStore;

    @Override
    public void onCreate() {
        super.onCreate();
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        appLockStore = AppDatabase.getInstance(getApplicationContext());
        IntentFilter intentf = new IntentFilter();
        intentf.addAction(Intent.ACTION_SCREEN_ON);
        intentf.addAction(Intent.ACTION_SCREEN_OFF);
        intentf.addAction("action_app_lock_unlock");
        intentf.addAction("action_start_stop_notification");
        intentf.addAction("action_screen_rotation");
        intentf.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        intentf.addAction("action_on_off_wifi_location");
        // On Android 13 and later the receiver must declare whether it is exported. With
        // RECEIVER_NOT_EXPORTED, other apps cannot send it the custom actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(screenReceiver, intentf, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(screenReceiver, intentf);

        // Cancelling first replaces any alarm left from an earlier run with a newly scheduled one.
        MediaActions.cancelServiceAlarm(getApplicationContext());
        MediaActions.scheduleServiceAlarm(getApplicationContext());

        // Rebuilt on every create, because the static map may still hold entries from an earlier
        // instance.
        unlockedPackages.clear();
        for (String packageName : appLockStore.getLockedPackages()) {
            unlockedPackages.put(packageName, packageName);
        }

        // The notification appears only when showNotification is true (default false); otherwise
        // any foreground state is dropped.
        if (BooleanPrefs.getBoolean(getApplicationContext(), "showNotification", false))
            startNotification();
        else
            stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (busy) {
            try {
                final Context context = getApplicationContext();
                busy = false;

                // On KitKat and earlier, the top task's activity is read directly, and this is the
                // only place currentComponent is set. On later versions currentComponent stays
                // null, so only the package checks below apply.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    currentComponent = activityManager.getRunningTasks(1).get(0).topActivity;
                    currentPackage = currentComponent.getPackageName();
                } else {
                    // the app last moved to the front (usage access), else the one seen before
                    UsageEvents events = ((UsageStatsManager) getSystemService(USAGE_STATS_SERVICE)).queryEvents(System.currentTimeMillis() - 10000, System.currentTimeMillis());
                    UsageEvents.Event event = new UsageEvents.Event();
                    while (events.getNextEvent(event))
                        if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                            currentPackage = event.getPackageName();
                    // If no foreground event occurred in the last 10 seconds, the package from the
                    // previous call is kept. On the first call it falls back to this app's own
                    // package, which the next check skips.
                    if (currentPackage == null)
                        currentPackage = getPackageName();
                }

                // This app itself is never locked or recorded.
                if (!currentPackage.equals(getPackageName())) {
                    // Locks when the package is in the map and differs from the stored
                    // key_package_name, or when the component is the system device-admin activity
                    // and differs from the stored key_component_name. Example: the user opens
                    // locked app A after app B, so the stored name is B and A locks; the next
                    // call, with A still in front, finds A stored and skips.
                    if (unlockedPackages.containsKey(currentPackage) &&
                            !SettingsStore.getString(context, "key_package_name", "none").equals(currentPackage) ||
                            currentComponent != null &&
                                    currentComponent.toShortString().indexOf("com.android.settings.DeviceAdminAdd") != -1 &&
                                    !SettingsStore.getString(context, "key_component_name", "none").equals(currentComponent.toShortString())) {
                        // enableProtect (default true) decides whether the unlock screen is
                        // launched.
                        protectPending = BooleanPrefs.getBoolean(getApplicationContext(), "enableProtect", true);
                        if (protectPending)
                            LockLauncher.launchUnlockForPackage(context, currentPackage, false);
                    }

                    // Records the app just checked so the next call treats it as handled; the
                    // device-admin check also needs the component's short name.
                    if (currentComponent != null) {
                        // Skips recording when the component's short string is contained in this
                        // fixed component name.
                        if ("com.estrongs.android.pop.app.InstallMonitorActivity".indexOf(currentComponent.toShortString()) == -1) {
                            SettingsStore.putString(context, "key_package_name", currentPackage);
                            SettingsStore.putString(context, "key_component_name", currentComponent.toShortString());
                        }
                    } else
                        SettingsStore.putString(context, "key_package_name", currentPackage);
                }

            } catch (Exception e) {
            }
            // Reset outside the try, so an exception inside the check does not block later calls.
            busy = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the call is wrapped.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
    }

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // On screen on, the alarm is rescheduled only while enableCMAppLock is on (default
            // true).
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (BooleanPrefs.getBoolean(getApplicationContext(), "enableCMAppLock", true))
                    MediaActions.scheduleServiceAlarm(getApplicationContext());
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                MediaActions.cancelServiceAlarm(ctx);
                // On screen off, the recorded app is forgotten unless it is this app or the
                // dialer, so the app still in front locks again on the next check.
                if (!currentPackage.equals(getApplicationContext().getPackageName()) && !currentPackage.equals("com.android.dialer"))
                    SettingsStore.putString(ctx, "key_package_name", "none");

                // When the relock setting is 1, protection is switched back on at screen off.
                if (SettingsStore.getString(ctx, "relock", "0").equals("1"))
                    BooleanPrefs.putBoolean(ctx, "enableProtect", true);
            } else if (intent.getAction().equals("action_app_lock_unlock")) {
                // extras_app_lock_unlock true adds the package to the map and false removes it; a
                // broadcast with no extras leaves the map unchanged.
                if (intent.getExtras() != null) {
                    boolean unlock = intent.getExtras().getBoolean("extras_app_lock_unlock");
                    String packageName = intent.getExtras().getString("extras_package_name");
                    if (unlock)
                        unlockedPackages.put(packageName, packageName);
                    else
                        unlockedPackages.remove(packageName);
                }
            } else if (intent.getAction().equals("action_start_stop_notification")) {
                // Shows the notification only when both enableCMAppLock and showNotification are
                // on; otherwise it leaves the foreground state.
                if (BooleanPrefs.getBoolean(getApplicationContext(), "enableCMAppLock", true) &&
                        BooleanPrefs.getBoolean(getApplicationContext(), "showNotification", false))
                    startNotification();
                else
                    stopForeground(true);
            }
        }
    };

    @SuppressLint("NewApi")
    private void startNotification() {
        Notification notification = new Notification();
        notification.icon = R.drawable.ic_notification;
        notification.when = System.currentTimeMillis();

        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notification.setLatestEventInfo(this, SettingsStore.getString(getApplicationContext(), "keyCustomText", getString(R.string.app_name)), getString(R.string.service_run), contentIntent);
        notification.flags |= Notification.FLAG_NO_CLEAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification.priority = Notification.PRIORITY_MIN;
        startForeground(1, notification);
    }
}
