/*
 * Declares an accessibility service that ignores the events it receives. It also lets setup code
 * check whether the user has enabled the service and build the intent for the settings screen
 * where that is done.
 */
package com.welvitor.child.service;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service, configured in res/xml/accessibility_service.xml.
 */
public class ChildAccessibilityService extends AccessibilityService {

    /**
     * @return true where the user has turned this service on in the accessibility settings.
     */
    public static boolean isServiceEnabled(Context context) {
        // The secure setting lists enabled services as flattened component names joined by ':',
        // and is null when nothing is set.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        // Parsed ComponentNames are compared rather than strings, so both the short "pkg/.Class"
        // form and the full class name match.
        ComponentName self = new ComponentName(context, ChildAccessibilityService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String service : splitter) {
            // unflattenFromString gives null for a malformed entry, and equals(null) is false, so
            // such entries are passed over.
            if (self.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    public static Intent accessibilitySettingsIntent() {
        return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    }

    /**
     * Both callbacks are empty, because the service only has to be enabled.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
