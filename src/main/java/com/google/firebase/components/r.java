package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class r implements Provider {
    private final Component component;
    private final ComponentContainer container;

    private r(Component component, ComponentContainer container) {
        this.component = component;
        this.container = container;
    }

    public static Provider of(Component component, ComponentContainer container) {
        return new r(component, container);
    }

    @Override
    public final Object get() {
        return q.create(this.component, this.container);
    }
}
