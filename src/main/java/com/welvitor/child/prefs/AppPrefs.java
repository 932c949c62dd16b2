/*
 * Declares the app's stored flags as typed boolean items in the "app_prefs" store, each reading
 * false until it is set.
 */
package com.welvitor.child.prefs;

import android.content.Context;

import com.dradaria.infra.prefs.PreferenceItem;
import com.dradaria.infra.prefs.PreferenceStore;

/**
 * The app's stored state: the consent, which setup steps the user has tried, and whether a
 * parent observes the device.
 */
public class AppPrefs extends PreferenceStore {
    /**
     * The key strings name the stored values. Renaming one would make existing installs read the
     * default false for it again.
     */
    public final PreferenceItem<Boolean> agreedGdpr = createItem(Boolean.class, "agreedGdpr", false);
    /**
     * The service* items record that a setup step was attempted. The helpers in the service
     * package check whether the access was actually granted.
     */
    public final PreferenceItem<Boolean> servicePermissions = createItem(Boolean.class, "servicePermissions", false);
    public final PreferenceItem<Boolean> serviceAdmin = createItem(Boolean.class, "serviceAdmin", false);
    public final PreferenceItem<Boolean> serviceAppUsage = createItem(Boolean.class, "serviceAppUsage", false);
    public final PreferenceItem<Boolean> serviceDoNotDisturb = createItem(Boolean.class, "serviceDoNotDisturb", false);
    public final PreferenceItem<Boolean> serviceBatteryOptimization = createItem(Boolean.class, "serviceBatteryOptimization", false);
    public final PreferenceItem<Boolean> serviceAccessibility = createItem(Boolean.class, "serviceAccessibility", false);
    public final PreferenceItem<Boolean> isObserved = createItem(Boolean.class, "isObserved", false);

    public AppPrefs(Context context) {
        // All items share this one store name.
        super(context, "app_prefs");
    }
}
