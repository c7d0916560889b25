/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.comment;

import android.view.View;

/** A live recommendation row in the comments. */
public class CommentLiveViewHolder {
    public final View itemView;
    public Object bound;

    public CommentLiveViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public void onBindViewHolder(Object item, int position, int type) {
        bound = item;
    }
}
