/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.abtest2;

import java.util.Map;

/** An experiment's assignment: its name and group. */
public class ABTestConfig {
    public String abtestname;
    public String abtestgroup;
    public int status;
    public Map<String, String> clientConfig;

    public String getGroupKeys() {
        return abtestgroup;
    }
}
