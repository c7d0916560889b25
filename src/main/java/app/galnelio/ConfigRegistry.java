/*
 * Holds the active VersionConfig in one volatile field shared across threads.
 */
package app.galnelio;

/**
 * 当前目标版本的挂载配置；null 表示只用代码中的默认挂载点，且不启用 DexKit。
 */
public final class ConfigRegistry {

    public static volatile VersionConfig activeConfig;

    private ConfigRegistry() {
    }
}
