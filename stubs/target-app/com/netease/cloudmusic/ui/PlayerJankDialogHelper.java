/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;

/** Dialogs on playback errors. */
public class PlayerJankDialogHelper {
    public int shown;

    public void showPlayJankNetErrorDialog(Context context) {
        shown++;
    }

    public void showNMCacheIOErrorDialog(Context context) {
        shown++;
    }
}
