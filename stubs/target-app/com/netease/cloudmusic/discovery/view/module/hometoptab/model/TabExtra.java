/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.discovery.view.module.hometoptab.model;

import java.util.List;

/** The home page's channel tabs. */
public class TabExtra {
    public final List<HomeTopTabInfo> channels;

    public TabExtra(List<HomeTopTabInfo> channels) {
        this.channels = channels;
    }

    public List<HomeTopTabInfo> getNowChannelItems() {
        return channels;
    }
}
