package app.anchors;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * 模块两侧共用的配置入口：AB 强制映射的解析与过滤。
 */
public final class ModuleManager {

    private ModuleManager() {
    }

    /**
     * 解析 {实验 key → 分组名} JSON 对象，保持 key 顺序；非字符串的值被略过。
     * null、空串或非法 JSON 得到空 Map。
     */
    public static LinkedHashMap<String, String> parseForceMap(String json) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (json == null || json.isEmpty()) {
            return map;
        }
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String key = it.next();
                Object group = obj.opt(key);
                if (group instanceof String) {
                    map.put(key, (String) group);
                }
            }
        } catch (JSONException e) {
            map.clear();
        }
        return map;
    }

    /** 只保留 filter.test(key, group) 为真的条目，顺序不变。 */
    public static LinkedHashMap<String, String> filterMap(LinkedHashMap<String, String> map,
                                                          BiPredicate<String, String> filter) {
        LinkedHashMap<String, String> kept = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (filter.test(e.getKey(), e.getValue())) {
                kept.put(e.getKey(), e.getValue());
            }
        }
        return kept;
    }
}
