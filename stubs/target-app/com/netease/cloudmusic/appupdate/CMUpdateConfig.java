/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.appupdate;

/** The update config the server sent: a new version is out. */
public class CMUpdateConfig {
    public boolean hasNewVersion() {
        return true;
    }
}
