/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.ui.hint.aidj;

/** The AI DJ switch guide on the player. */
public class PlayerAIDJSwitchGuideView {
    public boolean shown;

    public void showGuide(String title, String text, long duration) {
        shown = true;
    }
}
