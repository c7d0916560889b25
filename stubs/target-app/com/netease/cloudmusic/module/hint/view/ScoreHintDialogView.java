/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.module.hint.view;

/** The rate-the-app hint. */
public class ScoreHintDialogView {
    public boolean shown;

    public void maybeDisplayHint() {
        shown = true;
    }
}
