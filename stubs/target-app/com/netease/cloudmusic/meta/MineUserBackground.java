/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.meta;

/** The mine page's background model. */
public class MineUserBackground {
    public final Boolean custom;
    public final String picture;

    public MineUserBackground(Boolean custom, String picture, boolean animated, Long time) {
        this.custom = custom;
        this.picture = picture;
    }
}
