package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class q<T> implements Provider<T> {
    // Marks that the value has not been computed yet
    private static final Object a = new Object();
    private volatile Object b = a;
    private volatile Provider<T> c;

    q(Component<T> component, ComponentContainer cc) {
        this.c = r.a(component, cc);
    }

    static Object access$600(Component component, ComponentContainer container) {
        return component.getFactory().create(container);
    }

    /**
     * Double-checked lazy init: the factory runs at most once, even for a null result. It is then
     * released so its component and container can be collected.
     */
    @Override
    public final T get() {
        Object result = this.b;
        if (result == a) {
            synchronized (this) {
                result = this.b;
                if (result == a) {
                    result = this.c.get();
                    this.b = result;
                    this.c = null;
                }
            }
        }
        return (T) result;
    }
}
