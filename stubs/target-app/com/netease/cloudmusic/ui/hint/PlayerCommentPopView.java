/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.ui.hint;

import java.util.List;

/** The comment pop-up on the player. */
public class PlayerCommentPopView {
    public List<?> shown;

    public void renderCommentListAndShow(List<?> comments) {
        shown = comments;
    }
}
