/*
 * Holds one profile's versionCode and versionName with the VersionConfig built for it by
 * AnchorsConfig, which indexes it by both keys.
 */
package app.anchors;

import app.galnelio.VersionConfig;

/**
 * 单个目标包 versionCode 对应的解析后配置。
 */
public final class VersionProfile {
    public final long versionCode;
    public final String versionName;
    public final VersionConfig profile;

    public VersionProfile(long versionCode, String versionName, VersionConfig profile) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.profile = profile;
    }
}
