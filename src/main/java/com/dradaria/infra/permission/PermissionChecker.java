package com.dradaria.infra.permission;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Class used to check if application has a certain permission.
 */
public class PermissionChecker {

    /**
     * Checks system permission.
     *
     * @param context    The context on which to perform the permission checks.
     * @param permission The permission to check. Can't be null.
     * @return True if the permission is granted, false otherwise.
     */
    public static boolean hasPermission(Context context, String permission) {
        // Also returns true when the process making an incoming IPC call holds the permission, not
        // only this app.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

}
