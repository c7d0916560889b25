/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.fragment;

/** Hosts the mine page. */
public class MyMusicProxyFragment {
    /** Whether the page shows a custom background. */
    public boolean kc() {
        return false;
    }
}
