/*
 * Computes a component's instance once, on first get, and caches it using double-checked locking
 * on a volatile field. The wrapped provider from r builds the instance through the component's
 * factory.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class q<T> implements Provider<T> {
    // Marks that the value has not been computed yet
    private static final Object UNINITIALIZED = new Object();
    /**
     * A private sentinel is used instead of null, so a null factory result is also cached.
     */
    private volatile Object instance = UNINITIALIZED;
    private volatile Provider<T> provider;

    q(Component<T> component, ComponentContainer cc) {
        this.provider = r.of(component, cc);
    }

    static Object create(Component component, ComponentContainer container) {
        return component.getFactory().create(container);
    }

    @Override
    public final T get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.provider.get();
                    this.instance = result;
                    // Clearing the provider after the first computation releases its component and
                    // container references.
                    this.provider = null;
                }
            }
        }
        return (T) result;
    }
}
