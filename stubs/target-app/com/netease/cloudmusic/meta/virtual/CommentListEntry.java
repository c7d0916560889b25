/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.meta.virtual;

import java.util.ArrayList;

/** One row of the comment list, with the ads the page may show in it. */
public class CommentListEntry {
    public Object ad;
    public CommentGeneralBanner commentGeneralBanner;
    public ArrayList<Object> vipRcmdList;
    public ArrayList<Object> liveRcmdList;
}
