/*
 * Carries two LinkedHashMap references as one payload. The constructor stores the given maps
 * directly, without copying them.
 */
package app.hook;

import java.util.LinkedHashMap;

/**
 * 把两个 LinkedHashMap 并成一个载荷。
 */
public final class MapPair {
    public final LinkedHashMap firstMap;
    public final LinkedHashMap secondMap;

    public MapPair(LinkedHashMap firstMap, LinkedHashMap secondMap) {
        this.firstMap = firstMap;
        this.secondMap = secondMap;
    }
}
