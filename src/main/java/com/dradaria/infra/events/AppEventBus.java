package com.dradaria.infra.events;

import com.google.a.d.b;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AppEventBus {
    /**
     * Thread names count up across all buses: eventThread0, eventThread1, and so on.
     */
    private static int threadCount = 0;
    private b bus;

    public AppEventBus() {
        // Handlers run on at most ten threads at once. Further deliveries wait in the pool's
        // queue.
        this.bus = new b("EventBus", Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "eventThread" + AppEventBus.threadCount++);
            }
        }));
    }

    public void register(Object obj) {
        this.bus.a(obj);
    }

    public void post(Object obj) {
        try {
            this.bus.b(obj);
        } catch (Exception e) {
            // Failures while posting are ignored
        }
    }

    public void unregister(Object obj) {
        this.bus.c(obj);
    }
}
