package com.google.firebase.components;

final class q<T> implements com.google.firebase.b.a_2<T> {
    // Marks that the value has not been computed yet
    private static final Object a = new Object();
    private volatile Object b = a;
    private volatile com.google.firebase.b.a_2<T> c;

    q(c<T> component, b cc) {
        this.c = r.a(component, cc);
    }

    static Object access$600(c component, b container) {
        return component.a(container);
    }

    /**
     * Double-checked lazy init: the factory runs at most once, even for a null result. It is then
     * released so its component and container can be collected.
     */
    @Override
    public final T a() {
        Object result = this.b;
        if (result == a) {
            synchronized (this) {
                result = this.b;
                if (result == a) {
                    result = this.c.a();
                    this.b = result;
                    this.c = null;
                }
            }
        }
        return (T) result;
    }
}
