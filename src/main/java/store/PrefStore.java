/*
 * Every method synchronizes on the instance, so tokens and confirmed values always change
 * together. Callers take a token before each write and pass it back to finish with the result.
 */
package store;

import java.util.HashMap;
import java.util.Map;

/**
 * 按 key 记录已确认的值与最近一次写入的编号：只有最近一次写入的结果才会被采用，
 * 晚到的旧结果被忽略。
 */
public final class PrefStore {

    private final Map<String, Long> latest = new HashMap<>();
    private final Map<String, Object> confirmed = new HashMap<>();

    /** 为 key 的一次新写入取编号。 */
    public synchronized long nextToken(String key) {
        // Tokens start at 1 for each key and rise by one per write. For example, two writes get 1
        // and then 2, and a late result for token 1 is dropped.
        long token = latest.getOrDefault(key, 0L) + 1;
        latest.put(key, token);
        return token;
    }

    /**
     * 写入结果到达：token 仍是该 key 最近的编号时返回 true，且成功时记下 value 为已确认值。
     */
    public synchronized boolean finish(String key, long token, boolean ok, Object value) {
        Long current = latest.get(key);
        // current is unboxed and compared as a long. A key with no token yet, such as after clear,
        // rejects every result.
        if (current == null || current != token) {
            return false;
        }
        // When the latest write fails, finish still returns true but keeps the previous confirmed
        // value.
        if (ok) {
            confirmed.put(key, value);
        }
        return true;
    }

    /** 已确认值，没有时为 defaultValue。 */
    public synchronized Object get(String key, Object defaultValue) {
        Object value = confirmed.get(key);
        // A stored null is never returned; it reads as defaultValue.
        return value == null ? defaultValue : value;
    }

    /** 记下从远程读到的值。 */
    public synchronized void writeSelection(String key, Object value) {
        // The token is left alone, so the result of a write still in flight can later overwrite
        // this value.
        confirmed.put(key, value);
    }

    public synchronized void clear() {
        latest.clear();
        confirmed.clear();
    }
}
