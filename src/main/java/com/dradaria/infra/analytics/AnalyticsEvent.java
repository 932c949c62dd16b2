/*
 * Carries an analytics event name and optional parameter Bundle, which AnalyticsManager forwards
 * to its loggers.
 */
package com.dradaria.infra.analytics;

import android.os.Bundle;

public class AnalyticsEvent {
    private String name;
    private Bundle params;

    /**
     * With this constructor params stays null, and loggers receive null.
     */
    public AnalyticsEvent(String name) {
        this.name = name;
    }

    public AnalyticsEvent(String name, Bundle bundle) {
        this.name = name;
        this.params = bundle;
    }

    public String getName() {
        return this.name;
    }

    public Bundle getParams() {
        return this.params;
    }
}
