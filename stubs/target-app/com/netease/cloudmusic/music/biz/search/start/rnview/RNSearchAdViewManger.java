/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.music.biz.search.start.rnview;

import android.view.View;

import com.netease.cloudmusic.meta.Ad;

/** Fills the search page ad slot. */
public class RNSearchAdViewManger {
    public int hidden;

    public void newStyle(RNSearchAdView view, Ad ad, int position, String style) {
        view.setVisibility(View.VISIBLE);
    }

    public void oldStyle(RNSearchAdView view, Ad ad, int position, String style) {
        view.setVisibility(View.VISIBLE);
    }

    public void hideAllViews() {
        hidden++;
    }
}
