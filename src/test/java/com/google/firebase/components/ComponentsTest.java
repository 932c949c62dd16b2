/*
 * Tests two classes of this package only by the behaviour the assertions observe. The first test
 * subscribes handlers for String and Object on o. It publishes before and after enablePublishing
 * and counts the tasks given to a recording executor. The second test wraps, in q, a Component
 * whose factory counts its calls and returns null, then calls get twice.
 */
package com.google.firebase.components;

import static org.junit.Assert.*;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class ComponentsTest {

    @Test
    public void busHoldsEventsUntilStartedThenDeliversByExactTypeOnTheHandlersExecutor() {
        List<Runnable> ranOnExecutor = new ArrayList<>();
        // Records each task and runs it at once, so deliveries happen synchronously and can be
        // counted.
        Executor executor = command -> {
            ranOnExecutor.add(command);
            command.run();
        };
        o bus = new o(executor);
        List<Object> strings = new ArrayList<>();
        List<Object> objects = new ArrayList<>();
        EventHandler<String> stringHandler = event -> strings.add(event.getPayload());
        bus.subscribe(String.class, stringHandler);
        // This Object handler must receive nothing: delivery is expected to match the event's
        // exact type, not its supertypes.
        bus.subscribe(Object.class, event -> objects.add(event.getPayload()));

        // Before enablePublishing the event is expected to be held rather than delivered.
        bus.publish(new Event<>(String.class, "early"));
        assertEquals(0, strings.size());

        bus.enablePublishing();
        bus.publish(new Event<>(String.class, "late"));
        // After enablePublishing, the held "early" event arrives first, then "late".
        assertEquals(2, strings.size());
        assertEquals("early", strings.get(0));
        assertEquals("late", strings.get(1));
        assertEquals(0, objects.size());
        // Two deliveries equal two executor tasks, so each handler call is expected to go through
        // the executor.
        assertEquals(2, ranOnExecutor.size());

        // unsubscribe is given the same handler instance, which is why it was kept in a variable.
        bus.unsubscribe(String.class, stringHandler);
        bus.publish(new Event<>(String.class, "gone"));
        assertEquals(2, strings.size());
    }

    @Test
    public void lazyProviderRunsItsFactoryOnceEvenWhenItGivesNull() {
        AtomicInteger calls = new AtomicInteger();
        // The factory returns null, so get must not treat a null result as not yet made; calls
        // would then reach 2.
        Component<String> component = Component.builder(String.class)
                .factory(container -> {
                    calls.incrementAndGet();
                    return null;
                })
                .build();
        // The factory never reads its container argument, so the null passed here goes unused by
        // it.
        q<String> provider = new q<>(component, null);

        assertNull(provider.get());
        assertNull(provider.get());
        assertEquals(1, calls.get());
    }
}
