/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.process.task.app.create;

/** Reports ad deep-link exposure at startup. */
public class AdExposureDeeplinkTask {
    public boolean ran;

    public void init() {
        ran = true;
    }
}
