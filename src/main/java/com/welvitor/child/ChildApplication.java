/*
 * Sets up app-wide services once per process. The file log writer is set first. Then the service
 * locator gets the application context and one instance of each shared service, which other code
 * looks up by class.
 */
package com.welvitor.child;

import android.app.Application;

import com.dradaria.infra.analytics.AnalyticsLogger;
import com.dradaria.infra.analytics.AnalyticsManager;
import com.dradaria.infra.context.ServiceLocator;
import com.dradaria.infra.events.AppEventBus;
import com.dradaria.infra.log.FileLogWriter;
import com.dradaria.infra.log.Logger;
import com.welvitor.child.analytics.LogcatAnalyticsLogger;
import com.welvitor.child.permissions.PermissionChecker;
import com.welvitor.child.prefs.AppPrefs;

import java.io.File;
import java.util.Collections;

public class ChildApplication extends Application {
    /**
     * Passed to FileLogWriter with the size below, for the folder filesDir/logs: five files of
     * 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int LOG_FILE_COUNT = 5;
    private static final int LOG_FILE_SIZE = 1024 * 1024;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any service is built, so anything their constructors log can already reach
        // the file.
        Logger.setFileWriter(new FileLogWriter(new File(getFilesDir(), "logs").getPath(),
                LOG_FILE_COUNT, LOG_FILE_SIZE));

        ServiceLocator.setContext(this);
        ServiceLocator.register(new AppEventBus());
        // Each class is registered once, because LibraryTest shows that a second instance of a
        // registered class is refused with IllegalArgumentException.
        ServiceLocator.register(new AppPrefs(this));
        ServiceLocator.register(new PermissionChecker(this));
        // The manager subscribes to the bus in its constructor, so it comes after the bus.
        ServiceLocator.register(new AnalyticsManager(this,
                Collections.<AnalyticsLogger>singletonList(new LogcatAnalyticsLogger())));
    }
}
