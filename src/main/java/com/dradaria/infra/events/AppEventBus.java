/*
 * Wraps an asynchronous event bus whose subscribers run on a fixed pool of ten threads. Callers
 * register subscriber objects, then post events, which are delivered off the posting thread.
 */
package com.dradaria.infra.events;

import com.google.common.eventbus.AsyncEventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AppEventBus {
    private static int threadCount = 0;
    private AsyncEventBus bus;

    public AppEventBus() {
        this.bus = new AsyncEventBus("EventBus", Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // The static counter numbers threads across all instances, giving names such as
                // eventThread0, eventThread1.
                return new Thread(runnable, "eventThread" + AppEventBus.threadCount++);
            }
        }));
    }

    public void register(Object obj) {
        this.bus.register(obj);
    }

    public void post(Object obj) {
        try {
            this.bus.post(obj);
        } catch (Exception e) {
            // Failures while posting are ignored
        }
    }

    public void unregister(Object obj) {
        this.bus.unregister(obj);
    }
}
