package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class r implements Provider {
    private final Component a;
    private final ComponentContainer b;

    private r(Component component, ComponentContainer container) {
        this.a = component;
        this.b = container;
    }

    public static Provider a(Component component, ComponentContainer container) {
        return new r(component, container);
    }

    @Override
    public final Object get() {
        return q.access$600(this.a, this.b);
    }
}
