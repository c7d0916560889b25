/*
 * Mutable reporting state: the latest ThrottleDecision, a counter, two flags and a last-report
 * time that starts at -1.
 */
package app.hook;

/**
 * 运行状态：最近一次快照、计数与标记。
 */
public final class ReportState {
    public ThrottleDecision snapshot = new ThrottleDecision(false, -1L, 0L);
    public long count;
    public boolean dirty;
    public boolean pending;
    public long lastReportMillis = -1L;
}
