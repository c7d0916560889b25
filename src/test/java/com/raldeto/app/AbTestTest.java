/*
 * Tests the A/B experiment support end to end, from the hook side to the module app's A/B page.
 * The hook side is started with an `abtest_force_map` switch and calls the fake target's
 * experiment managers, so the test sees each group the target would get. The observed experiments
 * reach the `hook_status` preferences under `items`, and the module app's page reads them from
 * there. A group forced on the page is written to the framework's remote `config` preferences,
 * where a restarted hook side picks it up. Tests that need the page start the hook side first, so
 * that `page()` reuses its framework.
 */
package com.raldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import app.hook.AbTestFragment;
import app.hook.ExperimentFilter;

import com.netease.cloudmusic.abtest2.ABTestConfig;
import com.netease.cloudmusic.abtest2.ABTestManagerImpl;
import com.netease.cloudmusic.module.startup.StartupABManager;

import io.github.libxposed.framework.XposedFramework;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The target's experiments observed and forced: the hook side's A/B hooks and the module app's A/B page. */
@RunWith(RobolectricTestRunner.class)
public class AbTestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the observed-experiment list under `items`. The hook side writes it asynchronously and
     * the A/B page reads it, so tests await it before opening the page.
     */
    private final SharedPreferences stored = context.getSharedPreferences("hook_status", Context.MODE_PRIVATE);
    /**
     * At most one of `side` and `framework` drives a test: `page()` starts its own framework only
     * when neither exists, and `remote()` prefers the side's framework.
     */
    private HookSide side;
    private XposedFramework framework;
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (side != null) {
            side.stop();
        }
        if (framework != null) {
            framework.stop();
        }
    }

    /**
     * Groups the fake target's managers assign when nothing is forced. Tests compare against
     * these, e.g. `exp-a` gives `t1` with an empty force map.
     */
    private static Map<String, String> assigned() {
        Map<String, String> assigned = new HashMap<>();
        assigned.put("exp-a", "t1");
        assigned.put("best-search", "c");
        assigned.put("vip-trial", "t");
        return assigned;
    }

    private HookSide hookSide(String forceMap) {
        // Stops the running side before starting another, so one test can restart with a new force
        // map, as the forced-group test does with the saved map.
        if (side != null) {
            side.stop();
        }
        side = HookSide.start(Collections.singletonMap("abtest_force_map", forceMap));
        return side;
    }

    private String groupOf(String experiment) throws Exception {
        // Goes through the side so the installed hooks apply to `checkExperiment`. `getGroupKeys`
        // is invoked the same way on the returned config, and a null config gives null rather than
        // a group.
        Object config = side.call(new ABTestManagerImpl(assigned()), "checkExperiment", experiment, true);
        return config == null ? null : (String) side.call(ABTestConfig.class.getMethod("getGroupKeys"), config);
    }

    /** The module app on its A/B page, bound to the framework the hook side's start runs. */
    private AbTestFragment page() {
        // The target must be installed before the activity is built. A framework is started here
        // only when no hook side exists, so the page binds to the side's framework otherwise.
        HookSide.installTarget(context);
        if (side == null && framework == null) {
            framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Menu item 2 opens the A/B page. The wait also requires `action_reset`, so the returned
        // fragment already has its preference list built.
        shadowOf(controller.get()).clickMenuItem(2);
        HookSide.await(() -> controller.get().currentFragment instanceof AbTestFragment
                && ((AbTestFragment) controller.get().currentFragment).findPreference("action_reset") != null);
        return (AbTestFragment) controller.get().currentFragment;
    }

    private SharedPreferences remote() {
        // The force map lives in the `config` remote preferences of whichever framework is
        // running, under `abtest_force_map`.
        return (side != null ? side.framework : framework).getRemotePreferences("config");
    }

    private static String summary(AbTestFragment page, String key) {
        Preference p = page.findPreference(key);
        // Returns null for a missing preference. A present preference with a null summary gives
        // the text "null".
        return p == null ? null : String.valueOf(p.summary);
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theTargetsExperimentsAreObservedAndListed() throws Exception {
        // With an empty force map, the target's own groups come back unchanged.
        hookSide("{}");
        assertEquals("t1", groupOf("exp-a"));
        groupOf("best-search");
        assertEquals("c", side.call(new StartupABManager(assigned()), "getGroup", "best-search"));
        // The startup-manager lookup is recorded with source `startup`, and it arrives
        // asynchronously, so the test waits before opening the page.
        HookSide.await(() -> stored.getString("items", "").contains("startup"));
        AbTestFragment page = page();
        // A single `checkExperiment` on `exp-a` shows as one hit from the `old` source.
        assertEquals("分组：t1 · 命中 1 次 · 来源：old", summary(page, "observed_exp-a"));
        assertTrue(summary(page, "curated_best-search").contains("观察到：c · 强制：不设置"));
    }

    @Test
    public void aForcedGroupIsSavedAndTheTargetsCheckReturnsIt() throws Exception {
        hookSide("{}");
        groupOf("exp-a");
        groupOf("vip-trial");
        HookSide.await(() -> stored.getString("items", "").contains("vip-trial"));
        AbTestFragment page = page();
        // `vip-trial` is observed but listed as not forceable, and its `f_2` is left null.
        assertTrue(summary(page, "observed_vip-trial").endsWith("不可强制"));
        assertNull(page.findPreference("observed_vip-trial").f_2);
        page.getView().findViewWithTag("observed_exp-a").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 4 in the group dialog selects `t2`. The asserted JSON shows it is saved as
        // `{"exp-a":"t2"}` in the remote config.
        shadowOf(dialog).clickOnItem(4);
        HookSide.await(() -> "已保存强制分组".equals(ShadowToast.getTextOfLatestToast()));
        String forceMap = remote().getString("abtest_force_map", null);
        assertEquals("t2", new JSONObject(forceMap).getString("exp-a"));
        HookSide.await(() -> String.valueOf(summary(page, "observed_exp-a")).endsWith("已强制 t2"));

        // Restarting with the saved map checks that the hook side reads the same JSON the page
        // wrote. The unforced `best-search` keeps its own `c`.
        hookSide(forceMap);
        assertEquals("t2", groupOf("exp-a"));
        assertEquals("c", groupOf("best-search"));
    }

    @Test
    public void anExperimentTheFiltersRefuseIsNotForced() throws Exception {
        // The map holds three kinds of entry: a blocked experiment, an invalid group name and a
        // valid one. Only `best-search` is forced, to `t3`. The other two return their assigned
        // `t` and `t1`.
        hookSide("{\"vip-trial\":\"t1\",\"exp-a\":\"x9\",\"best-search\":\"t3\"}");
        assertEquals("t", groupOf("vip-trial"));
        assertEquals("t1", groupOf("exp-a"));
        assertEquals("t3", groupOf("best-search"));
        // The startup manager's `getGroup` honours the same force map as `checkExperiment`.
        assertEquals("t3", side.call(new StartupABManager(assigned()), "getGroup", "best-search"));
    }

    @Test
    public void oneForcedGroupIsCancelledAndThenAllAreReset() throws Exception {
        // No hook side here: the framework is started directly and the force map is preset, so the
        // page lists forced entries without any observation.
        framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        framework.getRemotePreferences("config").edit()
                .putString("abtest_force_map", "{\"tabMerge\":\"t1\",\"best-search\":\"c\"}").commit();
        AbTestFragment page = page();
        HookSide.await(() -> summary(page, "curated_tabMerge").endsWith("强制：t1"));
        page.getView().findViewWithTag("forced_tabMerge").performClick();
        confirm();
        HookSide.await(() -> "已取消强制".equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling `tabMerge` rewrites the map without that key, leaving `best-search` as it
        // was.
        assertEquals("{\"best-search\":\"c\"}", remote().getString("abtest_force_map", null));
        HookSide.await(() -> page.findPreference("forced_tabMerge") == null);
        page.getView().findViewWithTag("action_reset").performClick();
        confirm();
        HookSide.await(() -> "{}".equals(remote().getString("abtest_force_map", null)));
        // Reset writes an empty map, and the page then shows its `forced_empty` placeholder.
        HookSide.await(() -> page.findPreference("forced_empty") != null);
    }

    @Test
    public void theCuratedListShowsTheCatalogsTitlesAndTheObservedListIsCapped() throws Exception {
        JSONArray items = new JSONArray();
        // 250 observed items are stored directly, which is more than the page lists.
        for (int i = 0; i < 250; i++) {
            items.put(new JSONObject().put("key", "exp-" + i).put("group", "t").put("count", 1));
        }
        stored.edit().putString("items", new JSONObject().put("items", items).toString()).commit();
        AbTestFragment page = page();
        for (String key : ExperimentFilter.keys) {
            assertTrue(key, page.findPreference("curated_" + key) != null);
        }
        // Catalogued experiments are titled by their description with the key in full-width
        // parentheses at the end, not by the key itself.
        assertTrue(String.valueOf(page.findPreference("curated_tabMerge").title).endsWith("（tabMerge）"));
        assertFalse(String.valueOf(page.findPreference("curated_tabMerge").title).startsWith("tabMerge"));
        assertFalse(summary(page, "curated_tabMerge").startsWith("未收录说明的实验"));
        int observed = 0;
        for (int i = 0; i < 250; i++) {
            observed += page.findPreference("observed_exp-" + i) != null ? 1 : 0;
        }
        // Only 200 of the 250 observed experiments get a preference.
        assertEquals(200, observed);
    }

    @Test
    public void theFiltersBlockByPrefixAndTermAndAcceptOnlyTheGroupNames() {
        // `isBlocked` refuses by prefix or term and also refuses the empty key. `isGroupName`
        // accepts `t4` but refuses `T1`, `t5` and null.
        assertTrue(ExperimentFilter.isBlocked("Boot-splash"));
        assertTrue(ExperimentFilter.isBlocked("fh-kv-cache"));
        assertTrue(ExperimentFilter.isBlocked("authorPage"));
        assertTrue(ExperimentFilter.isBlocked("SVIPCard"));
        assertFalse(ExperimentFilter.isBlocked("best-search"));
        assertTrue(ExperimentFilter.isBlocked(""));
        assertTrue(ExperimentFilter.isGroupName("t4"));
        assertFalse(ExperimentFilter.isGroupName("T1"));
        assertFalse(ExperimentFilter.isGroupName("t5"));
        assertFalse(ExperimentFilter.isGroupName(null));
    }
}
