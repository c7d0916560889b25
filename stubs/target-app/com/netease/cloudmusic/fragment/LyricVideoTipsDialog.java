/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.fragment;

/** The lyric video tips. */
public class LyricVideoTipsDialog {
    public boolean shown;

    public void oc() {
        shown = true;
    }
}
