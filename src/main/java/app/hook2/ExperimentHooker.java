/*
 * Intercepts calls that look up an experiment config by the name passed as the first argument, and
 * observes which group each call returned. When the real call returns null and a forced group
 * exists for that name, it returns a synthesized config instead. Mode 0 installs a fresh
 * per-thread visited set around the original call, so nested lookups made during it can reach that
 * set through threadLocalState. The earlier set is restored afterwards. Any other mode reads the
 * thread-local set instead of creating one.
 */
package app.hook2;

import android.util.Log;

import com.raldeto.app.RaldeToModule;

import io.github.libxposed.api.XposedInterface;

import java.util.HashSet;
import java.util.Set;

public final class ExperimentHooker implements XposedInterface.Hooker {

  /**
   * 0 selects the branch that owns the thread-local visited set; any other value uses whatever set
   * is already installed on the thread.
   */
  public final int arg;

  public final RaldeToModule module;
  public final ClassLoader loader;

  public ExperimentHooker(RaldeToModule module, ClassLoader loader, int arg) {
    this.arg = arg;
    this.module = module;
    this.loader = loader;
  }

  public Object intercept(XposedInterface.Chain chain) {
    int val = arg;
    return switch (val) {
      case 0 -> {
        RaldeToModule module = this.module;
        ClassLoader loader = this.loader;
        Object result;
        String abTestName = null;
        HashSet<String> visited = new HashSet<>();
        ThreadLocal<HashSet<String>> threadLocalState = AbTestHooks.threadLocalState;
        // Saved so that a re-entrant call on the same thread restores the outer caller's set
        // instead of discarding it.
        HashSet<String> previousVisited = threadLocalState.get();
        threadLocalState.set(visited);
        try {
          result = chain.proceed();
        } finally {
          // With no earlier set the slot is removed rather than set to null, so nothing stays
          // attached to the thread.
          if (previousVisited == null) {
            threadLocalState.remove();
          } else {
            threadLocalState.set(previousVisited);
          }
        }
        // The name is read after proceed; if argument 0 is absent or not a String, abTestName
        // stays null and is passed on as null.
        try {
          Object arg0 = chain.getArg(0);
          if (arg0 instanceof String) {
            abTestName = (String) arg0;
          }
        } catch (Throwable ignored) {
        }
        try {
          // Only a null result can be replaced; a non-null result is observed with the group read
          // from it and returned unchanged.
          if (result == null) {
            String group = AbTestHooks.lookupForcedGroup(abTestName);
            if (group != null) {
              Object config = AbTestHooks.synthesizeConfig(module, loader, abTestName, group);
              if (config != null) {
                AbTestHooks.logForceKey(module, abTestName, group);
                // Tagged libra when the config is an instance of libraConfigClass, otherwise old;
                // a null libraConfigClass also gives old.
                AbTestHooks.observe(module, abTestName, group, (AbTestHooks.libraConfigClass != null && AbTestHooks.libraConfigClass.isInstance(config)) ? "libra" : "old", visited);
                yield config;
              }
            }
          }
          else {
            AbTestHooks.observe(module, abTestName, AbTestHooks.readGroup(result), (AbTestHooks.libraConfigClass != null && AbTestHooks.libraConfigClass.isInstance(result)) ? "libra" : "old", visited);
          }
        } catch (Throwable error) {
          // Observation errors are logged and swallowed, so the caller still receives the original
          // result, even a null one.
          module.log(Log.WARN, "RaldeTo", "ABTEST observe error checkExperiment: " + error.getMessage());
        }
        yield result;
      }
      default -> {
        RaldeToModule module = this.module;
        ClassLoader loader = this.loader;
        // No visited set is installed here; observe receives the one an enclosing mode-0 call put
        // on this thread, if any.
        Object result = chain.proceed();
        String abTestName = null;
        try {
          Object arg0 = chain.getArg(0);
          if (arg0 instanceof String) {
            abTestName = (String) arg0;
          }
        } catch (Throwable ignored) {
        }
        try {
          if (result == null) {
            String group = AbTestHooks.lookupForcedGroup(abTestName);
            if (group != null) {
              Object config = AbTestHooks.synthesizeConfig(module, loader, abTestName, group);
              if (config != null) {
                AbTestHooks.logForceKey(module, abTestName, group);
                // Every result from this mode is tagged model, whatever its class.
                AbTestHooks.observe(module, abTestName, group, "model", AbTestHooks.threadLocalState.get());
                yield config;
              }
            }
          }
          else {
            AbTestHooks.observe(module, abTestName, AbTestHooks.readGroup(result), "model", AbTestHooks.threadLocalState.get());
          }
        } catch (Throwable error) {
          module.log(Log.WARN, "RaldeTo", "ABTEST observe error b#x: " + error.getMessage());
        }
        yield result;
      }
    };
  }
}
