/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.music.biz.appwidgets.view;

/** The add-a-widget guide. */
public class WidgetAddGuideDialogHelper {
    public static class a {
        /** Whether to show the guide. */
        public boolean a() {
            return true;
        }
    }
}
