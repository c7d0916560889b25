/*
 * Compares JSON items by their count field, larger first, then by key in ascending order. A
 * missing count is treated as 0 and a missing key as empty text.
 */
package sorting;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * 观察到的实验条目的排序。mode 1：次数多的在前，次数相同按 key。
 */
public final class ItemComparator implements Comparator<JSONObject> {
    public final int mode;

    public ItemComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(JSONObject a, JSONObject b) {
        // For example, counts 5 and 3 give -1, so the item with count 5 comes first.
        int byCount = Integer.compare(b.optInt("count", 0), a.optInt("count", 0));
        return byCount != 0 ? byCount : a.optString("key", "").compareTo(b.optString("key", ""));
    }
}
