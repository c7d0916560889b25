/*
 * Process-wide holder; volatile makes the written package name visible to every thread.
 */
package app.hook;

/**
 * hook 侧进程状态：模块自身包名（status provider 的 authority 前缀），由 RaldeToModule 在目标包加载时写入。
 */
public final class ModuleState {

    public static volatile String modulePackage;

    private ModuleState() {
    }
}
