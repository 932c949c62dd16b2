/*
 * Sends each analytics event to every logger in a collection, either through direct logEvent calls
 * or by receiving AnalyticsEvent objects posted on the shared AppEventBus.
 */
package com.dradaria.infra.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.common.eventbus.Subscribe;
import com.dradaria.infra.events.AppEventBus;
import com.dradaria.infra.context.ServiceLocator;
import com.dradaria.infra.log.Logger;

import java.util.Collection;

public class AnalyticsManager {
    private static final String TAG = "c";
    private Collection<AnalyticsLogger> loggers;

    public AnalyticsManager(Context context, Collection<AnalyticsLogger> loggers) {
        this.loggers = loggers;
        // The manager subscribes as soon as it is constructed, so bus deliveries run on the bus's
        // worker threads.
        ServiceLocator.getService(AppEventBus.class).register(this);
    }

    public void logEvent(String name, Bundle bundle) {
        for (AnalyticsLogger logger : this.loggers) {
            // Each logger is tried on its own, so a throwing backend neither stops the rest nor
            // reaches the caller.
            try {
                logger.logEvent(name, bundle);
            } catch (Exception e) {
                Logger.logError(TAG, "Failed to log analytics for %s", logger.getName());
            }
        }
    }

    @Subscribe
    public void handleEvent_LogAnalyticsEvent(AnalyticsEvent event) {
        logEvent(event.getName(), event.getParams());
    }
}
