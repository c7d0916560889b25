/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.ad.meta;

public class AdInfo {
    public final String id;

    public AdInfo(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
