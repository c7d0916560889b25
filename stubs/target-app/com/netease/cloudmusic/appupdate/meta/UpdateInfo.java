/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.appupdate.meta;

/** The new version's update info. */
public class UpdateInfo {
    public Boolean getNeedPopUp() {
        return Boolean.TRUE;
    }

    public Boolean getForceUpdate() {
        return Boolean.TRUE;
    }
}
