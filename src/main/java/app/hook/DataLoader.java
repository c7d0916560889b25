/*
 * Builds, on whatever thread calls get(), the data for one of two preference pages, choosing the
 * branch by mode and casting the fragment to that page's type. Mode 0 pairs the AbTestFragment's
 * saved force map with up to 200 observed experiment entries parsed from the items JSON. Any other
 * mode collects three string sets from the HomeCustomizeFragment's config manager, plus whether a
 * saved background image exists. Each branch refreshes the fragment's binding before reading, and
 * logs its read failures instead of throwing.
 */
package app.hook;

import android.content.Context;
import android.util.Log;

import com.raldeto.app.StatusProvider;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.preference.PreferenceFragmentCompat;

/** 在后台线程为页面加载数据；mode 决定加载哪个页面的数据。 */
public final class DataLoader implements Supplier {
    /**
     * 0 selects the AbTestFragment branch and every other value the HomeCustomizeFragment branch;
     * it must match the fragment's runtime type or the cast in get() throws.
     */
    public final int mode;
    public final PreferenceFragmentCompat fragment;
    public final Context context;

    public DataLoader(PreferenceFragmentCompat fragment, Context context, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0: {
                AbTestFragment fragment = (AbTestFragment) this.fragment;
                Context context = this.context;
                fragment.remote.refreshBinding();
                LinkedHashMap saved = fragment.loadForceMap();
                // Keyed by experiment key in insertion order, so entries keep the file's order and
                // the first item wins for a repeated key.
                LinkedHashMap<String, ObservedEntry> seen = new LinkedHashMap<>();
                try {
                    // An exception from reading or parsing is caught below, leaving seen with only
                    // the entries added before it; null or empty text leaves it empty.
                    String text = StatusProvider.readItemsJson(context);
                    if (text != null && !text.isEmpty()) {
                        JSONArray items = new JSONObject(text).optJSONArray("items");
                        if (items != null) {
                            // 最多收集 200 个不重复的 key
                            for (int i = 0; i < items.length() && seen.size() < 200; i++) {
                                JSONObject item = items.optJSONObject(i);
                                if (item != null) {
                                    String key = item.optString("key", null);
                                    // Non-object items, items without a non-empty key and repeats
                                    // of an earlier key are skipped; e.g. keys a, a, b give two
                                    // entries, a from the first item. A missing group or source
                                    // becomes null and a missing count 0.
                                    if (key != null && !key.isEmpty() && !seen.containsKey(key)) {
                                        seen.put(key,
                                                new ObservedEntry(key, item.optString("group", null),
                                                        item.optString("source", null), item.optInt("count", 0)));
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.w("RaldeTo", "load observed experiments failed", e);
                }
                // seen may be empty here after a failure, while saved is whatever loadForceMap
                // returned.
                return new MapPair(saved, seen);
            }
            default: {
                HomeCustomizeFragment fragment = (HomeCustomizeFragment) this.fragment;
                Context context = this.context;
                fragment.configManager.refreshBinding();
                // available is sampled right after the refresh; the three set reads below run
                // whatever its value is.
                boolean available = fragment.configManager.binding != null;
                RemoteConfigManager store = fragment.configManager;
                Set blockFilters = store.readStringSet("home_blocks_filter");
                Set topChannels = fragment.configManager.readStringSet("top_channels_keep");
                Set bottomNav = fragment.configManager.readStringSet("bottom_nav_keep");
                boolean hasBackground;
                try {
                    // A background counts only if the saved file exists and is non-empty.
                    File file = MineBackgroundHelper.findSavedImage(context);
                    hasBackground = file != null && file.isFile() && file.length() > 0L;
                } catch (Throwable e) {
                    Log.w("RaldeTo", "check mine background failed", e);
                    hasBackground = false;
                }
                return new HomeState(available, blockFilters, topChannels, bottomNav, hasBackground);
            }
        }
    }
}
