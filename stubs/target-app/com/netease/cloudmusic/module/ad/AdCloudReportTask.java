/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.ad;

/** Sends ad monitoring reports; true once the report is done with. */
public class AdCloudReportTask {
    public int requestsSent;

    public boolean execute() {
        requestsSent++;
        return false;
    }
}
