/*
 * Maps each kind to the set registered last for it. A second register for the same kind replaces
 * the earlier set, which is stored exactly as given. Access is synchronized on the class.
 */
package registry;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * 按类别登记一组合法 key（如诊断数据中的特性名）。
 */
public final class KeyRegistry {

    private static final Map<Integer, LinkedHashSet<String>> registered = new HashMap<>();

    private KeyRegistry() {
    }

    public static synchronized void register(LinkedHashSet<String> keys, int kind) {
        registered.put(kind, keys);
    }
}
