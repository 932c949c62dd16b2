/*
 * Checks and opens do-not-disturb access, which exists from Android M (API 23). Below that version
 * both checks return false.
 */
package com.welvitor.child.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * The do-not-disturb (notification policy) access.
 */
public class NotificationPolicyHelper {

    public static boolean isNotificationPolicySupported(Context context) {
        // Needs the API level and an activity on this device that resolves the settings intent, so
        // setup can hide the step where either is missing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && notificationPolicyIntent(context) != null;
    }

    public static boolean isNotificationPolicyGranted(Context context) {
        // isNotificationPolicyAccessGranted is an API 23 call, so the version guard has to run
        // first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.isNotificationPolicyAccessGranted();
    }

    /**
     * @return the do-not-disturb access settings screen, or null where the device has none.
     */
    public static Intent notificationPolicyIntent(Context context) {
        return SettingsScreens.ifResolvable(context,
                new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }
}
