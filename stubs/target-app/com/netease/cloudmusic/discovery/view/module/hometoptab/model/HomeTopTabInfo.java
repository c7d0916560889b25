/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.discovery.view.module.hometoptab.model;

/** A channel tab at the top of the home page. */
public class HomeTopTabInfo {
    public final String title;

    public HomeTopTabInfo(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getCanDelete() {
        return Boolean.FALSE;
    }

    public Boolean getCanDrag() {
        return Boolean.FALSE;
    }

    @Override
    public String toString() {
        return title;
    }
}
