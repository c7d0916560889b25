/*
 * Immutable bundle from one settings load. values[i] is the switch state of targets[i], so both
 * arrays must have the same length.
 */
package app.hook;

/**
 * 设置页一次状态加载的结果：各特性开关值（与 targets 按下标对应）、远程配置是否可用、
 * 桌面图标是否隐藏，以及模块状态。
 */
public final class ScopeSnapshot {
    public final HookTarget[] targets;
    public final boolean[] values;
    /** 远程配置已绑定；为 false 时开关不可操作。 */
    public final boolean hasTarget;
    public final boolean iconHidden;
    public final StatusSnapshot status;

    public ScopeSnapshot(HookTarget[] targets, boolean[] values, boolean hasTarget, boolean iconHidden,
                         StatusSnapshot status) {
        this.targets = targets;
        this.values = values;
        this.hasTarget = hasTarget;
        this.iconHidden = iconHidden;
        this.status = status;
    }
}
