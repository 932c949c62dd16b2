package com.dradaria.infra.context;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A Service Locator object.
 * A static class which allows storing and retrieving various objects by generic types.
 */
public class ServiceLocator {

    private static final String logTag = "a";

    // Map between the super type(class or interface) to the singleton object
    private Map<Class, Object> interfaces;
    /**
     * Keyed by the concrete runtime class of each registered object.
     */
    private Map<Class, Object> singletons;

    private WeakReference<Context> context;

    // The internal instance of the service locator
    private static volatile ServiceLocator instance;

    /**
     * Disabling the public constructor
     */
    private ServiceLocator() {
        interfaces = new HashMap<>();
        singletons = new HashMap<>();
    }

    /**
     * @return the application context
     */
    public static Context getContext() {
        // The context is held weakly, so this returns null once it has been garbage collected.
        return getSharedInstance().context.get();
    }

    /**
     * Returns the singleton object for the given class.
     * The class can be either the inherit object type or implemented interface
     *
     * @param cls the class of the singleton
     * @param <I> the interface type
     */
    public static <I> I getService(Class<I> cls) {
        ServiceLocator shared = getSharedInstance();
        // Interfaces and classes are looked up in separate maps. A class lookup needs the exact
        // class passed to register; a superclass will not match.
        Map<Class, Object> map = cls.isInterface() ? shared.interfaces : shared.singletons;
        return (I) map.get(cls);
    }

    /**
     * @return the string from the application resources for the given key.
     */
    public static String getString(int resId) {
        getSharedInstance();
        return getContext().getString(resId);
    }

    /**
     * Stores the application context to the service locator.
     *
     * @param ctx the application context
     */
    public static void setContext(Context ctx) {
        // The weak reference keeps the locator from holding the context alive.
        getSharedInstance().context = new WeakReference<>(ctx);
    }

    /**
     * Stores the given singleton.
     *
     * @param singleton the singleton object
     * @param <K>       the class type of the singleton
     */
    public static <K> void register(K singleton) {
        // A second object of the same concrete class is rejected with IllegalArgumentException.
        // Subclasses count as different keys.
        ServiceLocator inst = getSharedInstance();
        if (inst.singletons.containsKey(singleton.getClass())) {
            throw new IllegalArgumentException("Singleton already exists");
        }

        inst.singletons.put(singleton.getClass(), singleton);
        for (Class type : singleton.getClass().getInterfaces()) {
            inst.interfaces.put(type, singleton);
        }
    }

    private static ServiceLocator getSharedInstance() {
        if (instance == null) {
            synchronized (ServiceLocator.class) {
                if (instance == null) {
                    instance = new ServiceLocator();
                }
            }
        }

        return instance;
    }
}
