package app.hook2;

import com.raldeto.app.RaldeToModule;

import app.hook.HookTarget;
import app.hook.RemoteConfig;

/**
 * Installs the hooks for one target using the app's class loader and remote config.
 */
public interface HookInstaller {
    void install(RaldeToModule module, ClassLoader classLoader,
                 RemoteConfig config, HookTarget target);
}
