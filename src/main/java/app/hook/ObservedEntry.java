/*
 * Immutable record of one observed experiment; the constructor stores source in groupId and count
 * in lastSeen.
 */
package app.hook;

/**
 * hook 端观察到的一个 AB 实验：key、分组、来源与命中次数。
 */
public final class ObservedEntry {
    public final String key;
    public final String group;
    /** 观察来源（如 checkExperiment、getGroupKeys）。 */
    public final String groupId;
    /** 命中次数。 */
    public final int lastSeen;

    public ObservedEntry(String key, String group, String source, int count) {
        this.key = key;
        this.group = group;
        this.groupId = source;
        this.lastSeen = count;
    }
}
