/*
 * Switches each remaining HookTarget on and then off, and compares hooked calls with the target's
 * own behavior. start stops any running hook side and starts a new one with the feature's switch
 * plus optional key and value pairs, such as a startup task blocklist. Calls go through s.call on
 * fresh target objects. With a switch on, dialogs stay unshown, checks flip their results and
 * tasks are skipped; with it off, the original behavior comes back. The hint and startup tests
 * also show how return types and blocklists decide what gets hooked.
 */
package com.raldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import app.hook.HookTarget;
import app.hook2.AdHooks;

import com.netease.cloudmusic.appupdate.CMUpdateConfig;
import com.netease.cloudmusic.appupdate.meta.UpdateInfo;
import com.netease.cloudmusic.core.startup.StartupTask;
import com.netease.cloudmusic.core.statistic.StatisticImpl;
import com.netease.cloudmusic.discovery.view.module.music.v3.vipcard.HintVipNormalRenewalDialogueView;
import com.netease.cloudmusic.fragment.LyricVideoTipsDialog;
import com.netease.cloudmusic.main.hint.push.PushGuideBottomSheetFragment;
import com.netease.cloudmusic.main.hint.push.PushGuideHintView;
import com.netease.cloudmusic.meta.SearchGuide;
import com.netease.cloudmusic.module.comment.CommentLiveViewHolder;
import com.netease.cloudmusic.module.hint.view.PlayerRecommendSongHintView;
import com.netease.cloudmusic.module.hint.view.ScoreHintDialogView;
import com.netease.cloudmusic.module.startup.StartTimeHandler;
import com.netease.cloudmusic.music.biz.appwidgets.view.WidgetAddGuideDialogHelper;
import com.netease.cloudmusic.music.biz.voice.home.PodcastBottomGuideManager;
import com.netease.cloudmusic.oaid.MusicOaidUploadManager;
import com.netease.cloudmusic.process.task.app.create.AdOaidUploadTask;
import com.netease.cloudmusic.process.task.app.create.NBLogTask;
import com.netease.cloudmusic.process.task.app.create.NeedLogToFileTask;
import com.netease.cloudmusic.statistic.monitor.LogMonitorConfigManager;
import com.netease.cloudmusic.theme.core.ResourceRouter;
import com.netease.cloudmusic.ui.PlayerJankDialogHelper;
import com.netease.cloudmusic.ui.hint.PlayerCommentPopView;
import com.netease.cloudmusic.utils.h2;
import com.netease.cloudmusic.utils.jn;
import com.netease.play.livepage.promotion.LivePromotion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The features other than the ads and the runtime stages, each switched on and off. */
@RunWith(RobolectricTestRunner.class)
public class OtherFeaturesTest {

    /**
     * Looping tests run the on case first and the off case second, each on a fresh hook side.
     */
    private static final boolean[] ON_OFF = {true, false};
    private HookSide side;

    @After
    public void stop() {
        if (side != null) {
            side.stop();
        }
    }

    /**
     * more holds alternating keys and values, so the keys must be Strings and the count must be
     * even. For example, start(X, true, "startup_task_blocklist", set) yields {X.key: true,
     * "startup_task_blocklist": set}. A running side is stopped first, so only one side is ever
     * active.
     */
    private HookSide start(HookTarget feature, boolean on, Object... more) {
        if (side != null) {
            side.stop();
        }
        Map<String, Object> switches = new HashMap<>();
        switches.put(feature.key, on);
        // The loop steps by two: index i is a key and i + 1 is its value.
        for (int i = 0; i < more.length; i += 2) {
            switches.put((String) more[i], more[i + 1]);
        }
        side = HookSide.start(switches);
        return side;
    }

    @Test
    public void updateDialog() {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.UPDATE_DIALOG, on);
            fw0.e dialog = new fw0.e();
            s.call(dialog, "q", null, false, false);
            assertEquals(on ? 0 : 1, dialog.shown);
            assertEquals(!on, s.call(new CMUpdateConfig(), "hasNewVersion"));
            assertEquals(!on, s.call(new com.netease.cloudmusic.appupdate.d(), "I"));
            assertEquals(!on, s.call(new UpdateInfo(), "getForceUpdate"));
        }
    }

    @Test
    public void startupDelay() {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.START_TIME, on);
            // When on, checkDelayDoAction runs the action at once; when off, it queues it in
            // delayed. The red page delay drops from 3000 ms to 0 and isNeedDelayStart turns
            // false.
            StartTimeHandler handler = new StartTimeHandler();
            boolean[] ran = new boolean[1];
            s.call(handler, "checkDelayDoAction", (Runnable) () -> ran[0] = true, "home");
            assertEquals(on, ran[0]);
            assertEquals(on ? 0 : 1, handler.delayed.size());
            assertEquals(on ? 0L : 3000L, s.call(handler, "getStartAppRedPageDelayTime", "home"));
            assertEquals(!on, s.call(handler, "isNeedDelayStart"));
        }
    }

    /** Each hint's hook follows its return type: boolean false, void skipped, a reference null. */
    @Test
    public void hints() {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.HINTS, on);
            ScoreHintDialogView score = new ScoreHintDialogView();
            s.call(score, "maybeDisplayHint");
            assertEquals(!on, score.shown);
            assertEquals(!on, s.call(new PushGuideHintView(), "maybeDisplayHint"));
            assertEquals(on, s.call(new HintVipNormalRenewalDialogueView(), "maybeDisplayHint") == null);
            // checkAndShowYouthDialog is given a single null argument; only its result is checked.
            assertEquals(!on, s.call(new nr2.c(), "checkAndShowYouthDialog", (Object) null));
        }
    }

    /**
     * An int result fits none of the hint rules, so hooking this method must be skipped.
     */
    public static class CountingHint {
        public int maybeDisplayHint() {
            return 1;
        }
    }

    @Test
    public void aHintWithAPrimitiveResultIsNotHooked() throws Exception {
        HookSide s = start(HookTarget.HINTS, true);
        // Hooking is requested directly with the hint switch on; the skip is logged under UI-07
        // and the method still returns its own 1.
        AdHooks.hookMaybeDisplayHintMethod(s.module, CountingHint.class, "CountingHint#maybeDisplayHint",
                CountingHint.class.getMethod("maybeDisplayHint"), "CountingHint");
        assertTrue(s.logged("UI-07 skip: CountingHint#maybeDisplayHint primitive return int"));
        assertEquals(1, s.call(new CountingHint(), "maybeDisplayHint"));
    }

    @Test
    public void autoplayDarkModeAndPendant() {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.AUTOPLAY, on);
            // The AutoPlayConfig text shows both flags going from true to false when the switch is
            // on.
            assertEquals(on ? "AutoPlayConfig(false, false)" : "AutoPlayConfig(true, true)",
                    String.valueOf(s.call(new lv0.j(), "e")));
            assertEquals(!on, s.call(new jn(), "m0"));
            assertEquals(!on, s.call(new tt0.d(), "d"));
            // Each start stops the previous side, so the dark mode and pendant checks each run
            // under their own single switch; dark mode on makes both night checks true.
            s = start(HookTarget.DARK_MODE, on);
            assertEquals(on, s.call(new ResourceRouter(), "isNightTheme"));
            assertEquals(on, s.call(new ResourceRouter(), "isUiModeNightYes"));
            s = start(HookTarget.PENDANT, on);
            assertEquals(!on, s.call(new jn(), "L"));
        }
    }

    @Test
    public void oaidReportAndLogTasks() {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.OAID_REPORT, on);
            MusicOaidUploadManager oaid = new MusicOaidUploadManager();
            // o is called once with an id and once without. Off, uploaded records them as oaid-1
            // and report; on, it stays empty and the upload task does not run.
            s.call(oaid, "o", "oaid-1");
            s.call(oaid, "o");
            AdOaidUploadTask upload = new AdOaidUploadTask();
            s.call(upload, "init");
            assertEquals(on ? Collections.emptyList() : Arrays.asList("oaid-1", "report"), oaid.uploaded);
            assertEquals(!on, upload.ran);
            s = start(HookTarget.LOG_TASKS, on);
            NeedLogToFileTask toFile = new NeedLogToFileTask();
            NBLogTask nb = new NBLogTask();
            s.call(toFile, "init");
            s.call(nb, "init");
            // With the log switch on, neither task runs; off, at least one does.
            assertEquals(!on, toFile.ran || nb.ran);
        }
    }

    /**
     * Invokes needExecute as declared on StartupTask for the given task, through the side from the
     * most recent start.
     */
    private Object needExecute(StartupTask task) throws Exception {
        return side.call(StartupTask.class.getMethod("needExecute"), task);
    }

    @Test
    public void startupBlocklist() throws Exception {
        for (boolean on : ON_OFF) {
            // The blocklist names CoreInitTask and ServiceFacadeLateTask next to NBLogTask, yet
            // with the switch on only NBLogTask is blocked; the other two still execute, as does
            // the unlisted AdOaidUploadTask.
            start(HookTarget.STARTUP_BLOCKLIST, on, "startup_task_blocklist",
                    new HashSet<>(Arrays.asList("NBLogTask", "CoreInitTask", "ServiceFacadeLateTask")));
            assertEquals(!on, needExecute(new NBLogTask()));
            assertEquals(true, needExecute(new AdOaidUploadTask()));
            assertEquals(true, needExecute(new StartupTask("CoreInitTask")));
            assertEquals(true, needExecute(new StartupTask("ServiceFacadeLateTask")));
        }
    }

    @Test
    public void withoutARemoteListTheDefaultTasksAreBlocked() throws Exception {
        // With no list key given, AdOaidUploadTask and NeedLogToFileTask are still blocked, while
        // PlayerTask runs.
        start(HookTarget.STARTUP_BLOCKLIST, true);
        assertEquals(false, needExecute(new AdOaidUploadTask()));
        assertEquals(false, needExecute(new NeedLogToFileTask()));
        assertEquals(true, needExecute(new StartupTask("PlayerTask")));
    }

    @Test
    public void startupOrchestration() throws Exception {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.STARTUP_ORCHESTRATION, on, "startup_task_blocklist",
                    new HashSet<>(Arrays.asList("NBLogTask", "NetworkTask")));
            NBLogTask listed = new NBLogTask();
            StartupTask core = new StartupTask("NetworkTask");
            // With the switch on, a listed task leaves the UI thread, its priority moves from 5 to
            // 1005, and degradeInit no longer marks it degraded. NetworkTask, though listed, keeps
            // the UI thread and priority 5, and an unlisted task keeps the UI thread.
            assertEquals(!on, s.call(StartupTask.class.getMethod("runOnUIThread"), listed));
            assertEquals(on ? 1005 : 5, s.call(StartupTask.class.getMethod("priority"), listed));
            s.call(StartupTask.class.getMethod("degradeInit"), listed);
            assertEquals(!on, listed.degraded);
            assertEquals(true, s.call(StartupTask.class.getMethod("runOnUIThread"), core));
            assertEquals(5, s.call(StartupTask.class.getMethod("priority"), core));
            assertEquals(true, s.call(StartupTask.class.getMethod("runOnUIThread"), new AdOaidUploadTask()));
        }
    }

    @Test
    public void apmAndStatisticsObservation() {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.STATISTIC_APM, on);
            StatisticImpl statistic = new StatisticImpl();
            // Off, logApm and forceApmUpload each add one entry, so sent holds 2; on, neither
            // does.
            s.call(statistic, "logApm", (Object) null);
            s.call(statistic, "forceApmUpload");
            assertEquals(on ? 0 : 2, statistic.sent.size());
            s = start(HookTarget.STATISTIC_LOG, on);
            // The same StatisticImpl is reused, so sent may already hold the APM entries. The log
            // event reaches sent in both cases and is only observed, with the observe line logged
            // when the switch is on.
            s.call(statistic, "log", "play_" + on, new Object[0]);
            assertTrue(statistic.sent.contains("play_" + on));
            assertEquals(on, s.logged("observe log <play_" + on + ">"));
            assertEquals(!on, s.call(new LogMonitorConfigManager(), "c"));
        }
    }

    @Test
    public void clipboard() {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.CLIPBOARD, on);
            // With the switch on, d returns null for the application context.
            assertEquals(on, s.call(new h2(), "d", RuntimeEnvironment.getApplication()) == null);
        }
    }

    @Test
    public void playerHintsAndGuides() {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.PLAYER_HINTS, on);
            PlayerCommentPopView pop = new PlayerCommentPopView();
            s.call(pop, "renderCommentListAndShow", Arrays.asList("c1", "c2"));
            PlayerRecommendSongHintView song = new PlayerRecommendSongHintView();
            s.call(song, "maybeDisplayHint");
            PlayerJankDialogHelper jank = new PlayerJankDialogHelper();
            s.call(jank, "showNMCacheIOErrorDialog", (Object) null);
            // On, none of the comment pop, song hint or jank dialog may show; off, at least one of
            // them must.
            assertEquals(!on, pop.shown != null || song.shown || jank.shown > 0);
            s = start(HookTarget.HOOK_GROUP_27, on);
            assertEquals(!on, s.call(new SearchGuide(), "isValid"));
            s = start(HookTarget.HOOK_GROUP_28, on);
            assertEquals(!on, s.call(new PodcastBottomGuideManager(), "isTimeToShowVoiceBookGuide"));
        }
    }

    @Test
    public void widgetAndPushGuides() {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.HOOK_GROUP_29, on);
            assertEquals(!on, s.call(new WidgetAddGuideDialogHelper.a(), "a"));
            PushGuideBottomSheetFragment sheet = new PushGuideBottomSheetFragment();
            // With the switch on, onCreateView returns null and the sheet dismisses itself after
            // onActivityCreated.
            Object view = s.call(sheet, "onCreateView", LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
            s.call(sheet, "onActivityCreated", (Object) null);
            assertEquals(on, view == null);
            assertEquals(on, sheet.dismissed);
        }
    }

    @Test
    public void lyricHintsAndLivePromotion() throws Exception {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.SECONDARY_GROUP_0, on);
            LyricVideoTipsDialog tips = new LyricVideoTipsDialog();
            s.call(tips, "oc");
            assertEquals(!on, tips.shown);
            s = start(HookTarget.COMMUNITY_LIVE, on);
            // listFromJson is static, so the receiver is null; on, the two-entry array yields an
            // empty list, and off it yields both entries.
            Object promotions = s.call(LivePromotion.class.getMethod("listFromJson", String.class), (Object) null, "[\"live a\",\"live b\"]");
            assertEquals(on ? 0 : 2, ((List<?>) promotions).size());
            CommentLiveViewHolder holder = new CommentLiveViewHolder(new View(RuntimeEnvironment.getApplication()));
            // On, the live row is hidden with GONE and never bound; off, it stays VISIBLE and
            // bound holds the row.
            s.call(holder, "onBindViewHolder", "live row", 0, 0);
            assertEquals(on ? View.GONE : View.VISIBLE, holder.itemView.getVisibility());
            assertEquals(on ? null : "live row", holder.bound);
        }
    }
}
