/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.core.statistic;

import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;

/** Sends statistics and APM data. */
public class StatisticImpl {
    public final List<String> sent = new ArrayList<>();

    public void logApm(JSONObject data) {
        sent.add("apm");
    }

    public void forceApmUpload() {
        sent.add("apm upload");
    }

    public void log(String event, Object[] params) {
        sent.add(event);
    }

    public void logJSON(String event, JSONObject data) {
        sent.add(event);
    }
}
