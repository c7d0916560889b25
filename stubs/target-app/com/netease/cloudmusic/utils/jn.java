/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.utils;

/** App switches: autoplay and the pendant. */
public class jn {
    public boolean m0() {
        return true;
    }

    public boolean L() {
        return true;
    }
}
