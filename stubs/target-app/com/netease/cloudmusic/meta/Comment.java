/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.meta;

import java.util.Arrays;
import java.util.List;

/** A comment, with the promotion tags under it. */
public class Comment {
    public boolean isTagValid() {
        return true;
    }

    public List<String> getBottomTags() {
        return Arrays.asList("promotion");
    }
}
