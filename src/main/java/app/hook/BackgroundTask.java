/*
 * Runnable whose work is chosen by kind. Kind 0 takes the pending DumpJob from DiagReporter and
 * stops early if there is no job, no module package, no dump JSON or no resolvable Context.
 * Otherwise it wraps the dump in a StatusPayload and hands it to Dispatcher.publishBundle for that
 * package. CrashReporter queues this kind while handling a crash, so every failure is swallowed
 * rather than thrown.
 */
package app.hook;

import android.content.Context;


import app.font.compat.DumpJob;

import java.util.concurrent.atomic.AtomicReference;

/**
 * kind 0 publishes the pending dump through Dispatcher. Other kinds only read serviceRef.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                try {
                    // The job is read once into a local, so the checks and the dump read below all
                    // use the same object.
                    DumpJob job = DiagReporter.flushJob;
                    if (job == null) {
                        return;
                    }
                    // Nothing is published without the module's package.
                    String modulePackage = DiagReporter.modulePackage;
                    if (modulePackage == null || modulePackage.isEmpty()) {
                        return;
                    }
                    String pendingDump = job.getDumpJson();
                    if (pendingDump != null) {
                        Context ctx = Dispatcher.resolveContext();
                        if (ctx != null) {
                            // Only the dump is carried; the first payload argument is left null.
                            StatusPayload payload = new StatusPayload(
                                    null,
                                    pendingDump,
                                    true);
                            Dispatcher.publishBundle(
                                    ctx,
                                    modulePackage,
                                    payload);
                        }
                    }
                    return;
                } catch (Throwable ignored) {
                    // Swallowed so that a failure while publishing does not raise a second
                    // exception from the crash path that queued this task.
                    return;
                }
            }
            default: {
                AtomicReference serviceRef = XposedServiceHolder.serviceRef;
                return;
            }
        }
    }
}
