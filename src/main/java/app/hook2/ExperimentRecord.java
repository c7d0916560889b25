package app.hook2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Observation record for one experiment key.  Updated by
 * {@link ExperimentTracker#track} while holding the record's monitor.
 */
public final class ExperimentRecord {
    public volatile String value;
    public volatile String source;
    public final AtomicInteger hitCount = new AtomicInteger(0);
    /**
     * Set from System.currentTimeMillis when created and on each hit; evictOldest evicts the entry with the
     * smallest value.
     */
    public volatile long lastUpdated;
}
