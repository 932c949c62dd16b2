package com.dradaria.infra.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

public class DeviceUtils {
    // 2 = disabled, flag 1 = don't kill the app
    public static void disableComponent(Context context, Class cls) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls), 2, 1);
    }

    public static boolean isNetworkConnected(Context context) {
        // No active network gives null, which counts as disconnected.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    // 1 = enabled, flag 1 = don't kill the app
    public static void enableComponent(Context context, Class cls) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls), 1, 1);
    }

    /**
     * Toggling hides the keyboard if shown and shows it otherwise, so calling twice restores the
     * original state.
     */
    public static void toggleKeyboard(Context context) {
        ((InputMethodManager) context.getSystemService("input_method")).toggleSoftInput(0, 0);
    }

    // Explicitly enabled (1) or left in the default state (0) both count as enabled
    public static boolean isComponentEnabled(Context context, Class cls) {
        boolean enabled = true;
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, cls);
        // Setting 1 (enabled) or 0 (default) returns true. Any other value, such as 2 (disabled),
        // returns false. The setting is read a second time for the default check.
        if (packageManager.getComponentEnabledSetting(componentName) != 1) {
            enabled = false;
            if (packageManager.getComponentEnabledSetting(componentName) == 0) {
                return true;
            }
        }
        return enabled;
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService("power")).isScreenOn();
    }

    // Bright-screen wake lock that also wakes the device, held for two seconds
    public static void wakeScreen(Context context) {
        ((PowerManager) context.getSystemService("power")).newWakeLock(268435466, "sentry:turn_screen_on").acquire(2000);
    }
}
