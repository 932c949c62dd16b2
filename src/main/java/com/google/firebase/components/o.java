package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class o implements com.google.firebase.a.c, com.google.firebase.a.d {
    // Holds events published before a() is called; null once events are delivered directly
    private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque();
    /**
     * The inner maps are concurrent, so handler sets can be iterated outside the lock while new
     * registrations arrive.
     */
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> a = new HashMap();
    private final Executor c;

    o(Executor executor) {
        this.c = executor;
    }

    static void access$600(Map.Entry entry, com.google.firebase.a.a_2 event) {
        ((com.google.firebase.a.b) entry.getKey()).a(event);
    }

    /**
     * A type with no registered handlers yields an empty set, so the event is dropped.
     */
    private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> b(com.google.firebase.a.a_2<?> event) {
        Map map = (Map) this.a.get(event.a());
        if (map == null) {
            return Collections.emptySet();
        }
        return map.entrySet();
    }

    /**
     * Runs once: swapping the queue to null under the lock sends every later publish straight to
     * handlers. The buffered events are then replayed outside the lock, in arrival order, through
     * the normal publish path.
     */
    final void a() {
        Queue<com.google.firebase.a.a_2<?>> queueToPublish = null;
        synchronized (this) {
            if (this.b != null) {
                queueToPublish = this.b;
                this.b = null;
            }
        }
        if (queueToPublish != null) {
            Iterator it = queueToPublish.iterator();
            while (it.hasNext()) {
                a((com.google.firebase.a.a_2) it.next());
            }
        }
    }

    /**
     * While the startup queue exists, events are only buffered. After that, each handler
     * registered for the event's exact type gets it on its own executor.
     */
    public void a(com.google.firebase.a.a_2<?> event) {
        com.google.android.gms.common.internal.q.a(event);
        synchronized (this) {
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }
        for (Map.Entry<com.google.firebase.a.b<Object>, Executor> entry : b(event)) {
            ((Executor) entry.getValue()).execute(() -> access$600(entry, event));
        }
    }

    @Override
    public <T> void a(Class<T> type, com.google.firebase.a.b<? super T> handler) {
        a(type, this.c, handler);
    }

    @Override
    public synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b<? super T> handler) {
        com.google.android.gms.common.internal.q.a(type);
        com.google.android.gms.common.internal.q.a(handler);
        com.google.android.gms.common.internal.q.a(executor);
        if (!this.a.containsKey(type)) {
            this.a.put(type, new ConcurrentHashMap());
        }
        ((ConcurrentHashMap) this.a.get(type)).put(handler, executor);
    }
}
