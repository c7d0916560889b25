/*
 * Wraps a hook in an ExperimentHooker shifted by the negated offset base, but returns
 * PositionTracker hooks as they are.
 */
package app.font.compat;

public final class OffsetWrapper {
    public final ViewLifecycleHook offset;

    public OffsetWrapper(ViewLifecycleHook offset) {
        this.offset = offset;
    }

    public StartupGroupHooker wrap(final StartupGroupHooker originalHook) {
        if (originalHook instanceof PositionTracker) {
            return originalHook;
        }
        return new ExperimentHooker(-offset.getOffsetBase(), originalHook);
    }

}
