package us.belritia.cm.applock.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator receiver: while active, the app cannot be uninstalled without first
 * turning it off in the system settings (SettingsActivity's enableDeviceAdmin).
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
