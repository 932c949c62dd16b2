package com.welvitor.child.service;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The app's device administrator, with the policies in res/xml/device_admin.xml.
 */
public class DeviceAdminHelper extends DeviceAdminReceiver {

    public static boolean isAdminActive(Context context) {
        DevicePolicyManager manager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return manager.isAdminActive(new ComponentName(context, DeviceAdminHelper.class));
    }

    /**
     * Opens the screen where the user activates the administrator; the answer comes back to the
     * activity's onActivityResult with requestCode.
     */
    public static void requestAdminActivation(Activity activity, String explanation, int requestCode) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        new ComponentName(activity, DeviceAdminHelper.class))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        activity.startActivityForResult(intent, requestCode);
    }
}
