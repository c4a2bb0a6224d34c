/*
 * Home-screen on/off widget for the app lock. onUpdate draws every instance with the on or off
 * image based on enableCMAppLock, and binds its click to an action_click_on_off broadcast back to
 * this receiver. A click while locking is on opens the unlock screen for this app. A click while
 * locking is off turns it on, schedules the alarm, refreshes all widgets and broadcasts the
 * service and notification actions.
 */
package us.belritia.cm.applock.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.media.MediaActions;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cmapplock.R;

public class WidgetReceiver extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass handles the standard widget broadcasts, including the update that ends in
        // onUpdate.
        super.onReceive(context, intent);

        if (intent.getAction().equals("action_click_on_off")) {
            // Locking is not switched off here; this path only launches the unlock screen for this
            // app's own package.
            if (BooleanPrefs.getBoolean(context, "enableCMAppLock", true)) {
                LockLauncher.launchUnlockForPackage(context, context.getPackageName(), true);
            } else {
                BooleanPrefs.putBoolean(context, "enableCMAppLock", true);

                // The flag was just set to true, so this always takes the schedule branch.
                if (BooleanPrefs.getBoolean(context, "enableCMAppLock",
                        true))
                    MediaActions.scheduleServiceAlarm(context);
                else
                    MediaActions.cancelServiceAlarm(context);

                // Sends ACTION_APPWIDGET_UPDATE with every widget id so onUpdate redraws them with
                // the on image.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName cmWidget = new ComponentName(context, WidgetReceiver.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cmWidget);
                Intent cmWidgetUpdate = new Intent(context, WidgetReceiver.class);
                cmWidgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                cmWidgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.sendBroadcast(cmWidgetUpdate);

                // Implicit broadcasts with no target. The service's receiver registers
                // action_start_stop_notification and shows or drops its notification in response.
                Intent onOffService = new Intent();
                onOffService.setAction("action_on_off_service_from_widget");
                context.sendBroadcast(onOffService);

                Intent startStopNotification = new Intent();
                startStopNotification.setAction("action_start_stop_notification");
                context.sendBroadcast(startStopNotification);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Redraws every instance found, not only the ids passed in.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetReceiver.class));
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget1x1);
            if (BooleanPrefs.getBoolean(context, "enableCMAppLock", true))
                remoteViews.setImageViewResource(R.id.widget, R.drawable.widget_on_drawable);
            else
                remoteViews.setImageViewResource(R.id.widget, R.drawable.widget_off_drawable);

            Intent clickIntent = new Intent(context, WidgetReceiver.class);
            clickIntent.setAction("action_click_on_off");
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent,
            // whose extras are replaced on each update.
            remoteViews.setOnClickPendingIntent(R.id.widget, PendingIntent.getBroadcast(context, 0, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
