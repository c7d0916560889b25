/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.vh;

import android.view.ViewGroup;

import com.netease.cloudmusic.meta.virtual.UserBackgroundInfo;

/** Shows the user's background behind the mine page's header. */
public class MyMusicProfileHeaderBgViewHolderManager {
    /** The background's container. */
    public final ViewGroup a;
    /** A custom (full-screen) background is active. */
    public boolean b;

    public MyMusicProfileHeaderBgViewHolderManager(ViewGroup container) {
        a = container;
    }

    public void e(UserBackgroundInfo info) {
        b = info != null && info.validType == 4;
    }

    public void onResume() {
    }

    /** The background's type. */
    public Integer c() {
        return b ? 4 : 0;
    }
}
