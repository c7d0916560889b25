package app.hook;

/**
 * 状态快照：开关与两个时间值。
 */
public final class ExperimentState {
    /**
     * All fields are final; a new instance replaces a snapshot instead of changing it.
     */
    public final boolean enabled;
    public final long startTime;
    public final long endTime;

    public ExperimentState(boolean enabled, long startTime, long endTime) {
        this.enabled = enabled;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
