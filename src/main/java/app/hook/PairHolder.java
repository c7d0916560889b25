/*
 * A holder with two slots whose meaning depends on kind. The counting methods treat b as a
 * ConcurrentHashMap from feature key to FeatureStats, and c as a ReentrantReadWriteLock. obtain()
 * creates entries under the shared read lock; several callers may hold it together because
 * computeIfAbsent is atomic on ConcurrentHashMap. reset() replaces an entry under the exclusive
 * write lock, so it waits for every obtain() in progress.
 */
package app.hook;

import app.stats.FeatureStats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 两样东西的持有者。其一（kind 14）：绑定的 XposedService（b）与它的远程配置（c）。
 * 其二：hook 侧按特性 key 的统计表（b，ConcurrentHashMap&lt;String, FeatureStats&gt;）与
 * 换表用的读写锁（c）。
 */
public final class PairHolder {
    public final Object b;
    public final int kind;
    public final Object c;

    public PairHolder(Object b, int kind, Object c) {
        this.b = b;
        this.kind = kind;
        this.c = c;
    }

    @SuppressWarnings("unchecked")
    private FeatureStats stats(String key) {
        return ((ConcurrentHashMap<String, FeatureStats>) b).get(key);
    }

    /** 该特性的统计，不存在时为 null（调用方持读锁）。 */
    public FeatureStats statsOf(String key) {
        return stats(key);
    }

    /** 已注册的 hook 数。 */
    public int installedCount(String key) {
        FeatureStats s = stats(key);
        // A key with no entry reads as 0, or as false in isDegraded, without creating an entry.
        return s == null ? 0 : s.installed.get();
    }

    /** 未能注册的 hook 数。 */
    public int failedCount(String key) {
        FeatureStats s = stats(key);
        return s == null ? 0 : s.failed.get();
    }

    /** 未能注册的关键挂载点数。 */
    public int criticalFailedCount(String key) {
        FeatureStats s = stats(key);
        return s == null ? 0 : s.criticalFailed.get();
    }

    /** 是否已降级。 */
    public boolean isDegraded(String key) {
        FeatureStats s = stats(key);
        return s != null && s.degraded;
    }

    /** 取该特性的统计，没有则建一份（写入前调用）。 */
    @SuppressWarnings("unchecked")
    public FeatureStats obtain(String key) {
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) c;
        lock.readLock().lock();
        try {
            // Returns the existing FeatureStats when present, so repeated calls for one key share
            // a single object until reset() replaces it.
            return ((ConcurrentHashMap<String, FeatureStats>) b).computeIfAbsent(key, k -> new FeatureStats());
        } finally {
            lock.readLock().unlock();
        }
    }

    /** 清空该特性的统计（重装前）。 */
    @SuppressWarnings("unchecked")
    public void reset(String key) {
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) c;
        lock.writeLock().lock();
        try {
            ((ConcurrentHashMap<String, FeatureStats>) b).put(key, new FeatureStats());
        } finally {
            lock.writeLock().unlock();
        }
    }
}
