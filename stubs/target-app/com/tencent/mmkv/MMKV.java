/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.tencent.mmkv;

import java.util.HashMap;
import java.util.Map;

/** A key-value store with an id; the home page caches its blocks in one. */
public class MMKV {
    private final String id;
    private final Map<String, String> values = new HashMap<>();

    public MMKV(String id) {
        this.id = id;
    }

    public String mmapID() {
        return id;
    }

    /**
     * Values stay only in memory here; MMKV persists them to a memory-mapped file.
     */
    public void encode(String key, String value) {
        values.put(key, value);
    }

    public String decodeString(String key) {
        return values.get(key);
    }

    public String decodeString(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }
}
