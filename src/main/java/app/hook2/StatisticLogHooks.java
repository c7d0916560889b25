package app.hook2;

import androidx.annotation.NonNull;

import com.raldeto.app.RaldeToModule;
import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Observers for {@code StatisticImpl#log} and {@code #logJSON}: every call is
 * counted and recorded as a hit on the statistic hook target.
 */
public abstract class StatisticLogHooks {


    /**
     * Number of calls seen by {@link #logObserved}.
     */
    public static final AtomicInteger logCount = new AtomicInteger(0);

    public static void logObserved(
        @NonNull RaldeToModule module,
        @NonNull XposedInterface.Chain chain
    ) {
        // Each call gets a unique count even when calls arrive on several threads.
        int count = logCount.incrementAndGet();
        // Only the first 100 calls carry the first argument in the label.
        String humanLabel;
        // Example: the 100th call is labelled "(100/100)", and the 101st gets the plain
        // "StatisticImpl.log".
        if (count <= 100) {
            List<Object> args = chain.getArgs();
            // A null argument list, an empty list or a null first argument all give "unknown".
            String arg = (args != null && !args.isEmpty() && args.get(0) != null)
                ? args.get(0).toString() : "unknown";
            humanLabel = "observe log <" + arg + "> (" + count + "/100)";
        } else {
            humanLabel = "StatisticImpl.log";
        }

        // Every call is recorded, whatever its count; only the label changes.
        HookHelper.recordHitTagged(
            module, HookTarget.STATISTIC_LOG, "StatisticImpl.log", humanLabel
        );
    }

    /** Number of calls seen by {@link #logJsonObserved}. */
    public static final AtomicInteger logJsonCount = new AtomicInteger(0);

    public static void logJsonObserved(
        @NonNull RaldeToModule module,
        @NonNull XposedInterface.Chain chain
    ) {
        // Same 100-call labelling as logObserved, with a separate counter.
        int count = logJsonCount.incrementAndGet();
        String humanLabel;
        if (count <= 100) {
            List<Object> args = chain.getArgs();
            String arg = (args != null && !args.isEmpty() && args.get(0) != null)
                ? args.get(0).toString() : "unknown";
            humanLabel = "observe logJSON <" + arg + "> (" + count + "/100)";
        } else {
            humanLabel = "StatisticImpl.logJSON";
        }
        HookHelper.recordHitTagged(
            module, HookTarget.STATISTIC_LOG, "StatisticImpl.logJSON", humanLabel
        );
    }

    public static final AtomicInteger spareCount = new AtomicInteger(0);
}
