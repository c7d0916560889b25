/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.meta;

/** A banner of the home page. */
public class Banner {
    public final boolean ad;

    public Banner(boolean ad) {
        this.ad = ad;
    }

    public boolean isAdBanner() {
        return ad;
    }
}
