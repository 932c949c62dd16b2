package com.welvitor.child.service;

import android.content.Context;
import android.content.Intent;

/**
 * Settings screens differ between devices, so a step is offered only where its screen exists.
 */
final class SettingsScreens {
    private SettingsScreens() {
    }

    /**
     * @return the intent where an activity on this device answers it, otherwise null.
     */
    static Intent ifResolvable(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }
}
