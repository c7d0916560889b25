/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.startup;

import java.util.Map;

/** Experiments read at start. */
public class StartupABManager {
    public final Map<String, String> assigned;

    public StartupABManager(Map<String, String> assigned) {
        this.assigned = assigned;
    }

    public String getGroup(String name) {
        return assigned.get(name);
    }
}
