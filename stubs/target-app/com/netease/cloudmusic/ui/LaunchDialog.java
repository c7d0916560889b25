/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/** The pop-ups shown after launch. */
public class LaunchDialog {
    public final List<String> shown = new ArrayList<>();

    public static class Data {
        public final String title;

        public Data(String title) {
            this.title = title;
        }
    }

    public void showDialog(Activity activity, Data data) {
        shown.add("dialog " + data.title);
    }

    public void showDialog(LaunchDialog dialog, Context context, int type) {
        shown.add("dialog type " + type);
    }

    public void showMultiModulePopUpDialog(Activity activity, Data data) {
        shown.add("multi " + data.title);
    }

    public void showSinglePicDialog(Activity activity, Data data) {
        shown.add("picture " + data.title);
    }

    public void showPictureDialog(Activity activity, Data data, DialogInterface.OnDismissListener listener) {
        shown.add("picture " + data.title);
    }

    public void showCompactDialog(Activity activity, Data data) {
        shown.add("compact " + data.title);
    }

    public void showLoginDialog(Activity activity, Data data) {
        shown.add("login " + data.title);
    }
}
