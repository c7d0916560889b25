/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.abtest2;

import java.util.Map;

/** The experiments this user is in, as the server assigned them. */
public class ABTestManagerImpl {
    public final Map<String, String> assigned;

    public ABTestManagerImpl(Map<String, String> assigned) {
        this.assigned = assigned;
    }

    /** The experiment's assignment, or null when the user is not in it. */
    public ABTestConfig checkExperiment(String name, boolean report) {
        String group = assigned.get(name);
        if (group == null) {
            return null;
        }
        ABTestConfig config = new ABTestConfig();
        config.abtestname = name;
        config.abtestgroup = group;
        config.status = 1;
        return config;
    }
}
