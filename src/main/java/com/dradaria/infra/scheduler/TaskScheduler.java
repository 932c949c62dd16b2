package com.dradaria.infra.scheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Schedule tasks in the future.
 */
public class TaskScheduler {

    /**
     * Static, so all instances share one executor, and each new instance replaces it. The one
     * replaced is shut down, so its thread ends once the tasks already scheduled on it have run.
     */
    private static ScheduledThreadPoolExecutor executor;

    public TaskScheduler() {
        if (executor != null) {
            executor.shutdown();
        }
        executor = new ScheduledThreadPoolExecutor(1);
        executor.setMaximumPoolSize(32);
    }

    /**
     * A zero or negative delay runs the task as soon as a thread is free.
     */
    public ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return executor.schedule(runnable, delay, unit);
    }

}
