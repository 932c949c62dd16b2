/*
 * Stand-in for the analytics backend, an outside service that can't be had here: it writes each
 * event's name and params to logcat under its own tag.
 */
package com.welvitor.child.analytics;

import android.os.Bundle;
import android.util.Log;

import com.dradaria.infra.analytics.AnalyticsLogger;

public class LogcatAnalyticsLogger implements AnalyticsLogger {
    private static final String TAG = "Analytics";

    @Override
    public String getName() {
        return "logcat";
    }

    @Override
    public void logEvent(String name, Bundle bundle) {
        Log.i(TAG, name + (bundle == null ? "" : " " + bundle));
    }
}
