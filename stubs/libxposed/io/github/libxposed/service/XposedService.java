/*
 * Stand-in for libxposed service API 101's XposedService: the framework as the module app sees it.
 * It answers from the XposedFramework that bound it.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import io.github.libxposed.framework.XposedFramework;

import java.util.ArrayList;
import java.util.List;

public final class XposedService {

    private final XposedFramework framework;

    public XposedService(XposedFramework framework) {
        this.framework = framework;
    }

    public int getApiVersion() {
        return XposedFramework.API_VERSION;
    }

    public long getFrameworkProperties() {
        return framework.getFrameworkProperties();
    }

    public List<String> getScope() {
        return new ArrayList<>(framework.scope());
    }

    public List<HookedTarget> getRunningTargets() {
        List<HookedTarget> targets = new ArrayList<>();
        for (String process : framework.runningProcesses()) {
            targets.add(new HookedTarget(process));
        }
        return targets;
    }

    public SharedPreferences getRemotePreferences(String group) {
        return framework.getRemotePreferences(group);
    }
}
