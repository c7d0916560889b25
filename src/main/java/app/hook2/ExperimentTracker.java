package app.hook2;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.font.compat.DumpJob;
import app.hook.Dispatcher;
import app.hook.ReportState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks experiment keys observed in the host app, keeping the last value,
 * source, hit count and update time for each key.
 */
public abstract class ExperimentTracker {

    /**
     * Maximum number of tracked keys.  When the store is full and a new key
     * arrives, the least recently updated key is evicted first.  Concurrent
     * callers may briefly push the store slightly past this bound; the next
     * {@link #track} call evicts again.
     */
    private static final int MAX_KEYS = 500;


    public static final ConcurrentHashMap<String, ExperimentRecord> records =
        new ConcurrentHashMap<>();
    public static final AtomicBoolean warned = new AtomicBoolean(false);

    /**
     * Number of entries actually dropped by {@link #evictOldest}.
     */
    public static final AtomicInteger evictionCount = new AtomicInteger(0);

    public static final ReportState sink = new ReportState();
    public static final DumpJob compat = new DumpJob(21);

    @Nullable
    public static volatile String modulePackage = null;

    /**
     * Drops the least recently updated key to make room for a new one.
     * Picks the entry with the smallest {@link ExperimentRecord#lastUpdated}.
     */
    public static void evictOldest() {
        String oldestKey = null;
        // Because of the null check the first entry is always taken; on equal timestamps the entry
        // seen first in iteration stays the pick.
        long oldestAt = Long.MAX_VALUE;
        ExperimentRecord oldestRecord = null;
        // ConcurrentHashMap iteration does not throw on concurrent changes, but it may or may not
        // see them.
        for (Map.Entry<String, ExperimentRecord> entry : records.entrySet()) {
            ExperimentRecord cur = entry.getValue();
            long t = cur.lastUpdated;
            if (oldestRecord == null || t < oldestAt) {
                oldestAt = t;
                oldestKey = entry.getKey();
                oldestRecord = cur;
            }
        }
        if (oldestKey != null) {
            // Value-aware remove: if another thread already removed or replaced
            // this entry, nothing is evicted and nothing is counted.
            if (records.remove(oldestKey, oldestRecord)) {
                int seen = evictionCount.incrementAndGet();
                // Warn on the first eviction and on every 100th.
                if (seen == 1 || seen % 100 == 0) {
                    Log.w("RaldeTo",
                        "experiments tracked keys full, evicted least-recent key"
                            + " (dropped=" + seen + ")");
                }
            }
        }
    }

    /**
     * Records a single observation of {@code key}.  Empty values and sources do
     * not replace stored ones; any error is ignored.
     */
    public static void track(
        @Nullable String key,
        @Nullable String value,
        @NonNull String source
    ) {
        // Null or empty keys are dropped before anything is stored or counted.
        if (key == null || key.isEmpty()) return;
        try {
            ExperimentRecord record = records.get(key);
            if (record == null) {
                // Only a new key can trigger eviction; updates to existing keys never do.
                if (records.size() >= MAX_KEYS) evictOldest();
                record = new ExperimentRecord();
                // Stamped before it is shared, so a concurrent eviction never takes it as the oldest.
                record.lastUpdated = System.currentTimeMillis();
                // If another thread inserted first, its record is used, so hits from both threads
                // land in one record.
                ExperimentRecord prev = records.putIfAbsent(key, record);
                if (prev != null) record = prev;
            }
            // The record's monitor keeps the field updates of concurrent track calls from
            // interleaving.
            synchronized (record) {
                if (value != null && !value.isEmpty()) record.value = value;
                // A null source throws here and the catch below swallows it, so the hit count and
                // time are not updated.
                if (!source.isEmpty()) record.source = source;
                record.hitCount.incrementAndGet();
                record.lastUpdated = System.currentTimeMillis();
            }
            // Report only while the module's package is known.
            String target = modulePackage;
            if (target != null && !target.isEmpty()) {
                Dispatcher.throttle(sink, compat);
            }
        } catch (Throwable t) {
            // Experiment tracking is observation only and must never crash the host.
        }
    }
}
