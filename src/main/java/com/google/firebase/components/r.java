package com.google.firebase.components;

final class r implements com.google.firebase.b.a_2 {
    private final c a;
    private final b b;

    private r(c component, b container) {
        this.a = component;
        this.b = container;
    }

    public static com.google.firebase.b.a_2 a(c component, b container) {
        return new r(component, container);
    }

    @Override
    public final Object a() {
        return q.access$600(this.a, this.b);
    }
}
