package app.hook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.font.compat.DumpJob;
import core.CodeTask;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Publishes a status dump to a content provider in the target package. Retries are bounded and
 * run on a single scheduler thread, so scheduled tasks never overlap.
 */
public abstract class Dispatcher {

    /**
     * Each delay is picked by attempt index, giving at most three retries after 1 s, 2 s and 4 s.
     * An attempt at or past the array length is not rescheduled.
     */
    public static final long[] retryDelays = {1000, 2000, 4000};
    public static volatile ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(5));
    public static volatile Context appContext;
    // jobs already warned about a missing Context
    public static final ConcurrentHashMap.KeySetView<DumpJob, Boolean>
        reportedFailures = ConcurrentHashMap.newKeySet();
    // pending retry futures, guarded by `lock`
    public static final HashMap<DumpJob, ScheduledFuture<?>> pendingFutures = new HashMap<>();
    public static final Object lock = new Object();

    /**
     * Drops any pending retry when there is nothing to send (no module package, or no dump) or when the
     * publish succeeds. Otherwise it hands this attempt to scheduleRetry.
     */
    public static void reportAsync(DumpJob job, int attempt) {
        String modulePackage = job.getModulePackage();
        if (modulePackage == null || modulePackage.isEmpty()) {
            synchronized (lock) { var fu = pendingFutures.remove(job); if (fu != null) fu.cancel(false); }
            return;
        }
        String dump = job.getDumpJson();
        if (dump == null) {
            synchronized (lock) { var fu = pendingFutures.remove(job); if (fu != null) fu.cancel(false); }
            return;
        }
        // A missing Context is retried rather than dropped, because the Application may not exist
        // yet while hooks run.
        Context context = resolveContext();
        if (context == null) {
            // warn only once per job
            if (reportedFailures.add(job)) {
                Log.w("RaldeTo", switch (job.mode) { case 17 -> "hook status not published: target Context unavailable"; default -> "experiments not published: target Context unavailable"; });
            }
            scheduleRetry(job, attempt);
            return;
        }
        Bundle reply;
        try {
            var payload = new StatusPayload(job.getType(), dump, false);
            reply = publishBundle(context, modulePackage, payload);
        } catch (Throwable e) {
            Log.w("RaldeTo", switch (job.mode) { case 17 -> "hook status publish failed: " + e.getMessage(); default -> "experiments publish failed: " + e.getMessage(); });
            reply = null;
        }
        // A null reply counts as rejected and is retried the same way as a thrown failure.
        if (reply == null) {
            Log.w("RaldeTo", "status report rejected (async): type=" + job.getType());
            scheduleRetry(job, attempt);
            return;
        }
        synchronized (lock) { var fu = pendingFutures.remove(job); if (fu != null) fu.cancel(false); }
    }

    /**
     * Coalesces reports per state. The first call in a 2000 ms window reports at once. Later calls
     * only mark the state dirty, and one deferred task covers the rest of the window. For example,
     * with the last report at 10000 ms and a call at 10500 ms, the task runs after 1500 ms.
     */
    public static void throttle(ReportState state, DumpJob job) {
        ThrottleDecision decision;
        synchronized (state) {
            // Uses monotonic time, so wall-clock changes cannot stretch or skip the window. A
            // lastReportMillis of -1 means nothing has been reported yet.
            long now = System.nanoTime() / 1_000_000L;
            if (state.lastReportMillis != -1L && now - state.lastReportMillis < 2000L) {
                // within 2 s of the last report: defer a single coalesced report
                long elapsed = now - state.lastReportMillis;
                state.dirty = true;
                if (!state.pending) {
                    state.pending = true;
                    decision = new ThrottleDecision(false, 2000L - elapsed, state.count);
                } else {
                    // One deferred task is already scheduled. The snapshot's delayMillis is -1, so
                    // this call schedules nothing more.
                    decision = state.snapshot;
                }
            } else {
                state.lastReportMillis = now;
                state.count++;
                state.pending = state.dirty = false;
                state.snapshot = new ThrottleDecision(false, -1L, state.count);
                decision = new ThrottleDecision(true, -1L, state.count);
            }
        }
        if (decision.reportNow) {
            scheduler.execute(new ReportTask(job, 0));
        }
        if (decision.delayMillis != -1L) {
            scheduler.schedule(
                new BackgroundJob(state, decision, job, 4),
                decision.delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Keeps at most one retry future per job, so a second request while one is pending is
     * ignored. If the scheduler refuses the task, retries end with no future recorded.
     */
    public static void scheduleRetry(DumpJob job, int attempt) {
        synchronized (lock) {
            if (attempt < retryDelays.length) {
                if (pendingFutures.containsKey(job)) {
                    return;
                }
                ScheduledFuture<?> future;
                try {
                    future = scheduler.schedule(
                        new CodeTask(attempt, 2, job),
                        retryDelays[attempt], TimeUnit.MILLISECONDS);
                } catch (Throwable ignore) {
                    return;
                }
                pendingFutures.put(job, future);
                return;
            }
            // retries exhausted
            var fu = pendingFutures.remove(job);
            if (fu != null) fu.cancel(false);
        }
    }

    public static Bundle publishBundle(Context context, String packName, StatusPayload payload) {
        var resolver = context.getContentResolver();
        var uri = Uri.parse("content://" + packName + ".status");
        var bundle = new Bundle();
        var fields = new LinkedHashMap<String, Object>();
        String type = payload.type;
        if (type != null) fields.put("type", type);
        fields.put("json", payload.json);
        if (payload.sync) fields.put("sync", true);
        // Insertion order is kept. Booleans go in with putBoolean and every other value as a
        // String.
        for (var entry : fields.entrySet()) {
            var value = entry.getValue();
            if (value instanceof Boolean b) bundle.putBoolean(entry.getKey(), b);
            else bundle.putString(entry.getKey(), (String) value);
        }
        return resolver.call(uri, "report", null, bundle);
    }

    /**
     * Lazily finds the process Application through ActivityThread reflection, with a double check
     * under the class lock. Only a non-null Context is cached, so a failed lookup is tried again
     * on the next call.
     */
    public static Context resolveContext() {
        var live = appContext;
        if (live != null) return live;
        synchronized (Dispatcher.class) {
            if (appContext == null) {
                try {
                    var atCls = Class.forName("android.app.ActivityThread");
                    var at = atCls.getMethod("currentActivityThread").invoke(null);
                    if (at == null) return null;
                    var app = atCls.getMethod("getApplication").invoke(at);
                    if (app instanceof Context c) appContext = c;
                } catch (Throwable ignore) {
                    return null;
                }
            }
            return appContext;
        }
    }

}
