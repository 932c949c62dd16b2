/*
 * Dispatches typed events to subscribed handlers, each handler on the executor it subscribed with.
 * Events published before enablePublishing are queued, and that call switches to direct delivery
 * and replays the queue through publish. Handlers are stored per event class and keyed by handler,
 * so subscribing the same handler twice replaces its executor. Dispatch looks handlers up by the
 * event's getType.
 */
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

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

class o implements Subscriber, Publisher {
    // Holds events published before enablePublishing() is called; null once events are delivered
    // directly
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    /**
     * The outer map is guarded by this object's lock. The inner concurrent maps let publish
     * iterate outside the lock while subscribe and unsubscribe change them.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();
    private final Executor defaultExecutor;

    o(Executor executor) {
        this.defaultExecutor = executor;
    }

    static void deliver(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        // The returned entry set is a live view of the inner map, not a snapshot, so a publish
        // already in progress can see later subscribe or unsubscribe calls.
        Map<EventHandler<Object>, Executor> map = this.handlerMap.get(event.getType());
        if (map == null) {
            return Collections.emptySet();
        }
        return map.entrySet();
    }

    final void enablePublishing() {
        Queue<Event<?>> queueToPublish = null;
        synchronized (this) {
            // Only the first call finds a queue. Later calls see null and publish nothing.
            if (this.pendingEvents != null) {
                queueToPublish = this.pendingEvents;
                this.pendingEvents = null;
            }
        }
        // Replay runs outside the lock. Because pendingEvents is already null, each replayed event
        // is dispatched directly instead of being queued again.
        if (queueToPublish != null) {
            Iterator<Event<?>> it = queueToPublish.iterator();
            while (it.hasNext()) {
                publish(it.next());
            }
        }
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            // Each handler gets a separate task on its own executor, so handlers for one event may
            // run concurrently.
            entry.getValue().execute(() -> deliver(entry, event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.defaultExecutor, handler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // The inner map for a type is created on the first subscription to that type.
        if (!this.handlerMap.containsKey(type)) {
            this.handlerMap.put(type, new ConcurrentHashMap<>());
        }
        ((ConcurrentHashMap) this.handlerMap.get(type)).put(handler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlerMap.get(type);
        if (handlers != null) {
            handlers.remove(handler);
        }
    }
}
