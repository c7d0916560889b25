/*
 * Immutable value; the constructor takes type, json and sync in that order, which differs from the
 * field order.
 */
package app.hook;

/**
 * 一次状态上报的内容：类型（特性转储为 null）、JSON、是否同步落盘（崩溃时）。
 */
public final class StatusPayload {
    public final boolean sync;
    public final String type;
    public final String json;

    public StatusPayload(String type, String json, boolean sync) {
        this.type = type;
        this.json = json;
        this.sync = sync;
    }
}
