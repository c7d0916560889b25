/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.abtest2;

import java.util.Map;

/** An experiment's assignment from the newer A/B service. */
public class LibraABTestConfig extends ABTestConfig {
    public String log;
    public Map<String, Object> expInfo;
    public long timestamp;

    @Override
    public String getGroupKeys() {
        return abtestgroup;
    }
}
