/*
 * Static hub of hook-side diagnostics. The record methods update per-feature FeatureStats in store
 * or the AB counters, and two sets track enabled and unavailable targets. publish hands the
 * DumpJob 17 snapshot to Dispatcher, which throttles it, and flushPending submits it at once.
 * Nothing is published until modulePackage is set. cap cuts text fields to 256 chars so one long
 * message cannot bloat the dump.
 */
package app.hook;


import app.font.compat.DumpJob;
import app.stats.FeatureStats;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * hook 侧诊断记录：按特性统计注册、失败、命中与降级，记 AB 注入计数与最近的崩溃，
 * 并把诊断转储（DumpJob 17）经 Dispatcher 发布给模块 app。
 */
public final class DiagReporter {

    /** 按 HookTarget.key 的统计表。 */
    public static final PairHolder store = new PairHolder(new ConcurrentHashMap<String, FeatureStats>(), 0, new ReentrantReadWriteLock());
    /** 模块包名：发布目标 authority 的前缀；为空时不发布。 */
    public static volatile String modulePackage;
    /**
     * Every publish reuses this one job and state, so repeated calls can be merged.
     */
    public static final DumpJob flushJob = new DumpJob(17);
    public static final ReportState publishState = new ReportState();
    /** 最近 3 条崩溃。 */
    public static final ArrayDeque<String> recentEvents = new ArrayDeque<>();
    /** 已注入的 AB hook 数。 */
    public static final AtomicInteger eventCounter = new AtomicInteger();
    /** AB 注入失败数（同一标签只计一次）。 */
    public static final AtomicInteger uniqueKeyCount = new AtomicInteger();
    /**
     * Labels already counted by markReported. Nothing in this class clears it, so a label is
     * counted at most once unless other code clears the set.
     */
    public static final Set<String> reportedLabels = ConcurrentHashMap.newKeySet();
    public static volatile String lastNote;
    /** 进程名。 */
    public static volatile String lastTag;
    public static volatile String sessionId;
    public static final Set<HookTarget> enabledFeatures = ConcurrentHashMap.newKeySet();
    public static final Set<HookTarget> unavailableFeatures = ConcurrentHashMap.newKeySet();

    private DiagReporter() {
    }

    /** 该特性的统计；target 为 null（AB 注入）时不计入特性表。 */
    private static FeatureStats stats(HookTarget target) {
        // A null target gets a fresh stats object that is not in the store, so updates to it are
        // discarded.
        return target == null ? new FeatureStats() : store.obtain(target.key);
    }

    private static String cap(String text) {
        // Example: a 300-char string becomes its first 256 chars. Null and shorter strings pass
        // through unchanged.
        return text != null && text.length() > 256 ? text.substring(0, 256) : text;
    }

    /** 记下该特性最近一次失败说明。 */
    public static void recordMessage(HookTarget target, String label, String message) {
        // Example: label "A#b" and message "boom" store "A#b boom"; a null label stores the
        // message alone.
        stats(target).lastFailure = cap(label == null ? message : label + " " + message);
    }

    /** 一个 hook 未能注册；critical 为关键挂载点。 */
    public static void recordEntry(HookTarget target, String reason, boolean critical, String label) {
        recordFlag(target, reason, critical);
    }

    /** 一个 hook 未能注册；critical 为关键挂载点。 */
    public static void recordFlag(HookTarget target, String reason, boolean critical) {
        FeatureStats stats = stats(target);
        stats.failed.incrementAndGet();
        if (critical) {
            stats.criticalFailed.incrementAndGet();
        }
    }

    /** 一个 hook 注册成功。 */
    public static void recordError(HookTarget target, String label) {
        FeatureStats stats = stats(target);
        stats.installed.incrementAndGet();
    }

    public static void recordHit(HookTarget target) {
        stats(target).hitCount.incrementAndGet();
        // Every hit also triggers a throttled publish, so hit counts reach the module app without
        // an explicit flush.
        publish();
    }

    /** 一次调用进入该特性的运行时过滤。 */
    public static void recordFailure(HookTarget target) {
        stats(target).entryCount.incrementAndGet();
    }

    public static void enableFeature(HookTarget target) {
        enabledFeatures.add(target);
    }

    /** 按当前统计重判可用性：预期有 hook 却一个也没注册上即不可用。 */
    public static void toggleAvailability(HookTarget target) {
        if (target == null) {
            return;
        }
        // Example: 0 installed and 2 failed marks the feature unavailable. 1 installed and 2
        // failed, or 0 and 0, clears the mark.
        if (store.installedCount(target.key) == 0 && store.failedCount(target.key) > 0) {
            unavailableFeatures.add(target);
        } else {
            unavailableFeatures.remove(target);
        }
        publish();
    }

    /** 重装前清空该特性的统计。 */
    public static void resetFeature(HookTarget target) {
        store.reset(target.key);
        unavailableFeatures.remove(target);
    }

    public static void setLastNote(String note) {
        lastNote = cap(note);
    }

    /** AB 注入失败：同一标签只计一次。 */
    public static void markReported(String label) {
        // String.valueOf turns a null label into "null", so all null labels share one count.
        if (reportedLabels.add(String.valueOf(label))) {
            uniqueKeyCount.incrementAndGet();
        }
    }

    /** 节流发布（2 秒内合并）。 */
    public static void publish() {
        String target = modulePackage;
        if (target != null && !target.isEmpty()) {
            // A null or empty package means no destination yet, so updates build up in the stats
            // until one is set.
            Dispatcher.throttle(publishState, flushJob);
        }
    }

    /** 立即发布。 */
    public static void flushPending() {
        String target = modulePackage;
        if (target != null && !target.isEmpty()) {
            Dispatcher.scheduler.execute(new ReportTask(flushJob, 0));
        }
    }

    /** "类名: 消息"，最多 256 字符。 */
    public static String describeThrowable(Throwable t) {
        if (t == null) {
            return null;
        }
        String message = t.getMessage();
        return cap(message == null ? t.getClass().getName() : t.getClass().getName() + ": " + message);
    }

    /** 一条崩溃记录，最多 256 字符；无说明时为 null。 */
    public static String formatLine(long now, String thread, String description) {
        if (description == null) {
            return null;
        }
        // A new SimpleDateFormat per call, because that class is not safe for concurrent callers
        // to share. The default time zone applies.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(now));
        return cap(time + " [" + thread + "] " + description);
    }
}
