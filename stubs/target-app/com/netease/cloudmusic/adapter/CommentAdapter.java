/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.adapter;

import com.netease.cloudmusic.meta.virtual.CommentListEntry;

import java.util.ArrayList;
import java.util.List;

/** The comment list. */
public class CommentAdapter {
    /** What the last bound row showed. */
    public final List<String> shown = new ArrayList<>();

    public void y1(CommentListEntry entry) {
        shown.clear();
        if (entry.ad != null) {
            shown.add("ad");
        }
        if (entry.commentGeneralBanner != null) {
            shown.add("banner");
        }
        if (entry.vipRcmdList != null) {
            shown.add("vip");
        }
        if (entry.liveRcmdList != null) {
            shown.add("live");
        }
        shown.add("comment");
    }
}
