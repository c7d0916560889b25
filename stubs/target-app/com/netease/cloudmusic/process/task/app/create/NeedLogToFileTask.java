/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.process.task.app.create;

import com.netease.cloudmusic.core.startup.StartupTask;

/** Writes the log to a file. */
public class NeedLogToFileTask extends StartupTask {
    public boolean ran;

    public NeedLogToFileTask() {
        super("NeedLogToFileTask");
    }

    public void init() {
        ran = true;
    }
}
