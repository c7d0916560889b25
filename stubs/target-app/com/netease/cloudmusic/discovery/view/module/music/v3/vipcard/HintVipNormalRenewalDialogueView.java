/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.discovery.view.module.music.v3.vipcard;

/** The VIP renewal hint; returns the dialogue it showed. */
public class HintVipNormalRenewalDialogueView {
    public String maybeDisplayHint() {
        return "renew your VIP";
    }
}
