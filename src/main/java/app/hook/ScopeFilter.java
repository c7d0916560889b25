/*
 * Predicate over pairs of experiment key and group name. A pair passes when ExperimentFilter does
 * not block the key, the key is in ExperimentFilter.keySet or in this filter's allowed set, and
 * the group passes isGroupName. Blocking is checked first, so a blocked key fails even if it is
 * listed in allowed.
 */
package app.hook;

import java.util.HashSet;
import java.util.function.BiPredicate;

public final class ScopeFilter implements BiPredicate {
    public final HashSet allowed;

    public ScopeFilter(HashSet allowed) {
        this.allowed = allowed;
    }

    @Override
    public boolean test(Object keyObject, Object groupObject) {
        String key = (String) keyObject;
        String value = (String) groupObject;
        if (ExperimentFilter.isBlocked(key)) {
            return false;
        }
        // A null key skips the keySet lookup, and allowed.contains(null) decides that part
        // instead.
        return (key != null && ExperimentFilter.keySet.contains(key) || allowed.contains(key))
                && ExperimentFilter.isGroupName(value);
    }
}
