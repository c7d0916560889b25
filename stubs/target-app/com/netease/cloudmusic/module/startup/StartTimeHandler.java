/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.startup;

import java.util.ArrayList;
import java.util.List;

/** Delays the start page and actions after a cold start. */
public class StartTimeHandler {
    public final List<String> delayed = new ArrayList<>();

    public boolean isNeedDelayStart() {
        return true;
    }

    public long getStartAppRedPageDelayTime(String page) {
        return 3000L;
    }

    /** Queues the action until the start delay is over. */
    public void checkDelayDoAction(Runnable action, String page) {
        delayed.add(page);
    }
}
