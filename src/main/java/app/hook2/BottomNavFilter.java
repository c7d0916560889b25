package app.hook2;

import app.hook.HookTarget;
import app.hook.RemoteConfig;

import io.github.libxposed.api.XposedModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 底栏标签过滤：保留首个非空标签，以及 code 或 title 命中 bottom_nav_keep 的标签；
 * 没有任何标签命中时保留原列表。
 */
public abstract class BottomNavFilter {

    public static final AtomicBoolean warned = new AtomicBoolean(false);

    public static final ConcurrentHashMap<String, String> lastSignatures =
            new ConcurrentHashMap<>();

    public static List<?> filterTabs(XposedModule module, RemoteConfig config, List<?> tabList, String tag) {
        Set<String> keep = config.getKeepList("bottom_nav_keep");
        if (tabList != null && keep != null && !keep.isEmpty()) {
            boolean hasMatch = false;
            for (Object tab : tabList) {
                if (matchesTab(tab, keep)) {
                    hasMatch = true;
                    break;
                }
            }
            if (hasMatch) {
                ArrayList<Object> filtered = new ArrayList<>(tabList.size());
                boolean keptFirst = false;
                for (Object tab : tabList) {
                    if (tab == null) {
                        continue;
                    }
                    if (!keptFirst || matchesTab(tab, keep)) {
                        filtered.add(tab);
                        keptFirst = true;
                    }
                }

                List<?> result;
                if (filtered.size() == tabList.size()) {
                    result = tabList;
                } else {
                    result = filtered;
                }
                if (result == tabList) {
                    return tabList;
                }
                // Only report when the resulting tab set differs from the last one seen for this tag
                String signature = "";
                if (result != null && !result.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (Object item : result) {
                        if (item == null) {
                            sb.append("\\u0000|");
                            continue;
                        }
                        Object code = HookHelper.invokeMethodNoArgs("getTabCode", item);
                        if (code == null) {
                            code = HookHelper.invokeMethodNoArgs("g", item);
                        }
                        String codeString = code == null ? "" : code.toString().trim();
                        sb.append(codeString).append(':');
                        Object title = HookHelper.invokeMethodNoArgs("getTabTitle", item);
                        if (title == null) {
                            title = HookHelper.invokeMethodNoArgs("i", item);
                        }
                        String titleString = title == null ? "" : title.toString().trim();
                        sb.append(titleString).append('|');
                    }
                    signature = sb.toString();
                }
                if (!signature.equals(lastSignatures.put(tag, signature))) {
                    String hitMsg = tag + " filtered from " + tabList.size() + " to " + result.size() + " tabs";
                    HookHelper.recordHit(module, HookTarget.BOTTOM_NAV, hitMsg);
                }
                return result;
            } else {
                if (keep != null && !keep.isEmpty() && tabList != null && !tabList.isEmpty()) {
                    for (Object tab : tabList) {
                        if (matchesTab(tab, keep)) {
                            return tabList;
                        }
                    }
                    if (warned.compareAndSet(false, true)) {
                        String warnMsg = "UI-05 " + tag + ": no tab matched bottom_nav_keep; fail-open, keeping original list";
                        HookHelper.logNotice(module, warnMsg);
                    }
                }
                return tabList;
            }
        } else {
            return tabList;
        }
    }

    public static boolean matchesTab(Object tab, Set<String> keep) {
        if (tab == null || keep.isEmpty()) {
            return false;
        } else {
            String code = HookHelper.firstNonEmptyString(tab, "getTabCode", "g");
            if (code == null || !keep.contains(code)) {
                String title = HookHelper.firstNonEmptyString(tab, "getTabTitle", "i");
                if (title == null || !keep.contains(title)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }
}
