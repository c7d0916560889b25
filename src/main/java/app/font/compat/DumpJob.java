/*
 * Builds the JSON status strings that the hook side hands to the module app, and mode picks which
 * of two reports. Mode 17 turns the shared DiagReporter statistics and flags into per-feature
 * entries, totals, AB counters and recent crash lines. Every other mode writes ExperimentTracker
 * records, sorted and size-limited, and as a side effect evicts oversized records from the
 * tracker. Both builders catch every Throwable and return null, so callers must treat null as
 * nothing to publish. getModulePackage and getType return the destination fields that match the
 * same mode.
 */
package app.font.compat;

import android.util.Log;

import app.hook.PairHolder;

import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook2.ExperimentRecord;
import app.hook2.ExperimentTracker;
import app.stats.FeatureStats;
import app.util.EntryComparator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status dump published from the hook side to the module app. Mode 17 is the hook-feature dump;
 * every other mode is the observed-experiments dump.
 */
public class DumpJob {

    /**
     * Fixed at construction and read by every switch, so one instance always produces the same
     * kind of report.
     */
    public final int mode;

    public DumpJob(int mode) {
        this.mode = mode;
    }

    /**
     * Mode 17 dumps hook feature stats; every other mode dumps the experiment records.
     */
    public String getDumpJson() {
        switch (this.mode) {
            case 17:
                return dumpFeatureJson();
            default:
                return dumpExperimentsJson();
        }
    }

    /**
     * Only hook targets whose key is currently in the store are listed. Totals count enabled
     * features only. The output is capped at 65536 chars by dropping the per-feature map.
     */
    private String dumpFeatureJson() {
        try {
            JSONObject dump = new JSONObject();
            JSONObject featureItems = new JSONObject();

            PairHolder store = DiagReporter.store;
            // Keys are copied and sorted under the read lock. Each later per-feature read takes
            // the lock again on its own.
            ReentrantReadWriteLock storeLock = (ReentrantReadWriteLock) store.c;
            storeLock.readLock().lock();
            ArrayList<String> currentKeys;
            try {
                currentKeys = new ArrayList<>(((ConcurrentHashMap<String, ?>) store.b).keySet());
                Collections.sort(currentKeys);
            } finally {
                storeLock.readLock().unlock();
            }
            // Membership tests below use this set. A target whose key was not in the store at
            // snapshot time is skipped, even if its key is added later.
            Set<String> currentKeySet = new HashSet<>(currentKeys);

            int enabledFeatures = 0;
            int totalInstalled = 0;
            int totalExpectedHookCount = 0;
            int totalFailedHooks = 0;
            int noHitFeatures = 0;
            int degradedFeatures = 0;
            int unavailableFeatures = 0;

            // Targets are visited in HookTarget declaration order. The features object is keyed by
            // target.name(), not by key.
            for (HookTarget target : HookTarget.values()) {
                if (!currentKeySet.contains(target.key)) continue;

                PairHolder featureStore = DiagReporter.store;
                int installed = featureStore.installedCount(target.key);
                int failed = featureStore.failedCount(target.key);
                int criticalFailed = featureStore.criticalFailedCount(target.key);
                // Expected is derived, not stored. Example: 5 installed plus 1 failed gives 6.
                int expectedHookCount = installed + failed;

                // Each stats field is read in its own short read-lock section. So hitCount,
                // entryCount and lastFailure do not form one atomic snapshot.
                ReentrantReadWriteLock lock = (ReentrantReadWriteLock) featureStore.c;
                lock.readLock().lock();
                long hits;
                try {
                    FeatureStats stats = featureStore.statsOf(target.key);
                    // A feature without stats counts as zero hits.
                    hits = stats == null ? 0L : stats.hitCount.get();
                } finally {
                    lock.readLock().unlock();
                }
                // enabled and unavailable are membership tests on DiagReporter's target sets.
                // degraded is asked of the store by key.
                boolean enabled = DiagReporter.enabledFeatures.contains(target);
                boolean degraded = featureStore.isDegraded(target.key);
                boolean unavailable = DiagReporter.unavailableFeatures.contains(target);

                JSONObject feature = new JSONObject();
                feature.put("id", target.id);
                feature.put("enabled", enabled);
                feature.put("expected", expectedHookCount);
                feature.put("installed", installed);
                feature.put("failed", failed);
                feature.put("criticalFailed", criticalFailed);

                lock = (ReentrantReadWriteLock) featureStore.c;
                lock.readLock().lock();
                long entryCount;
                try {
                    FeatureStats stats = featureStore.statsOf(target.key);
                    entryCount = stats == null ? 0L : stats.entryCount.get();
                } finally {
                    lock.readLock().unlock();
                }
                feature.put("entryCount", entryCount);
                // hit is hitCount > 0: a count of 0 gives false and 3 gives true.
                feature.put("hit", hits > 0L);
                feature.put("hitCount", hits);
                feature.put("degraded", degraded);
                feature.put("unavailable", unavailable);

                lock = (ReentrantReadWriteLock) featureStore.c;
                lock.readLock().lock();
                String lastFailure;
                try {
                    FeatureStats stats = featureStore.statsOf(target.key);
                    lastFailure = stats == null ? null : stats.lastFailure;
                } finally {
                    lock.readLock().unlock();
                }
                // lastFailure is left out rather than written as null.
                if (lastFailure != null) {
                    feature.put("lastFailure", lastFailure);
                }

                featureItems.put(target.name(), feature);

                // Disabled features still appear in the features map but add nothing to the
                // totals.
                if (enabled) {
                    enabledFeatures++;
                    totalInstalled += installed;
                    totalExpectedHookCount += expectedHookCount;
                    totalFailedHooks += failed;
                    if (degraded) degradedFeatures++;
                    if (unavailable) unavailableFeatures++;
                    // A feature whose expected count is 0 is never counted as no-hit. Example: 2
                    // installed, 0 failed and 0 hits counts one no-hit feature, but 0 installed
                    // and 0 failed does not.
                    if (hits == 0L && expectedHookCount > 0) {
                        // hooks were expected but none was ever hit
                        noHitFeatures++;
                    }
                }
            }

            JSONObject abtest = null;
            // failed is the number of distinct labels passed to DiagReporter.markReported, and
            // each label is counted once.
            int abtestInstalled = DiagReporter.eventCounter.get();
            int abtestFailed = DiagReporter.uniqueKeyCount.get();
            // The abtest block is written only when either counter is non-zero.
            if (abtestInstalled != 0 || abtestFailed != 0) {
                abtest = new JSONObject();
                abtest.put("installed", abtestInstalled);
                abtest.put("failed", abtestFailed);
                // lastNote is written only inside the abtest block, so it is not published while
                // both counters are zero.
                if (DiagReporter.lastNote != null) {
                    abtest.put("lastFailure", DiagReporter.lastNote);
                }
            }

            // Code that writes to the deque must lock the same object, or this read may see it
            // half-changed.
            ArrayDeque<?> recentEvents = DiagReporter.recentEvents;
            JSONArray crashesArray = null;
            // The deque is read under its own monitor. Events are written in reverse of deque
            // order, last to first.
            synchronized (recentEvents) {
                if (!recentEvents.isEmpty()) {
                    crashesArray = new JSONArray();
                    Iterator<?> it = recentEvents.descendingIterator();
                    while (it.hasNext()) crashesArray.put(it.next());
                }
            }

            // sessionId is read once into a local, so the full and the truncated forms carry the
            // same session.
            String sessionId = DiagReporter.sessionId;
            // The truncated form below writes the same header fields again; keep both lists in
            // step.
            dump.put("updatedAt", System.currentTimeMillis());
            dump.put("session", sessionId);
            if (DiagReporter.lastTag != null) dump.put("process", DiagReporter.lastTag);
            dump.put("enabledFeatures", enabledFeatures);
            dump.put("installed", totalInstalled);
            dump.put("expected", totalExpectedHookCount);
            dump.put("failed", totalFailedHooks);
            dump.put("noHitFeatures", noHitFeatures);
            dump.put("degradedFeatures", degradedFeatures);
            dump.put("unavailableFeatures", unavailableFeatures);
            if (abtest != null) dump.put("abtest", abtest);
            if (crashesArray != null) dump.put("crashes", crashesArray);
            dump.put("features", featureItems);

            // The cap counts String.length(), i.e. UTF-16 chars, not encoded bytes.
            String json = dump.toString();
            // Size cap (64 KB): drop the per-feature details
            if (json.length() > 65536) {
                // The fallback keeps the totals, abtest and crashes, drops features and adds
                // truncated=true. Its length is not measured again.
                dump = new JSONObject();
                // The fallback takes a new timestamp, so it can be a few milliseconds later than
                // the discarded full dump.
                dump.put("updatedAt", System.currentTimeMillis());
                dump.put("session", sessionId);
                if (DiagReporter.lastTag != null) dump.put("process", DiagReporter.lastTag);
                dump.put("enabledFeatures", enabledFeatures);
                dump.put("installed", totalInstalled);
                dump.put("expected", totalExpectedHookCount);
                dump.put("failed", totalFailedHooks);
                dump.put("noHitFeatures", noHitFeatures);
                dump.put("degradedFeatures", degradedFeatures);
                dump.put("unavailableFeatures", unavailableFeatures);
                if (abtest != null) dump.put("abtest", abtest);
                if (crashesArray != null) dump.put("crashes", crashesArray);
                dump.put("truncated", true);
                json = dump.toString();
            }
            return json;
        } catch (Throwable e) {
            // Any failure, such as a ClassCastException from the store casts or a JSON error,
            // gives null instead of a partial dump.
            return null;
        }
    }

    /**
     * Takes the first 200 records in EntryComparator(2) order, evicting oversized ones, then trims
     * from the tail until the JSON fits. Returns null when nothing is tracked or on any Throwable.
     * Evicted entries still use one of the 200 slots, so fewer may be written even when more
     * records exist.
     */
    private String dumpExperimentsJson() {
        ConcurrentHashMap<String, ExperimentRecord> records = ExperimentTracker.records;
        // This check runs before the try, so an empty tracker returns null without sorting or
        // allocating.
        if (records.isEmpty()) return null;
        try {
            Set<Map.Entry<String, ExperimentRecord>> entries = records.entrySet();
            // The entry set is copied into a list so the sort works on a fixed list; the map
            // itself is never reordered.
            ArrayList<Map.Entry<String, ExperimentRecord>> sortedEntries = new ArrayList<>(entries);
            Collections.sort(sortedEntries, new EntryComparator(2));

            // Example: 350 records give a limit of 200, and 40 records give 40.
            int limit = Math.min(sortedEntries.size(), 200);
            ArrayList<JSONObject> candidateItems = new ArrayList<>(limit);
            ArrayList<Integer> candidateEntryLengths = new ArrayList<>(limit);
            // Summed from String.length(), so it counts UTF-16 chars, the same unit as the 65536
            // cap below.
            int payloadBytes = 0;
            for (int i = 0; i < limit; i++) {
                Map.Entry<String, ExperimentRecord> entry = sortedEntries.get(i);
                ExperimentRecord record = entry.getValue();
                String key = entry.getKey();
                // A null value is written as group "c" and a null source as "unknown".
                String group = record.value == null ? "c" : record.value;
                String source = record.source == null ? "unknown" : record.source;

                // Oversized entries are dropped from tracking altogether
                if ((key != null && key.length() > 256)
                        || (group != null && group.length() > 256)
                        || (source != null && source.length() > 256)) {
                    // remove(key, record) drops the mapping only while it still holds this record,
                    // so a concurrent replacement survives.
                    ExperimentTracker.records.remove(key, record);
                    int evicted = ExperimentTracker.evictionCount.incrementAndGet();
                    // Only the call that flips the flag logs. The eviction count still rises for
                    // every dropped entry.
                    if (ExperimentTracker.warned.compareAndSet(false, true)) {
                        Log.w("RaldeTo", "experiments entry skipped: key/group/source exceeds 256 chars; "
                                + "removed from tracking (dropped=" + evicted + ")");
                    }
                    continue;
                }

                JSONObject item = new JSONObject();
                item.put("key", key);
                item.put("group", group);
                item.put("source", source);
                item.put("count", record.hitCount.get());
                item.put("lastAt", record.lastUpdated);
                String itemJson = item.toString();
                // Each item's own serialized length feeds the size estimate below.
                int entryLength = itemJson.length();
                candidateItems.add(item);
                candidateEntryLengths.add(entryLength);
                payloadBytes += entryLength;
            }

            // One timestamp serves both the estimate and the output, so their lengths agree.
            long updatedAt = System.currentTimeMillis();
            // Only the prefix's length is used. Each item's standalone toString has the same
            // length it has inside the array, so the estimate matches the final output.
            String wrapperPrefix = "{\"updatedAt\":" + updatedAt + ",\"items\":[";
            // Drop entries from the tail until the wrapped payload fits in 64 KB
            while (!candidateItems.isEmpty()) {
                int commasBetween = candidateItems.size() - 1;
                // Estimate = prefix + item lengths + one comma between items + 2 for the closing
                // "]}". Example: prefix 30 and three items of 100 give 30 + 300 + 2 + 2 = 334.
                int totalLength = wrapperPrefix.length() + payloadBytes + commasBetween + 2;
                // Exactly 65536 is accepted. Example: prefix 30 and 600 items of 110 chars give 30
                // + 66000 + 599 + 2 = 66631. Ten items are removed from the end, which leaves 590
                // items and a total of 65521.
                if (totalLength <= 65536) {
                    break;
                }
                // Trimming removes the items that sort last.
                payloadBytes -= candidateEntryLengths.get(candidateItems.size() - 1);
                // Both parallel lists shrink together, so index i of one still matches index i of
                // the other.
                candidateItems.remove(candidateItems.size() - 1);
                candidateEntryLengths.remove(candidateEntryLengths.size() - 1);
            }

            // If every candidate was evicted or trimmed, the result is an object with an empty
            // items array, not null.
            JSONArray items = new JSONArray();
            for (int i = 0; i < candidateItems.size(); i++) {
                items.put(candidateItems.get(i));
            }
            JSONObject dump = new JSONObject();
            dump.put("updatedAt", updatedAt);
            dump.put("items", items);
            return dump.toString();
        } catch (Throwable e) {
            // Any failure, such as a comparator or JSON error, returns null. Records already
            // evicted above stay evicted.
            return null;
        }
    }

    /**
     * Mode 17 returns DiagReporter's modulePackage; other modes return ExperimentTracker's.
     */
    public String getModulePackage() {
        switch (this.mode) {
            case 17:
                return DiagReporter.modulePackage;
            default:
                return ExperimentTracker.modulePackage;
        }
    }

    /**
     * Null for the feature dump; every other mode reports "experiments".
     */
    public String getType() {
        switch (this.mode) {
            case 17:
                return null;
            default:
                return "experiments";
        }
    }
}
