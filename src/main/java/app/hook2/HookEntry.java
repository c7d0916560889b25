package app.hook2;

import app.hook.HookTarget;
import app.hook.RemoteConfig;
import ui.hooks.UiHookStage;

/**
 * One registered feature: the installer that applies its hooks and the config it is applied with.
 */
public final class HookEntry {
          public final HookTarget feature;
          public final RemoteConfig config;
          public final UiHookStage installer;

    public HookEntry(HookTarget feature, UiHookStage installer, RemoteConfig config) {
        this.feature = feature;
        this.installer = installer;
        this.config = config;
    }
}
