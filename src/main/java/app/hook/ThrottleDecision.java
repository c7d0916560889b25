/*
 * Immutable result with no logic. reportNow and delayMillis are independent fields, so one
 * decision can ask for an immediate report and a later one together.
 */
package app.hook;

/**
 * 节流的决定：是否立即上报、延迟多久补发（-1 为不补发），以及当时的上报计数。
 */
public final class ThrottleDecision {
    /**
     * All fields are final; a new instance replaces a snapshot instead of changing it.
     */
    public final boolean reportNow;
    public final long delayMillis;
    public final long count;

    public ThrottleDecision(boolean reportNow, long delayMillis, long count) {
        this.reportNow = reportNow;
        this.delayMillis = delayMillis;
        this.count = count;
    }
}
