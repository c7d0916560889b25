/*
 * Tests the diagnostics chain from the hook side through `StatusProvider` to the module app. The
 * hook side builds a report of what it installed and hit, sends it through `DiagReporter` and
 * `Dispatcher`, and the provider stores it in `hook_status` under `state`. The diagnostics and
 * settings pages then render that report. Publishing is asynchronous and coalesced, so tests wait
 * on the stored JSON or on `DiagReporter.publishState` rather than asserting at once. The provider
 * and freshness tests check the acceptance rules directly, without a hook side.
 */
package com.raldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import app.hook.DiagReporter;
import app.hook.DiagnosticsFragment;
import app.hook.Dispatcher;
import app.hook.FeatureValidator;
import app.hook.HookTarget;
import app.hook.SettingsFragment;

import com.netease.cloudmusic.meta.Banner;

import io.github.libxposed.framework.XposedFramework;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The hook side publishes what it installed and hit; StatusProvider keeps it; the module app shows it. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * `state` holds the last report the provider accepted. `items` holds observed experiments,
     * which the diagnostics page also lists.
     */
    private final SharedPreferences stored = context.getSharedPreferences("hook_status", Context.MODE_PRIVATE);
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
        // `lastTag` is restored in teardown because the retry test changes it, and a failed
        // assertion would otherwise leak the refused process name into later tests.
        DiagReporter.lastTag = RaldeToModule.TARGET_PACKAGE;
    }

    private JSONObject report() throws Exception {
        // A missing report parses as an empty object, so lookups fail and the waits keep polling.
        return new JSONObject(stored.getString("state", "{}"));
    }

    /** Feed ads on; the search guide and dark mode on, in a target build that lacks their classes. */
    private HookSide hookSide() {
        // Turns on `FEED_AD`, `HOOK_GROUP_27` and `DARK_MODE` and every other switch off. Dropping
        // the `SearchGuide` and `ResourceRouter` classes makes the latter two unavailable, giving
        // enabled features that fail.
        Map<String, Boolean> switches = new HashMap<>();
        for (HookTarget t : HookTarget.values()) {
            switches.put(t.key, t == HookTarget.FEED_AD || t == HookTarget.HOOK_GROUP_27 || t == HookTarget.DARK_MODE);
        }
        side = HookSide.start(switches, HookSide.TARGET_VERSION, HookSide.without(
                "com.netease.cloudmusic.meta.SearchGuide", "com.netease.cloudmusic.theme.core.ResourceRouter"));
        return side;
    }

    /** Waits until the stored report's feature entry has that value. */
    private void reported(String feature, String field, Object value) {
        HookSide.await(() -> {
            try {
                // Both sides go through `String.valueOf`, so an expected 1 matches a stored
                // numeric 1 of any type. A missing feature or field, or an unparsable report,
                // throws and counts as not yet.
                return String.valueOf(value).equals(String.valueOf(report().getJSONObject("features").getJSONObject(feature).get(field)));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Waits until the reports the install started have been sent. */
    private void settle() throws Exception {
        // Group 27's `unavailable` flag appears in the first published report. Waiting for it,
        // then for no pending publish, then for an empty task on `Dispatcher.scheduler`, lets the
        // install's reports finish before the test changes stored state.
        reported("HOOK_GROUP_27", "unavailable", true);
        HookSide.await(() -> !DiagReporter.publishState.pending);
        Dispatcher.scheduler.submit(() -> { }).get();
    }

    @Test
    public void theHookSidePublishesWhatItInstalledAndLaterHits() throws Exception {
        hookSide();
        reported("HOOK_GROUP_27", "unavailable", true);
        // The first report says `FEED_AD` installed one hook with no hits. Two ad-banner checks
        // through the side then raise `hitCount` to 2.
        reported("FEED_AD", "installed", 1);
        reported("FEED_AD", "hitCount", 0);
        side.call(new Banner(true), "isAdBanner");
        side.call(new Banner(true), "isAdBanner");
        reported("FEED_AD", "hitCount", 2);
    }

    @Test
    public void aRefusedReportIsRetried() throws Exception {
        hookSide();
        settle();
        stored.edit().clear().commit();
        // The push process name is refused by the provider, as the provider test shows, so this
        // immediate report is not stored and the flush job stays pending for a retry.
        DiagReporter.lastTag = "com.netease.cloudmusic:push";
        Dispatcher.reportAsync(DiagReporter.flushJob, 0);
        assertFalse(stored.contains("state"));
        synchronized (Dispatcher.lock) {
            assertTrue(Dispatcher.pendingFutures.containsKey(DiagReporter.flushJob));
        }
        // Restoring the target tag lets the pending retry succeed without further calls.
        DiagReporter.lastTag = RaldeToModule.TARGET_PACKAGE;
        HookSide.await(() -> stored.contains("state"));
        // Passing the attempt number `retryDelays.length`, one past the last delay, schedules
        // nothing and removes the pending entry, so retries are bounded.
        Dispatcher.scheduleRetry(DiagReporter.flushJob, Dispatcher.retryDelays.length);
        synchronized (Dispatcher.lock) {
            assertFalse(Dispatcher.pendingFutures.containsKey(DiagReporter.flushJob));
        }
    }

    @Test
    public void aCrashIsPublishedAtOnceAndReachesThePreviousHandler() throws Exception {
        List<Throwable> reached = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler is installed before the hook side starts, so the side's crash
        // handler finds it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reached.add(e));
        try {
            hookSide();
            settle();
            IllegalStateException crash = new IllegalStateException("player died");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("player"), crash);
            // The crash is passed on exactly once, and it is already in the stored report's
            // `crashes` when the call returns, with no waiting.
            assertEquals(1, reached.size());
            assertTrue(report().getJSONArray("crashes").getString(0).contains("player died"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    private Bundle send(String json) {
        Bundle extras = new Bundle();
        extras.putString("json", json);
        // Calls the provider's `report` method with the JSON in the `json` extra. A non-null
        // bundle means the report was accepted; null means it was refused.
        return context.getContentResolver().call(Uri.parse("content://io.github.yigenhuobah.raldeto.status"), "report", null, extras);
    }

    @Test
    public void theProviderKeepsAValidReportAndRefusesAnInvalidOne() throws Exception {
        String valid = new JSONObject().put("updatedAt", System.currentTimeMillis()).put("process", RaldeToModule.TARGET_PACKAGE)
                .put("features", new JSONObject().put("FEED_AD", new JSONObject().put("enabled", true).put("installed", 1)))
                .toString();
        // A valid report is stored verbatim, so the stored string equals the sent one.
        assertNotNull(send(valid));
        assertEquals(valid, stored.getString("state", null));
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 257; i++) {
            longText.append('x');
        }
        // Each refused report changes one thing: a `session` of 257 characters, an unknown
        // top-level key, a non-target process, or an unknown feature name. None of them replaces
        // the stored report.
        assertNull(send(new JSONObject(valid).put("session", longText).toString()));
        assertNull(send(new JSONObject(valid).put("extra", 1).toString()));
        assertNull(send(new JSONObject(valid).put("process", "com.netease.cloudmusic:push").toString()));
        assertNull(send(new JSONObject(valid).put("features", new JSONObject().put("NOT_A_FEATURE", new JSONObject())).toString()));
        assertEquals(valid, stored.getString("state", null));
    }

    @Test
    public void aReportIsFreshFiveMinutesAheadAndTenBehind() {
        long now = 1_000_000_000L;
        // Both bounds are inclusive: `now + 300000` is fresh but one millisecond more is not, and
        // `now - 600000` is fresh but one millisecond less is not. A zero timestamp is never
        // fresh.
        assertTrue(FeatureValidator.isFresh(now + 5 * 60_000L, now));
        assertFalse(FeatureValidator.isFresh(now + 5 * 60_000L + 1, now));
        assertTrue(FeatureValidator.isFresh(now - 10 * 60_000L, now));
        assertFalse(FeatureValidator.isFresh(now - 10 * 60_000L - 1, now));
        assertFalse(FeatureValidator.isFresh(0, now));
    }

    @Test
    public void reportsWithinTwoSecondsAreCoalesced() throws Exception {
        hookSide();
        reported("HOOK_GROUP_27", "unavailable", true);
        // The count is read after the first report, so it only measures publishes caused by the
        // five hits.
        long published = DiagReporter.publishState.count;
        for (int i = 0; i < 5; i++) {
            side.call(new Banner(true), "isAdBanner");
        }
        // Five hits in quick succession cause at most one publish immediately, and the wait
        // confirms that one publish does follow.
        assertTrue(DiagReporter.publishState.count <= published + 1);
        HookSide.await(() -> DiagReporter.publishState.count >= published + 1);
    }

    /** The module app opens on the diagnostics page, with the target installed and the framework bound. */
    private DiagnosticsFragment diagnostics() {
        // The target must be installed first. A framework is started only when no hook side runs;
        // otherwise the activity binds to the side's framework. Menu item 1 opens the diagnostics
        // page.
        HookSide.installTarget(context);
        if (side == null) {
            framework = XposedFramework.start("io.github.yigenhuobah.raldeto", RaldeToModule.TARGET_PACKAGE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(1);
        HookSide.await(() -> controller.get().currentFragment instanceof DiagnosticsFragment);
        return (DiagnosticsFragment) controller.get().currentFragment;
    }

    private String shown(DiagnosticsFragment page) {
        // The whole diagnostics text is the summary of the single `diag_report` preference.
        return String.valueOf(page.findPreference("diag_report").summary);
    }

    @Test
    public void theDiagnosticsPageShowsEachFeature() throws Exception {
        hookSide();
        side.call(new Banner(true), "isAdBanner");
        // Waits for the single hit to be stored, so the page reads a report with `hitCount` 1.
        HookSide.await(() -> stored.getString("state", "").contains("\"hitCount\":1"));
        DiagnosticsFragment page = diagnostics();
        HookSide.await(() -> shown(page).contains("[AD-06]"));
        String text = shown(page);
        // Each feature line shows either its registration state, hit count and last failure, or
        // else unavailable, no data, or disabled. A report just written is not flagged as
        // outdated.
        assertTrue(text, text.contains("[AD-06] Banner 广告 已注册 · 命中 1 次 · 最近失败：无"));
        assertTrue(text, text.contains("[UI-11] 搜索引导 未注册 · 不可用"));
        assertTrue(text, text.contains("[EX-01] "));
        assertTrue(text, text.contains("[AD-01] 开屏广告 无数据"));
        assertTrue(text, text.contains("[UI-06] 侧边栏 已停用"));
        assertTrue(text, text.contains("目标应用报告，"));
        assertFalse(text, text.contains("报告已过时"));
    }

    @Test
    public void theDiagnosticsActionsLoadCheckAndRefresh() throws Exception {
        // Stores a report an hour old, beyond the ten-minute freshness limit. It carries a crash
        // and the `truncated` flag but no `features`.
        stored.edit().putString("state", new JSONObject().put("updatedAt", System.currentTimeMillis() - 3_600_000L)
                .put("session", "s-1").put("truncated", true).put("crashes", new org.json.JSONArray().put("12:00 main boom")).toString()).commit();
        stored.edit().putString("items", new JSONObject().put("items", new org.json.JSONArray()
                .put(new JSONObject().put("key", "exp-a").put("group", "t1").put("count", 2))
                .put(new JSONObject().put("key", "exp-b").put("count", 5))).toString()).commit();
        DiagnosticsFragment page = diagnostics();
        HookSide.await(() -> shown(page).contains("报告已过时"));
        assertTrue(shown(page).contains("12:00 main boom"));
        // A truncated report shows a notice in place of the per-feature detail.
        assertTrue(shown(page).contains("报告过大，已省略各特性明细"));
        page.getView().findViewWithTag("diag_load_remote").performClick();
        HookSide.await(() -> shown(page).contains("会话 s-1"));
        String text = shown(page);
        // Loading shows the session and the observed experiments ordered by count, highest first:
        // `exp-b` ×5 before `exp-a` ×2. A missing group is shown as `—`.
        assertTrue(text, text.indexOf("exp-b — ×5") < text.indexOf("exp-a t1 ×2"));
        page.getView().findViewWithTag("diag_check").performClick();
        // The check action rejects this report, so the text starts with the failed-check message.
        HookSide.await(() -> shown(page).startsWith("报告检查未通过"));
        page.getView().findViewWithTag("diag_refresh").performClick();
        assertEquals("已刷新", ShadowToast.getTextOfLatestToast());
        HookSide.await(() -> shown(page).contains("数据来源"));
        // With storage cleared, loading finds no report and shows the failure toast.
        stored.edit().clear().commit();
        page.getView().findViewWithTag("diag_load_remote").performClick();
        HookSide.await(() -> "读取诊断失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSettingsPageWarnsOfFailingFeatures() throws Exception {
        hookSide();
        reported("DARK_MODE", "unavailable", true);
        reported("HOOK_GROUP_27", "unavailable", true);
        HookSide.installTarget(context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment settings = (SettingsFragment) controller.get().currentFragment;
        HookSide.await(() -> settings.findPreference("warning") != null
                && String.valueOf(settings.findPreference("warning").summary).contains("2 项已启用的功能未能生效"));
    }
}
