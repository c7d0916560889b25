/*
 * Per-feature hook counters for one process. The atomics let concurrent hook threads increment
 * them without a lock, and the volatile degraded flag and failure text are visible to other
 * threads as soon as they are written.
 */
package app.stats;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一个特性在本进程内的 hook 统计。
 */
public final class FeatureStats {
    /** 成功注册的 hook 数。 */
    public final AtomicInteger installed = new AtomicInteger();
    /** 未能注册的 hook 数。 */
    public final AtomicInteger failed = new AtomicInteger();
    /** 其中关键挂载点的数目。 */
    public final AtomicInteger criticalFailed = new AtomicInteger();
    public final AtomicLong hitCount = new AtomicLong();
    /** 进入运行时过滤的调用数。 */
    public final AtomicLong entryCount = new AtomicLong();
    /** 运行时过滤失败过，功能已降级。 */
    public volatile boolean degraded;
    public volatile String lastFailure;
}
