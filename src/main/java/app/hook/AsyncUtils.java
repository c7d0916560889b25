package app.hook;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;

/**
 * 模块两侧共用的静态工具。
 */
public abstract class AsyncUtils {

    /**
     * 解析 StringSet 的字符串降级格式（PrefChangeHandler.write 写出的两种形式）：
     * "json:[..]" 为 JSON 数组，其余按逗号分隔，去首尾空白并丢弃空项。
     *
     * @throws JSONException json: 之后不是字符串数组
     */
    public static HashSet<String> parseStringSet(String encoded) throws JSONException {
        HashSet<String> set = new HashSet<>();
        if (encoded.startsWith("json:")) {
            JSONArray arr = new JSONArray(encoded.substring(5));
            for (int i = 0; i < arr.length(); i++) {
                set.add(arr.getString(i));
            }
            return set;
        }
        for (String part : encoded.split(",")) {
            String value = part.trim();
            if (!value.isEmpty()) {
                set.add(value);
            }
        }
        return set;
    }
}
