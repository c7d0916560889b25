/*
 * Stand-in for libxposed service's XposedServiceHelper: tells the module app's listeners when the
 * framework's service binds or dies. XposedFramework.start binds, XposedFramework.stop kills it.
 */
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile XposedService bound;

    private XposedServiceHelper() {
    }

    /** A listener registered while a service is bound hears of it at once. */
    public static void registerListener(OnServiceListener listener) {
        listeners.add(listener);
        XposedService service = bound;
        if (service != null) {
            listener.onServiceBind(service);
        }
    }

    /** The framework's side: a service binds (non-null) or the bound one dies (null). */
    public static void deliver(XposedService service) {
        XposedService old = bound;
        bound = service;
        for (OnServiceListener listener : listeners) {
            if (service != null) {
                listener.onServiceBind(service);
            } else if (old != null) {
                listener.onServiceDied(old);
            }
        }
    }
}
