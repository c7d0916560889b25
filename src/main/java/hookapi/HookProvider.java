/*
 * Implementations register their hooks with module against the target class loader, using the
 * loaded remote config.
 */
package hookapi;

import app.hook.RemoteConfig;

import io.github.libxposed.api.XposedModule;

/**
 * 运行时阶段的 hook 安装器。
 */
public interface HookProvider {
    void applyHooks(XposedModule module, ClassLoader classLoader, RemoteConfig config);
}
