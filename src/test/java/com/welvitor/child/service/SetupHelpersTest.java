/*
 * Checks the static helpers behind the optional setup steps against Robolectric's shadows. It also
 * provides offer, batteryRequest and setUsageAccess, which TutorialSetupTest uses to fake device
 * state. Each support check is expected false until offer makes its settings intent resolvable,
 * and the intent getters return null until then. Each grant check follows the matching shadow
 * setting: the app op mode, notification policy access, the battery optimization list or the
 * secure accessibility setting. The ServiceLocator singleton is cleared after each test.
 */
package com.welvitor.child.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.dradaria.infra.context.ServiceLocator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetupHelpersTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Lets a settings screen answer the intent, as on a device that has it. */
    public static void offer(Intent intent) {
        // The ResolveInfo needs an ActivityInfo, and the package and class names set here are what
        // a query for the intent returns.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        // Registered on the application's package manager, so it holds until Robolectric resets
        // state for the next test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    public static Intent batteryRequest() {
        // Carries a package URI naming the app's package next to the action.
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:com.welvitor.kid"));
    }

    /** Robolectric allows every app op until told otherwise. */
    public static void setUsageAccess(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the GET_USAGE_STATS op for this app's uid and package; the test below shows
        // MODE_IGNORED reading as no access and MODE_ALLOWED as access.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    @After
    public void resetLocator() {
        // Clears the locator singleton so nothing built here carries into another test.
        ReflectionHelpers.setStaticField(ServiceLocator.class, "instance", null);
    }

    @Test
    public void usageAccess() {
        // With no settings screen offered, usage access counts as unsupported and no intent is
        // given.
        assertFalse(UsageAccessHelper.isUsageAccessSupported(context));
        assertNull(UsageAccessHelper.usageAccessIntent(context));
        offer(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        assertTrue(UsageAccessHelper.isUsageAccessSupported(context));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, UsageAccessHelper.usageAccessIntent(context).getAction());

        // Access follows the op mode: ignored means no access, allowed means access.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertFalse(UsageAccessHelper.hasUsageAccess(context));
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(UsageAccessHelper.hasUsageAccess(context));
    }

    @Test
    public void notificationPolicy() {
        assertFalse(NotificationPolicyHelper.isNotificationPolicySupported(context));
        assertNull(NotificationPolicyHelper.notificationPolicyIntent(context));
        offer(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        assertTrue(NotificationPolicyHelper.isNotificationPolicySupported(context));
        assertNotNull(NotificationPolicyHelper.notificationPolicyIntent(context));

        // Policy access is off until the NotificationManager shadow grants it.
        assertFalse(NotificationPolicyHelper.isNotificationPolicyGranted(context));
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        assertTrue(NotificationPolicyHelper.isNotificationPolicyGranted(context));
    }

    @Test
    public void batteryOptimization() {
        assertFalse(BatteryOptimizationHelper.isBatterySaverSupported(context));
        offer(batteryRequest());
        assertTrue(BatteryOptimizationHelper.isBatterySaverSupported(context));

        // The app is not ignoring optimizations until the PowerManager shadow lists its package.
        assertFalse(BatteryOptimizationHelper.isIgnoringBatteryOptimizations(context));
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        assertTrue(BatteryOptimizationHelper.isIgnoringBatteryOptimizations(context));
    }

    @Test
    public void accessibilityServiceIsEnabledOnlyWhenListed() {
        // With the setting empty, the service does not count as enabled.
        assertFalse(ChildAccessibilityService.isServiceEnabled(context));
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        // Entries are colon-separated package/class names; when only another app's service is
        // listed, the result is false.
        Settings.Secure.putString(context.getContentResolver(), key, "com.other/.Reader");
        assertFalse(ChildAccessibilityService.isServiceEnabled(context));
        // Listing this service's full component name among the others is what turns the check
        // true.
        Settings.Secure.putString(context.getContentResolver(), key,
                "com.other/.Reader:com.welvitor.kid/com.welvitor.child.service.ChildAccessibilityService");
        assertTrue(ChildAccessibilityService.isServiceEnabled(context));
    }
}
