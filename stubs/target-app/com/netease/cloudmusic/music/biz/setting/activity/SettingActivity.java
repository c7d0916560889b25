/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.music.biz.setting.activity;

/** The settings page: autoplay switch. */
public class SettingActivity {
    public boolean V8() {
        return true;
    }
}
