/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.music.biz.setting.activity;

import android.app.Activity;

/** The settings page: autoplay and the bottom tab switches. */
public class SettingActivity extends Activity {
    public boolean V8() {
        return true;
    }

    /** Show FM at the bottom tab. */
    public boolean T8() {
        return true;
    }

    /** Show notes at the bottom tab. */
    public boolean U8() {
        return true;
    }
}
