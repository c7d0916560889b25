/*
 * Pairs a version name and code with its hook-point list. Lookups by class and method name scan
 * the list in order, so the earlier entry wins when two match.
 */
package app.galnelio;

import java.util.List;

/**
 * 一个目标版本的挂载配置。
 */
public final class VersionConfig {
    public final long versionCode;
    public final String versionName;
    public final List<ProfileSpec> entries;

    public VersionConfig(long versionCode, String versionName, List<ProfileSpec> entries) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.entries = entries;
    }

    /** 类名相符、且本版本方法名或逻辑方法名相符的第一个挂载点。 */
    public ProfileSpec findEntry(String className, String methodName) {
        for (ProfileSpec entry : entries) {
            if (entry.hasClass(className)
                    && (methodName.equals(entry.methodName) || methodName.equals(entry.logicalMethod()))) {
                return entry;
            }
        }
        return null;
    }

    /** 类名相符、且逻辑方法名相符的第一个挂载点（用于查本版本的改名）。 */
    public ProfileSpec findEntryByMethodName(String className, String originalName) {
        for (ProfileSpec entry : entries) {
            if (entry.hasClass(className) && originalName.equals(entry.logicalMethod())) {
                return entry;
            }
        }
        return null;
    }
}
