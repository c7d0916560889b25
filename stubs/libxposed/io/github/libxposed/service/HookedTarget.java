/*
 * Stand-in for libxposed service's HookedTarget: one running process that the framework loaded the
 * module into.
 */
package io.github.libxposed.service;

public final class HookedTarget {

    private final String processName;

    public HookedTarget(String processName) {
        this.processName = processName;
    }

    public String getProcessName() {
        return processName;
    }
}
