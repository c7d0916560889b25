/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.music.biz.search.start.rnview;

import android.content.Context;
import android.view.View;

/** The ad slot of the search page. */
public class RNSearchAdView extends View {
    public RNSearchAdView(Context context) {
        super(context);
    }
}
