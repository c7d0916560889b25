/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.appupdate;

/** Update checks: whether to prompt for the new version. */
public class d {
    public boolean B() {
        return true;
    }

    public boolean I() {
        return true;
    }
}
