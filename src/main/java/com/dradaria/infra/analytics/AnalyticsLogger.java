/*
 * Contract for one analytics backend; getName labels failures.
 */
package com.dradaria.infra.analytics;

import android.os.Bundle;

public interface AnalyticsLogger {
    String getName();

    void logEvent(String name, Bundle bundle);
}
