/*
 * Holds process-wide Xposed service state: the current service in an AtomicReference, a
 * single-thread executor from NamedThreadFactory, a replaceable callback and a connected flag.
 */
package app.hook;

import io.github.libxposed.service.XposedService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public abstract class XposedServiceHolder {

	public static final AtomicReference<XposedService> serviceRef = new AtomicReference<>();
	public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
	public static volatile Runnable callback = new DefaultCallback(1);
	public static boolean connected;

	/**
	 * Reads are synchronized on the class on top of the atomic reference.
	 */
	public static synchronized XposedService getService() {
		return serviceRef.get();
	}
}
