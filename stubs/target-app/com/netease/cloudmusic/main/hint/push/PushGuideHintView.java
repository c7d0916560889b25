/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.main.hint.push;

/** The push permission hint; says whether it showed. */
public class PushGuideHintView {
    public boolean maybeDisplayHint() {
        return true;
    }
}
