/*
 * A plain mutable field, with no volatile or lock, shared by whoever holds the instance.
 */
package app.hook;

/**
 * 设置页状态：恢复默认是否进行中（进行中不接受新的确认）。
 */
public final class SettingsState {
    public boolean running;
}
