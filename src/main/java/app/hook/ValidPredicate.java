/*
 * Predicate over pairs of experiment key and group that ignores the key and accepts any pair whose
 * group passes ExperimentFilter.isGroupName; unlike ScopeFilter, it makes no key checks.
 */
package app.hook;

import java.util.function.BiPredicate;

public final class ValidPredicate implements BiPredicate {
    @Override
    public boolean test(Object keyObject, Object groupObject) {
        String key = (String) keyObject;
        String value = (String) groupObject;
        return ExperimentFilter.isGroupName(value);
    }
}
