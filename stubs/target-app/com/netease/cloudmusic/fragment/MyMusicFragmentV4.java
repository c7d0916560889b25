/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.cloudmusic.vh.MyMusicProfileHeaderBgViewHolderManager;

/** The mine page: its header image over the background container. */
public class MyMusicFragmentV4 {
    /** The header image's id (flHeaderImage). */
    public static final int HEADER_IMAGE_ID = 0x7f09136e;

    public FrameLayout view;
    public MyMusicProfileHeaderBgViewHolderManager background;
    public boolean fullScreen;
    public int restyled;

    public View onCreateView(Context context) {
        view = new FrameLayout(context);
        FrameLayout container = new FrameLayout(context);
        view.addView(container, new FrameLayout.LayoutParams(-1, -1));
        View header = new View(context);
        header.setId(HEADER_IMAGE_ID);
        header.setBackgroundColor(Color.GRAY);
        view.addView(header, new FrameLayout.LayoutParams(-1, 300));
        background = new MyMusicProfileHeaderBgViewHolderManager(container);
        return view;
    }

    public View getView() {
        return view;
    }

    /** Restyles the page. */
    public void gd() {
        restyled++;
    }

    /** Switches the page to the full-screen background. */
    public void pe(Activity activity) {
        fullScreen = true;
    }
}
