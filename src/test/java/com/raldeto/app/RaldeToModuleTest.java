/*
 * Tests the module's loading against the framework. The anchors document's class entries must
 * reach AnchorsConfig as given. Switches committed to the config preferences before the module
 * loads must be read back by RemoteConfig.load, with unwritten switches on and a summary log line
 * that names only the enabled ones.
 */
package com.raldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.anchors.AnchorsConfig;
import app.hook.HookTarget;
import app.hook.ModuleState;
import app.hook.RemoteConfig;

import io.github.libxposed.framework.XposedFramework;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RaldeToModuleTest {

    private XposedFramework framework;

    @After
    public void stopFramework() {
        if (framework != null) {
            framework.stop();
        }
    }

    @Test
    public void keepsTheClassAnchorsOfTheAnchorsDocument() throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one token.
        String text = new Scanner(getClass().getClassLoader().getResourceAsStream("anchors.json"),
                StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        JSONObject document = new JSONObject(text);
        // One class entry is overridden so the assertion proves AnchorsConfig takes the value from
        // the document it was given.
        document.getJSONObject("classes").put("player", "com.netease.cloudmusic.PlayService");

        AnchorsConfig config = new AnchorsConfig(document);

        assertEquals("com.netease.cloudmusic.PlayService", config.classes.get("player"));
    }

    @Test
    public void loadsTheSwitchesTheModuleAppWrote() {
        framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        AtomicReference<XposedService> bound = new AtomicReference<>();
        // bound is read right after registering, so the test relies on the bind having happened by
        // then; otherwise bound.get() is null.
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            @Override
            public void onServiceBind(XposedService service) {
                bound.set(service);
            }

            @Override
            public void onServiceDied(XposedService service) {
            }
        });
        // The switches are committed before loadModule and packageReady, so the loaded config sees
        // them.
        bound.get().getRemotePreferences("config").edit()
                .putBoolean(HookTarget.SPLASH_AD.key, false)
                .putBoolean(HookTarget.DARK_MODE.key, true)
                .commit();

        RaldeToModule module = framework.loadModule(new RaldeToModule(), RaldeToModule.TARGET_PACKAGE);
        framework.packageReady(RaldeToModule.TARGET_PACKAGE, 9006013L, getClass().getClassLoader());

        assertTrue(RaldeToModule.loaded);
        assertEquals("io.github.yigenhuobah.raldeto", ModuleState.modulePackage);
        RemoteConfig config = RemoteConfig.load(module);
        assertFalse(config.featureFlags.get(HookTarget.SPLASH_AD));
        assertTrue(config.featureFlags.get(HookTarget.DARK_MODE));
        // LAUNCH_DIALOG was never written yet reads true, so an absent switch counts as on.
        assertTrue(config.featureFlags.get(HookTarget.LAUNCH_DIALOG));
        // get() fails the test if no summary line was logged; the line must name the enabled
        // DARK_MODE and leave out the disabled SPLASH_AD.
        String summary = framework.logLines().stream().filter(l -> l.contains(" config v1 on:")).findFirst().get();
        assertTrue(summary, summary.contains(" DARK_MODE") && !summary.contains("SPLASH_AD"));
    }
}
