/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.meta.virtual;

import java.util.ArrayList;
import java.util.Arrays;

/** The promoted parts of a comment page. */
public class SpecialComment {
    public CommentGeneralBanner getGeneralBanner() {
        return new CommentGeneralBanner();
    }

    public ArrayList<Object> getLiveRcmdList() {
        return new ArrayList<>(Arrays.asList("live"));
    }

    public ArrayList<Object> getVipRcmdList() {
        return new ArrayList<>(Arrays.asList("vip"));
    }

    public ConcertInfo getConcertInfo() {
        return new ConcertInfo();
    }
}
