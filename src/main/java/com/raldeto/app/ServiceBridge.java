/*
 * Keeps one live handle to the Xposed framework service and shares it with the rest of the app.
 * bind registers a listener once; that listener stores each bound service with API version 101 or
 * higher in a shared atomic reference, clears it when that same service dies, and then runs a
 * replaceable on-bound callback. If no service has arrived yet, poke calls the framework content
 * provider's SendBinder method with a fresh Binder. remotePreferences reads through the stored
 * service and returns null when it is absent, lacks the capability flag, or throws.
 */
package com.raldeto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.concurrent.atomic.AtomicReference;

public final class ServiceBridge {

    private static final String TAG = "RaldeTo";
    private static final String AUTHORITY_SUFFIX = ".XposedService";
    /**
     * Shared by the listener callbacks, get, remotePreferences and getServiceRef; null means no
     * usable service is bound.
     */
    private static final AtomicReference<XposedService> sService = new AtomicReference<>();
    /**
     * Guarded by the class lock in bind, so the listener is registered at most once per process
     * even when bind runs repeatedly.
     */
    private static boolean sListenerRegistered;
    /**
     * Never null, because setOnBound substitutes the no-op task for null; onServiceBind can
     * therefore run it without a check.
     */
    private static Runnable pendingRender = PendingRenderTask.INSTANCE;

    private ServiceBridge() {
    }

    public static synchronized void bind(Context context) {
        if (sListenerRegistered) {
            return;
        }
        sListenerRegistered = true;
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService service) {
                // A version that cannot be read counts as 0 through safeApi, so a failing binder
                // is dropped here along with any version below 101.
                if (getApiVersion(service) < 101) {
                    Log.i(TAG, "ignoring placeholder binder, api=" + getApiVersion(service));
                    return;
                }
                // getAndSet swaps in the new service atomically, so a later binding simply
                // replaces an earlier one.
                XposedService replaced = getServiceRef().getAndSet(service);
                Log.i(TAG, "service bound, api=" + getApiVersion(service) + " replaced=" + (replaced != null));
                // Runs after the reference is set, so the callback already sees the new service
                // through get.
                getPendingRender().run();
            }

            @Override
            public void onServiceDied(XposedService service) {
                AtomicReference<XposedService> ref = getServiceRef();
                // Clears the reference only while it still holds the dead service. If a newer
                // service has replaced it, the loop returns without touching it; it retries only
                // when the compare failed but the value still matches.
                while (true) {
                    if (ref.compareAndSet(service, null)) {
                        Log.w(TAG, "service died");
                        return;
                    }
                    if (ref.get() != service) {
                        return;
                    }
                }
            }
        });
        // Pokes only when no service has arrived yet.
        if (sService.get() == null) {
            poke(context);
        }
    }

    public static void poke(Context context) {
        try {
            Bundle extras = new Bundle();
            extras.putBinder("binder", new Binder());
            Uri uri = Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX);
            context.getContentResolver().call(uri, "SendBinder", null, extras);
        } catch (Throwable t) {
            Log.w(TAG, "poke failed", t);
        }
    }

    public static synchronized XposedService get() {
        return sService.get();
    }

    public static SharedPreferences remotePreferences(String group) {
        XposedService service = sService.get();
        if (service == null) {
            Log.w(TAG, "remote prefs requested before service bound");
            return null;
        }
        // Every path that cannot deliver preferences returns null rather than throwing, so callers
        // must null-check the result.
        try {
            // bit 2 of the framework properties: remote preferences capability
            if ((service.getFrameworkProperties() & 2L) == 0L) {
                Log.w(TAG, "framework lacks PROP_CAP_REMOTE");
                return null;
            }
            return service.getRemotePreferences(group);
        } catch (Throwable t) {
            Log.w(TAG, "remote prefs unavailable", t);
            return null;
        }
    }

    private static int safeApi(XposedService service) {
        try {
            return service.getApiVersion();
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int getApiVersion(XposedService service) {
        return safeApi(service);
    }

    public static AtomicReference<XposedService> getServiceRef() {
        return sService;
    }

    public static Runnable getPendingRender() {
        return pendingRender;
    }

    public static void setOnBound(Runnable action) {
        // Passing null restores the no-op default.
        pendingRender = action == null ? PendingRenderTask.INSTANCE : action;
    }

    private static final class PendingRenderTask implements Runnable {
        static final PendingRenderTask INSTANCE = new PendingRenderTask();

        @Override
        public void run() {
        }
    }
}
