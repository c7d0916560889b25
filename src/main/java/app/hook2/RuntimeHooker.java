/*
 * Holds several unrelated interceptors, chosen by arg, and each one reads owner and extra as a
 * different type. Mode 0 answers a group getter with a forced group for the receiver's abtestname
 * field. Mode 1 swaps the first argument for a config model built from backgroundPicUri. Mode 2
 * submits HookInstallTask on RuntimeHooks.executor while runtimeInstalled is unset. Mode 3 makes
 * StartupTask.needExecute return false for blacklisted tasks. Other values hide and remove a tab
 * whose title ChannelTabFilter lists as removed, after the original call has run.
 */
package app.hook2;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.raldeto.app.RaldeToModule;

import app.hook.HookTarget;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RuntimeHooker implements XposedInterface.Hooker {

  public final int arg;

  /**
   * Type depends on arg: RaldeToModule in modes 0 and 3, a config Class in mode 1, a ClassLoader
   * in mode 2, an XposedModule otherwise.
   */
  public final Object owner;
  /**
   * Type depends on arg: a log label in mode 0 and the default mode, an XposedModule in modes 1
   * and 2, the blacklist HashSet in mode 3.
   */
  public final Object extra;

  public RuntimeHooker(Object owner, int arg, Object extra) {
    this.arg = arg;
    this.owner = owner;
    this.extra = extra;
  }

  public Object intercept(XposedInterface.Chain chain) {
    int val = arg;
    return switch (val) {
      case 0 -> {
        RaldeToModule mod = (RaldeToModule) owner;

        Object result = null;
        try {
          Object self = chain.getThisObject();
          String name = null;
          if (self != null) {
            try {
              // The experiment name is read reflectively from abtestname; any failure leaves name
              // null, which is still passed to lookupForcedGroup.
              java.lang.reflect.Field field = HookHelper.findField(self.getClass(), "abtestname");
              if (field != null) {
                field.setAccessible(true);
                Object value = field.get(self);
                if (value instanceof String) name = (String) value;
              }
            } catch (Throwable ignored) {
            }
          }
          String group = AbTestHooks.lookupForcedGroup(name);
          result = group;
          // A non-null forced group is returned without calling the original method; otherwise, or
          // after an error, the original runs.
          if (result != null) {
            AbTestHooks.logForceKey(mod, name, group);
            yield result;
          }
        } catch (Throwable error) {
          mod.log(Log.WARN, "RaldeTo", "ABTEST force error " + extra + ": " + error.getMessage());
        }

        result = chain.proceed();
        yield result;
      }
      case 1 -> {


        List<Object> args = chain.getArgs();
        if (!args.isEmpty()) {
          
          // Requires a public constructor (Boolean, String, boolean, Long), called as (true,
          // backgroundPicUri(), false, now); if it is missing or throws, the call proceeds with
          // its original arguments.
          Class<?> configClass = (Class<?>) owner;
          Object model = null;
          try {
            Constructor<?> ctor = configClass.getConstructor(Boolean.class, String.class, boolean.class, Long.class);
            model = ctor.newInstance(true, MineBackgroundHelper.backgroundPicUri(), false, System.currentTimeMillis());
          } catch (Throwable ignored) {
          }

          if (model != null) {
            // Only the first argument is replaced; the rest pass through in their original order.
            Object[] newArgs = args.toArray();
            newArgs[0] = model;
            HookHelper.recordHit((XposedModule) extra, HookTarget.MINE_BACKGROUND, "injected fullScreen (mine model)");
            yield chain.proceed(newArgs);
          }
        }
        yield chain.proceed();
      }
      case 2 -> {


        XposedModule mod = (XposedModule) extra;
        ClassLoader loader = (ClassLoader) owner;

        try {
          Object self = chain.getThisObject();
          if (self != null) {
            // The class loader that defined the receiver's class is preferred over the one
            // supplied, and is used when it is non-null.
            ClassLoader c = self.getClass().getClassLoader();
            if (c != null) loader = c;
          }
        } catch (Throwable error) {
          HookHelper.logError(mod, "runtime hooks bootstrap failed", error);
        }

        // Once runtimeInstalled is set, dispatch is skipped; until then every call submits another
        // task, and counter counts each successful submission.
        if (RuntimeHooks.runtimeInstalled.get()) {
          yield chain.proceed();
        }

        try {
          RuntimeHooks.executor.submit(new HookInstallTask(
            mod,
            loader,
            5
          ));
          RuntimeHooks.counter.incrementAndGet();
        } catch (Throwable error) {
          HookHelper.logError(mod, "runtime hooks dispatch failed", error);
        }
        yield chain.proceed();
      }
      case 3 -> {


        RaldeToModule mod = (RaldeToModule) owner;
        HookTarget hook = HookTarget.STARTUP_BLOCKLIST;
        HashSet<String> blacklist = (HashSet<String>) extra;

        try {
          Object self = chain.getThisObject();


          String className = null;
          String taskName = null;
          if (self != null) {
            className = self.getClass().getSimpleName();
            Object value = HookHelper.invokeMethodNoArgs("taskName", self);
            if (value != null) taskName = value.toString();
          }

          // Matches either the taskName() result or the simple class name, so a blacklist entry
          // may use either form.
          boolean blocked = (taskName != null && blacklist.contains(taskName)) || (className != null && blacklist.contains(className));


          // isProtectedTask is checked on both names, and a hit on either keeps the task running
          // even when it is blacklisted.
          if (blocked && !HookHelper.isProtectedTask(taskName) && !HookHelper.isProtectedTask(className)) {
            HookHelper.recordHit(mod, hook, "StartupTask.needExecute blocked " + (taskName == null ? className : taskName));
            // FALSE is returned without running the original; any error falls through to the
            // original call.
            yield Boolean.FALSE;
          }
        } catch (Throwable error) {
          mod.log(Log.ERROR, "RaldeTo", "PV-03 intercept error StartupTask#needExecute", error);
        }
        yield chain.proceed();
      }
      default -> {
        // The original call always runs first and its result is returned unchanged; the filtering
        // after it only has side effects, and its errors are logged.
        Object result = chain.proceed();
        try {

          if (ChannelTabFilter.filtering) {
          
            List<Object> args = chain.getArgs();
            if (args != null && !args.isEmpty() && args.get(0) != null) {
              Object item = args.get(0);
              String title = null;
              if (item != null) {
                // The title is the first non-null result of t(), o(), then getText(), trimmed.
                Object text = HookHelper.invokeMethodNoArgs("t", item);
                if (text == null) text = HookHelper.invokeMethodNoArgs("o", item);
                if (text == null) text = HookHelper.invokeMethodNoArgs("getText", item);
                if (text != null) title = text.toString().trim();
              }

              // compareAndSet ensures this notice is logged only once while resetWarned stays
              // true.
              if (title == null && ChannelTabFilter.resetWarned.compareAndSet(false, true)) {
                HookHelper.logNotice((XposedModule) owner, "UI-04 " + extra + " could not resolve tab title (t/o/getText); addTab fallback cannot match removed titles");
              }


              boolean matched;
              if (ChannelTabFilter.filtering && title != null) {
                Set<String> removedTitles = ChannelTabFilter.removedTitles;
                synchronized (removedTitles) {
                  matched = removedTitles.contains(title);
                }
              } else {
                matched = false;
              }

              if (matched) {
                Object self = chain.getThisObject();
                


                // Identity check: acts only on the instance held in tabLayoutRef, so every other
                // tab layout is left alone.
                boolean owned = self != null && ChannelTabFilter.tabLayoutRef.get() == self;
                if (owned) {
                  Object countObj = HookHelper.invokeMethodNoArgs("getTabCount", self);
                  int count = countObj instanceof Number ? ((Number) countObj).intValue() : 0;

                  // Removal needs more than one tab, so a single remaining tab is kept; a
                  // non-numeric getTabCount counts as 0 and skips removal.
                  if (count > 1) {
                    
                    boolean viewHidden = false;
                    try {
                      // The tab's view is read from field r, then hidden, disabled and detached
                      // from its parent before removeTab; viewHidden records for the log whether
                      // that succeeded.
                      java.lang.reflect.Field rField = HookHelper.findField(item.getClass(), "r");
                      if (rField != null) {
                        rField.setAccessible(true);
                        Object rawView = rField.get(item);
                        if (rawView instanceof View) {
                          View view = (View) rawView;
                          view.setVisibility(View.GONE);
                          view.setClickable(false);
                          view.setEnabled(false);
                          ViewParent parent = view.getParent();
                          if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
                          viewHidden = true;
                        }
                      }
                    } catch (Throwable ignored) {
                    }

                  
                    boolean removed = ChannelTabFilter.invokeRemoveTab(self, item);
                    if (removed) {
                      HookHelper.recordHit((XposedModule) owner, HookTarget.TOP_CHANNELS, extra + " removed pre-created '" + title + "' (view=" + viewHidden + ")");
                    }
                    else if (ChannelTabFilter.fallbackWarned.compareAndSet(false, true)) {
                      HookHelper.logNotice((XposedModule) owner, "UI-04 " + extra + " could not remove tab '" + title + "' (view=" + viewHidden + ")");
                    }
                  }
                }
              }
            }
          }
        } catch (Throwable error) {
          HookHelper.logError((XposedModule) owner, "UI-04 intercept error MusicTabLayout#" + extra, error);
        }
        yield result;
      }
    };
  }
}
