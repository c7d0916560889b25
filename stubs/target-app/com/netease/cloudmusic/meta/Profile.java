/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.meta;

import com.netease.cloudmusic.meta.virtual.UserBackgroundInfo;

/** The signed-in user's profile. */
public class Profile {
    public UserBackgroundInfo userBackgroundInfo;
    public MineUserBackground mineUserBackground;

    public void setUserBackgroundInfo(UserBackgroundInfo info) {
        userBackgroundInfo = info;
    }

    public void setMineUserBackground(MineUserBackground background) {
        mineUserBackground = background;
    }
}
