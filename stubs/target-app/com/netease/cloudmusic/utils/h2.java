/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.utils;

import android.content.ClipData;
import android.content.Context;

/** Reads the clipboard. */
public class h2 {
    public ClipData.Item d(Context context) {
        return new ClipData.Item("shared song link");
    }
}
