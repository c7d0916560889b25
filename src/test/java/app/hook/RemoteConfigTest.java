/*
 * Robolectric tests for RemoteConfig.load run against an in-process framework. Each test starts
 * the framework with the module and target packages, loads a fresh RaldeToModule, and writes to
 * the remote "config" group before loading. The tests check that unusable remote preferences,
 * wrongly typed values and bad JSON all fall back to defaults, each with a counted warning in the
 * framework log. They also check how keep lists and the forced-group map are parsed.
 */
package app.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.raldeto.app.RaldeToModule;

import io.github.libxposed.framework.XposedFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private XposedFramework framework;
    private RaldeToModule module;
    private SharedPreferences prefs;

    @Before
    public void load() {
        // A new framework is started for each test and stopped afterwards, so log counts and
        // stored values do not carry over between tests.
        framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        module = framework.loadModule(new RaldeToModule(), RaldeToModule.TARGET_PACKAGE);
        prefs = framework.getRemotePreferences("config");
    }

    @After
    public void stopFramework() {
        framework.stop();
    }

    private long warnings(String part) {
        // Counts log lines that start with "5/", the Log.WARN priority, and contain part. For
        // example, warnings("unreadable") counts every warning that mentions that word.
        return framework.logLines().stream().filter(l -> l.startsWith("5/") && l.contains(part)).count();
    }

    private static void assertDefaults(RemoteConfig config) {
        // Every HookTarget must equal its defaultEnabled, and both the keep lists and the force
        // map must be empty.
        for (HookTarget t : HookTarget.values()) {
            assertEquals(t.name(), t.defaultEnabled, config.featureFlags.get(t));
        }
        assertTrue(config.keepLists.isEmpty());
        assertTrue(config.abTestForceMap.isEmpty());
    }

    @Test
    public void defaultsWhenRemotePreferencesCannotBeHad() {
        // These stored values must not be used, because without the remote capability load falls
        // back to defaults.
        prefs.edit().putBoolean(HookTarget.SPLASH_AD.key, false).putBoolean("dexkit_selftest", true).commit();
        // Properties of 0 remove every capability, PROP_CAP_REMOTE included.
        framework.setFrameworkProperties(0);
        assertDefaults(RemoteConfig.load(module));
        assertEquals(1, warnings("no PROP_CAP_REMOTE"));

        framework.setFrameworkProperties(XposedFramework.PROP_CAP_REMOTE);
        // Covers both a getRemotePreferences that throws and one that returns null. Each must
        // produce defaults and one warning, so two warnings are expected below.
        for (boolean throwing : new boolean[] {true, false}) {
            RaldeToModule failing = framework.loadModule(new RaldeToModule() {
                @Override
                public SharedPreferences getRemotePreferences(String group) {
                    if (throwing) {
                        throw new IllegalStateException("service gone");
                    }
                    return null;
                }
            }, RaldeToModule.TARGET_PACKAGE);
            assertDefaults(RemoteConfig.load(failing));
        }
        // The stored dexkit_selftest value of true must not leak through any of the three loads.
        assertFalse(RemoteConfig.selfTestEnabled);
        assertEquals(2, warnings("remote prefs unavailable"));
    }

    @Test
    public void unreadableKeysKeepTheirDefaultsAndWarnOnce() {
        // Every key except SPLASH_AD holds a value of the wrong type. SPLASH_AD is the one
        // readable value, kept as a control.
        prefs.edit()
                .putString(HookTarget.LAUNCH_DIALOG.key, "yes")
                .putBoolean(HookTarget.SPLASH_AD.key, false)
                .putString("config_version", "two")
                .putInt("dexkit_selftest", 1)
                .putInt("abtest_force_map", 3)
                .commit();
        RemoteConfig config = RemoteConfig.load(module);
        // LAUNCH_DIALOG was stored as a String, so it keeps its default, which this assertion
        // expects to be true.
        assertTrue(config.featureFlags.get(HookTarget.LAUNCH_DIALOG));
        assertFalse(config.featureFlags.get(HookTarget.SPLASH_AD));
        // A non-numeric config_version falls back to 1.
        assertEquals(1, config.configVersion);
        assertFalse(RemoteConfig.selfTestEnabled);
        assertTrue(config.abTestForceMap.isEmpty());
        assertEquals(1, warnings("'" + HookTarget.LAUNCH_DIALOG.key + "' unreadable"));
        // Four wrongly typed keys give exactly four warnings: the flag, config_version,
        // dexkit_selftest and abtest_force_map.
        assertEquals(4, warnings("unreadable"));
    }

    @Test
    public void newerConfigVersionWarnsAndStillLoads() {
        // Version 2 produces one warning containing "v2", yet the flag and the self-test value
        // still load.
        prefs.edit().putInt("config_version", 2).putBoolean(HookTarget.DARK_MODE.key, true)
                .putBoolean("dexkit_selftest", true).commit();
        RemoteConfig config = RemoteConfig.load(module);
        assertEquals(2, config.configVersion);
        assertTrue(config.featureFlags.get(HookTarget.DARK_MODE));
        assertTrue(RemoteConfig.selfTestEnabled);
        assertEquals(1, warnings("v2"));
    }

    @Test
    public void stringSetsFallBackToTheirTextForms() {
        // A keep list may be a real string set, comma-separated text, or an array written as text
        // with a json: prefix. Empty text produces no entry.
        prefs.edit()
                .putStringSet("home_blocks_filter", new HashSet<>(Arrays.asList("A", "B")))
                .putString("top_channels_keep", " a, b,,c ")
                .putString("bottom_nav_keep", "json:[\"x,y\",\" z\"]")
                .putString("startup_task_blocklist", "")
                .commit();
        RemoteConfig config = RemoteConfig.load(module);
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), config.getKeepList("home_blocks_filter"));
        // Comma text is trimmed item by item and empty items are dropped: " a, b,,c " gives a, b
        // and c.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), config.getKeepList("top_channels_keep"));
        // Items from json: text keep their commas and spaces exactly, unlike items from comma
        // text.
        assertEquals(new HashSet<>(Arrays.asList("x,y", " z")), config.getKeepList("bottom_nav_keep"));
        assertFalse(config.keepLists.containsKey("startup_task_blocklist"));

        // Broken json: text drops the entry and logs one warning. An int value still yields an
        // empty set from getKeepList.
        prefs.edit().putString("bottom_nav_keep", "json:[oops").putInt("top_channels_keep", 7).commit();
        config = RemoteConfig.load(module);
        assertFalse(config.keepLists.containsKey("bottom_nav_keep"));
        assertEquals(Collections.emptySet(), config.getKeepList("top_channels_keep"));
        assertEquals(1, warnings("'bottom_nav_keep' unreadable"));
    }

    @Test
    public void forceMapKeepsOnlyAllowedExperiments() {
        // Only tabMerge and someNewKey are kept. vip-trial, boot-x and reply-top are dropped even
        // though they have values, and best-search has a null value. The kept entries keep their
        // input order.
        prefs.edit().putString("abtest_force_map", "{\"tabMerge\":\"t1\",\"vip-trial\":\"t\","
                + "\"boot-x\":\"c\",\"reply-top\":\"T1\",\"someNewKey\":\"c\",\"best-search\":null}").commit();
        Map<String, String> forced = RemoteConfig.load(module).abTestForceMap;
        assertEquals("{tabMerge=t1, someNewKey=c}", forced.toString());

        // Text that cannot be parsed gives an empty map rather than an exception.
        prefs.edit().putString("abtest_force_map", "not json").commit();
        assertTrue(RemoteConfig.load(module).abTestForceMap.isEmpty());
    }
}
