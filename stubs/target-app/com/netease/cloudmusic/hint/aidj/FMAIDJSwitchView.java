/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.hint.aidj;

/** The FM AI DJ switch hint. */
public class FMAIDJSwitchView {
    public boolean shown;

    public void maybeDisplayHint() {
        shown = true;
    }
}
