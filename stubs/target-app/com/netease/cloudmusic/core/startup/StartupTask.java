/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.core.startup;

/** A task run at start, by name. */
public class StartupTask {
    public final String name;
    public boolean degraded;

    public StartupTask(String name) {
        this.name = name;
    }

    public String taskName() {
        return name;
    }

    public boolean needExecute() {
        return true;
    }

    public boolean runOnUIThread() {
        return true;
    }

    public int priority() {
        return 5;
    }

    public int runOnStage() {
        return 1;
    }

    public void degradeInit() {
        degraded = true;
    }
}
