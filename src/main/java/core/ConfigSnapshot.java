/*
 * A plain container filled by the caller. The linked collections keep insertion order, so keys are
 * iterated in the order they were added.
 */
package core;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * 一次整体写入远程配置的内容：布尔开关、要删除的 key 与配置版本。
 */
public final class ConfigSnapshot {
    public final LinkedHashMap<String, Boolean> booleans = new LinkedHashMap<>();
    public final LinkedHashSet<String> removals = new LinkedHashSet<>();
    public int version;
}
