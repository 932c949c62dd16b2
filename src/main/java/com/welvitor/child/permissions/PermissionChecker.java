package com.welvitor.child.permissions;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions that the app needs.
 */
public class PermissionChecker {
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @return the needed permissions that haven't been granted, in a fixed order.
     */
    public List<String> getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (!com.dradaria.infra.permission.PermissionChecker.hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
