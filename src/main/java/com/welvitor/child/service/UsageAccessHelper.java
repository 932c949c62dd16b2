package com.welvitor.child.service;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/**
 * The usage access that lets the app see which apps the child uses.
 */
public class UsageAccessHelper {

    public static boolean isUsageAccessSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && usageAccessIntent(context) != null;
    }

    public static boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * @return the usage access settings screen, or null where the device has none.
     */
    public static Intent usageAccessIntent(Context context) {
        return SettingsScreens.ifResolvable(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }
}
