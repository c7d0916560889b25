/*
 * Uncaught-exception handler that records a crash and then passes it on. It formats the time, the
 * thread name and a description of the throwable into one line, keeps only the newest three such
 * lines in DiagReporter.recentEvents, calls DiagReporter.publish, and queues a kind 0
 * BackgroundTask to flush the pending dump. Each of these two blocks swallows its own failure, so
 * the wrapped handler still runs last.
 */
package app.hook;

import com.raldeto.app.RaldeToModule;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * The handler this one wraps. It may be null, in which case the crash is only recorded here.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            long now = System.currentTimeMillis();
            String threadName = thread == null ? null : thread.getName();
            String description = DiagReporter.describeThrowable(throwable);
            String line = DiagReporter.formatLine(now, threadName, description);
            if (line != null) {
                // The deque is locked because other threads share it. For example, with three
                // lines held, adding a fourth makes the size 4 and one pollFirst drops the oldest.
                synchronized (DiagReporter.recentEvents) {
                    DiagReporter.recentEvents.addLast(line);
                    while (DiagReporter.recentEvents.size() > 3) {
                        DiagReporter.recentEvents.pollFirst();
                    }
                }
                DiagReporter.publish();
            }
        } catch (Throwable ignored) {
        }
        try {
            BackgroundTask task = new BackgroundTask(0);
            boolean loaded = RaldeToModule.loaded;
            AsyncUtils.runInBackground(task);
        } catch (Throwable ignored) {
        }
        Thread.UncaughtExceptionHandler next = defaultHandler;
        if (next != null) {
            next.uncaughtException(thread, throwable);
        }
    }
}
