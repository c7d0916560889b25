/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.strategy.meta;

/** Whether to autoplay on start and in the feed. */
public class AutoPlayConfig {
    public final boolean onStart;
    public final boolean inFeed;

    public AutoPlayConfig(boolean onStart, boolean inFeed) {
        this.onStart = onStart;
        this.inFeed = inFeed;
    }

    @Override
    public String toString() {
        return "AutoPlayConfig(" + onStart + ", " + inFeed + ")";
    }
}
