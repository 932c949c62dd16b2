package com.welvitor.child.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Asks Android to leave the app out of battery optimization, so it keeps running in the
 * background.
 */
public class BatteryOptimizationHelper {

    public static boolean isBatterySaverSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && SettingsScreens.ifResolvable(context, requestIntent(context)) != null;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Starts the system's request to ignore battery optimizations for this package.
     */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        context.startActivity(requestIntent(context));
    }

    private static Intent requestIntent(Context context) {
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
    }
}
