/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.process.task.app.create;

import com.netease.cloudmusic.core.startup.StartupTask;

/** Uploads the advertising id at start. */
public class AdOaidUploadTask extends StartupTask {
    public boolean ran;

    public AdOaidUploadTask() {
        super("AdOaidUploadTask");
    }

    public void init() {
        ran = true;
    }
}
