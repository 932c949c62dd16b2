/*
 * Static helpers over Android system services: enabling, disabling and checking the app's own
 * components, network and screen state, the device's Android ID, the soft keyboard and waking the
 * screen. Every method takes a Context and keeps no state of its own.
 */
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
    public static void disableComponent(Context context, Class cls) {
        // DONT_KILL_APP keeps the app process alive while the component's enabled state changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // When there is no active network the result is null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getAndroidId(Context context) {
        // The value is read from the secure settings table through the content resolver each time
        // and is not cached here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void enableComponent(Context context, Class cls) {
        // This mirrors disableComponent, with the same flag that keeps the process running.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Both flag arguments are 0, so no extra show or hide flags are passed with the toggle.
     */
    public static void toggleKeyboard(Context context) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
    }

    // Explicitly enabled or left in the default state both count as enabled
    public static boolean isComponentEnabled(Context context, Class cls) {
        boolean enabled = true;
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, cls);
        // Enabled or default returns true. Any other value, such as disabled, returns false.
        // The setting is read a second time for the default check.
        if (packageManager.getComponentEnabledSetting(componentName)
                != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // Example: a disabled component fails both checks and returns false here, while a
            // component in the default state returns true on the second check.
            enabled = false;
            if (packageManager.getComponentEnabledSetting(componentName)
                    == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                return true;
            }
        }
        return enabled;
    }

    public static boolean isScreenOn(Context context) {
        // The value reflects only the moment of the call and is not tracked afterwards.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    // Bright-screen wake lock that also wakes the device, held for two seconds
    public static void wakeScreen(Context context) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "sentry:turn_screen_on").acquire(2000);
    }
}
