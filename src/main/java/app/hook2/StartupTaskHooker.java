/*
 * Changes four methods of startup tasks whose identity `HookHelper.isTargetTask` finds in
 * `blockedTasks`, with the mode chosen by `caseId`. Case 0 answers false for matched tasks without
 * calling the original. Case 1 runs the original and then raises the priority it returns. Case 2
 * runs the original and only records that a matched task ran. The default case skips the original
 * and returns null. Unmatched tasks, and any error in the matching step, fall through to the
 * original result via `proceedLogged`.
 */
package app.hook2;

import android.util.Log;

import com.raldeto.app.RaldeToModule;
import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;

import java.util.Set;

public final class StartupTaskHooker implements XposedInterface.Hooker {
          public final RaldeToModule module;
          public final HookTarget feature;
          public final Set<String> blockedTasks;
          public final int caseId;

    public StartupTaskHooker(RaldeToModule module, HookTarget feature, Set<String> blockedTasks, int caseId) {
        this.caseId = caseId;
        this.module = module;
        this.feature = feature;
        this.blockedTasks = blockedTasks;
    }

    @Override
    public final Object intercept(XposedInterface.Chain chain) throws Throwable {

        switch (this.caseId) {
            case 0:
                try {
                    // The task name is read before the check so it can go into the hit message. If
                    // either call throws, the error is logged and the original method runs.
                    String taskName = HookHelper.taskNameOf(chain.getThisObject());
                    if (HookHelper.isTargetTask(chain.getThisObject(), this.blockedTasks)) {
                        HookHelper.recordHitTagged(this.module, this.feature, "StartupTask.runOnUIThread", "StartupTask.runOnUIThread -> false " + taskName);
                        return Boolean.FALSE;
                    }
                } catch (Throwable t) {
                    this.module.log(Log.ERROR, "RaldeTo", this.feature.id + " intercept error StartupTask#runOnUIThread", t);
                }
                return HookHelper.proceedLogged(this.module, this.feature, "StartupTask#runOnUIThread", chain);
            case 1:
                // The original runs first, so its priority is the base for the raised value.
                Object priority = HookHelper.proceedLogged(this.module, this.feature, "StartupTask#priority", chain);
                try {
                    String taskName = HookHelper.taskNameOf(chain.getThisObject());
                    if (HookHelper.isTargetTask(chain.getThisObject(), this.blockedTasks)) {
                        // A result that is not a `Number` counts as 0 and so becomes 1000.
                        int prio = priority instanceof Number ? ((Number) priority).intValue() : 0;
                        // The threshold is `Integer.MAX_VALUE` minus 1000, so adding 1000 cannot
                        // overflow. Example: 5 becomes 1005, while 2147483000 is clamped to
                        // `Integer.MAX_VALUE`.
                        int newPriority = prio < 2147482647 ? prio + 1000 : Integer.MAX_VALUE;
                        HookHelper.recordHitTagged(this.module, this.feature, "StartupTask.priority", "StartupTask.priority " + prio + " -> " + newPriority + " " + taskName);
                        return newPriority;
                    }
                } catch (Throwable t) {
                    this.module.log(Log.ERROR, "RaldeTo", this.feature.id + " intercept error StartupTask#priority", t);
                }
                // On no match or on any error, the untouched original priority is returned.
                return priority;
            case 2:
                Object resultC = HookHelper.proceedLogged(this.module, this.feature, "StartupTask#runOnStage", chain);
                try {
                    String taskName = HookHelper.taskNameOf(chain.getThisObject());
                    if (HookHelper.isTargetTask(chain.getThisObject(), this.blockedTasks)) {
                        // Only recorded here; the original return value is kept whether or not the
                        // task matched.
                        HookHelper.recordHitTagged(this.module, this.feature, "StartupTask.runOnStage", "StartupTask.runOnStage kept " + resultC + " " + taskName);
                    }
                } catch (Throwable t) {
                    this.module.log(Log.ERROR, "RaldeTo", this.feature.id + " intercept error StartupTask#runOnStage", t);
                }
                return resultC;
            default:
                try {
                    String taskName = HookHelper.taskNameOf(chain.getThisObject());
                    if (HookHelper.isTargetTask(chain.getThisObject(), this.blockedTasks)) {
                        HookHelper.recordHitTagged(this.module, this.feature, "StartupTask.degradeInit", "StartupTask.degradeInit skipped " + taskName);
                        // Returning null skips the original method entirely for matched tasks.
                        return null;
                    }
                } catch (Throwable t) {
                    this.module.log(Log.ERROR, "RaldeTo", this.feature.id + " intercept error StartupTask#degradeInit", t);
                }
                return HookHelper.proceedLogged(this.module, this.feature, "StartupTask#degradeInit", chain);
        }
    }
}
