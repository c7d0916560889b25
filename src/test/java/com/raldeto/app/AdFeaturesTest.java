/*
 * Checks each ad feature hook by running the hook side twice, once with the feature's switch on
 * and once off. Each run calls the fake target's methods through the side and compares what the
 * target then returns, shows or sends. Because each run restarts the side, one feature's result
 * cannot leak into the other run. Later tests check how the install behaves when things go wrong:
 * a missing target class, a method whose return type does not fit the hook, a version profile that
 * renames a method, switches that leave nothing to install, and an installer group that throws.
 */
package com.raldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.hook.DiagReporter;
import app.hook.HookTarget;
import app.hook2.FeatureHookInstaller;
import app.hook2.FlagHooker;
import app.hook2.HookHelper;
import app.hook2.HookInstaller;

import com.netease.cloudmusic.activity.LoadingAdActivity;
import com.netease.cloudmusic.ad.StartAppHelper;
import com.netease.cloudmusic.adapter.CommentAdapter;
import com.netease.cloudmusic.adapter.CommentVipRcmdAdapter;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.Banner;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.meta.virtual.SpecialComment;
import com.netease.cloudmusic.module.ad.AdCloudReportTask;
import com.netease.cloudmusic.module.ad.LoadingAdManager;
import com.netease.cloudmusic.module.ad.audioclip.AdAudioClipManager;
import com.netease.cloudmusic.module.ad.meta.AdInfo;
import com.netease.cloudmusic.module.ad.playerjar.PlayerAdJarDelegateImpl;
import com.netease.cloudmusic.module.player.vinylfakelayer.musicgift.meta.MusicGiftModel;
import com.netease.cloudmusic.music.biz.search.complex.viewholder.ad.SearchAdItemMediumView;
import com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdView;
import com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdViewManger;
import com.netease.cloudmusic.process.task.main.createproxy.PodcastRewardAdTask;
import com.netease.cloudmusic.ui.LaunchDialog;
import com.netease.cloudmusic.ui.ad.player.AdPlayerFullScreenHelper;

import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdFeaturesTest {

    /**
     * The running hook side, replaced on every `start` and stopped after each test.
     */
    private HookSide side;

    @After
    public void stop() {
        if (side != null) {
            side.stop();
        }
    }

    private HookSide start(HookTarget feature, boolean on) {
        // Only the given feature's key is put in the switch map, and any earlier side is stopped
        // first so each run installs afresh.
        if (side != null) {
            side.stop();
        }
        side = HookSide.start(Collections.singletonMap(feature.key, on));
        return side;
    }

    @Test
    public void splashAd() {
        for (boolean on : new boolean[] {true, false}) {
            HookSide s = start(HookTarget.SPLASH_AD, on);
            LoadingAdManager manager = new LoadingAdManager();
            LoadingAdActivity activity = Robolectric.buildActivity(LoadingAdActivity.class).get();
            // `onCreate` is called through the side with a null bundle so the hook can act on the
            // activity. With the feature on, the activity finishes itself.
            s.call(activity, "onCreate", (Object) null);
            assertEquals(!on, s.call(manager, "F", new AdInfo("a")));
            // With the feature on, `F` no longer accepts the ad and `o(true)` returns an empty
            // list instead of the target's two entries.
            assertEquals(on ? 0 : 2, ((List<?>) s.call(manager, "o", true)).size());
            assertEquals(on, activity.isFinishing());
        }
    }

    @Test
    public void launchDialog() {
        for (boolean on : new boolean[] {true, false}) {
            LaunchDialog dialog = new LaunchDialog();
            HookSide s = start(HookTarget.LAUNCH_DIALOG, on);
            s.call(dialog, "showDialog", null, new LaunchDialog.Data("sale"));
            s.call(dialog, "showLoginDialog", null, new LaunchDialog.Data("account"));
            // Only the sale dialog is suppressed. The login dialog is always shown, so `shown`
            // differs only by `dialog sale`.
            assertEquals(on ? Arrays.asList("login account") : Arrays.asList("dialog sale", "login account"), dialog.shown);
        }
    }

    @Test
    public void adReportAndJump() {
        for (boolean on : new boolean[] {true, false}) {
            HookSide s = start(HookTarget.AD_REPORT_JUMP, on);
            AdCloudReportTask report = new AdCloudReportTask();
            // With the feature on, `execute` still returns true but sends no request. `startApp`
            // returns false, so the jump does not happen.
            assertEquals(on, s.call(report, "execute"));
            assertEquals(on ? 0 : 1, report.requestsSent);
            assertEquals(!on, s.call(new StartAppHelper.b(), "startApp", null, null, null, false));
        }
    }

    @Test
    public void searchAd() {
        for (boolean on : new boolean[] {true, false}) {
            HookSide s = start(HookTarget.SEARCH_AD, on);
            RNSearchAdView slot = new RNSearchAdView(RuntimeEnvironment.getApplication());
            // The slot starts hidden. With the feature off, `oldStyle` makes it visible; with it
            // on, the slot stays gone and the medium item is hidden as well.
            slot.setVisibility(View.GONE);
            s.call(new RNSearchAdViewManger(), "oldStyle", slot, new Ad("a"), 0, "card");
            SearchAdItemMediumView item = new SearchAdItemMediumView(RuntimeEnvironment.getApplication());
            s.call(item, "e", new Ad("b"), 0, null, null);
            assertEquals(on ? View.GONE : View.VISIBLE, slot.getVisibility());
            assertEquals(on ? View.GONE : View.VISIBLE, item.getVisibility());
        }
    }

    @Test
    public void adPreload() {
        for (boolean on : new boolean[] {true, false}) {
            HookSide s = start(HookTarget.AD_PRELOAD, on);
            PodcastRewardAdTask task = new PodcastRewardAdTask();
            s.call(task, "init");
            // With the feature on, `init` returns without running the preload task.
            assertEquals(!on, task.ran);
        }
    }

    @Test
    public void feedAd() {
        for (boolean on : new boolean[] {true, false}) {
            HookSide s = start(HookTarget.FEED_AD, on);
            assertEquals(!on, s.call(new Banner(true), "isAdBanner"));
            // Only banners built as ads are affected. A non-ad banner reports false either way.
            assertEquals(false, s.call(new Banner(false), "isAdBanner"));
        }
    }

    @Test
    public void commentAd() {
        for (boolean on : new boolean[] {true, false}) {
            HookSide s = start(HookTarget.COMMENT_AD, on);
            CommentListEntry entry = new CommentListEntry();
            entry.ad = new Ad("c");
            entry.liveRcmdList = new ArrayList<>();
            CommentAdapter adapter = new CommentAdapter();
            s.call(adapter, "y1", entry);
            // With the feature on, the ad and live-recommendation rows are dropped, the VIP
            // recommendation adapter reports 0 items, the tag check fails and `getVipRcmdList`
            // returns null.
            assertEquals(on ? Arrays.asList("comment") : Arrays.asList("ad", "live", "comment"), adapter.shown);
            assertEquals(on ? 0 : 3, s.call(new CommentVipRcmdAdapter(), "getItemCount"));
            assertEquals(!on, s.call(new Comment(), "isTagValid"));
            assertEquals(on, s.call(new SpecialComment(), "getVipRcmdList") == null);
        }
    }

    @Test
    public void playerAd() {
        for (boolean on : new boolean[] {true, false}) {
            HookSide s = start(HookTarget.PLAYER_AD, on);
            PlayerAdJarDelegateImpl delegate = new PlayerAdJarDelegateImpl();
            s.call(delegate, "q", new Ad("p"));
            // With the feature on, no player ad is shown, the music gift model is invalid and
            // full-screen exposure is not needed.
            assertEquals(on ? 0 : 1, delegate.adsShown);
            assertEquals(!on, s.call(new MusicGiftModel(), "isValid"));
            assertEquals(!on, s.call(new AdPlayerFullScreenHelper(), "checkNeedExpose", new Ad("p")));
        }
    }

    @Test
    public void audioClipAd() {
        for (boolean on : new boolean[] {true, false}) {
            HookSide s = start(HookTarget.AUDIO_CLIP_AD, on);
            AdAudioClipManager clips = new AdAudioClipManager();
            List<Object> finished = new ArrayList<>();
            // Records what the finish callback receives. `String.valueOf` turns a null argument
            // into "null".
            Function1<Object, Object> onFinish = x -> finished.add(String.valueOf(x));
            Object played = s.call(clips, "d", "clip-1", 0, 0L, onFinish, null);
            assertEquals(on ? null : "clip-1", played);
            // With the feature on, `d` plays nothing but still calls the finish callback with
            // null, so the caller is not left waiting. With it off, the callback gets `clip-1`.
            assertEquals(Arrays.asList(on ? "null" : "clip-1"), finished);
            assertEquals(!on, s.call(clips, "c", null, null, 0L, null, null));
        }
    }

    @Test
    public void aMissingClassIsReportedAndTheOtherFeaturesStillInstall() {
        Map<String, Boolean> switches = new HashMap<>();
        switches.put(HookTarget.HOOK_GROUP_27.key, true);
        switches.put(HookTarget.FEED_AD.key, true);
        // The target build is given without `SearchGuide`, so only `HOOK_GROUP_27` loses its
        // class.
        side = HookSide.start(switches, HookSide.TARGET_VERSION, HookSide.without("com.netease.cloudmusic.meta.SearchGuide"));
        assertTrue(side.logged("UI-11 skip: class not found com.netease.cloudmusic.meta.SearchGuide"));
        assertTrue(DiagReporter.unavailableFeatures.contains(HookTarget.HOOK_GROUP_27));
        assertFalse(DiagReporter.unavailableFeatures.contains(HookTarget.FEED_AD));
        // `FEED_AD` installs despite the other group's failure, so the ad banner is reported as
        // not an ad.
        assertEquals(false, side.call(new Banner(true), "isAdBanner"));
    }

    @Test
    public void aMethodOfAnotherReturnTypeIsNotHooked() throws Exception {
        HookSide s = start(HookTarget.FEED_AD, true);
        int failed = DiagReporter.store.failedCount(HookTarget.FEED_AD.key);
        // `toString` returns a String, but `FlagHooker` is built to force a boolean. The trailing
        // `true` passed with it is an argument whose meaning this code does not show.
        boolean hooked = HookHelper.hookMethod(s.module, HookTarget.FEED_AD, "Banner#toString",
                Banner.class.getMethod("toString"), new FlagHooker(s.module, HookTarget.FEED_AD, "x", false), true);
        assertFalse(hooked);
        // The mismatch is logged and counted as one more failure for `FEED_AD`, and no hook is
        // installed.
        assertTrue(s.logged("(constBool requires boolean); not installed"));
        assertEquals(failed + 1, DiagReporter.store.failedCount(HookTarget.FEED_AD.key));
    }

    @Test
    public void theVersionProfileRenamesAMethod() {
        HookSide s = start(HookTarget.SPLASH_AD, true);
        // Under the default target version, the profile maps `E` to `F` and the hook registers as
        // `LoadingAdManager#E`.
        assertTrue(s.logged("profile mapped method com.netease.cloudmusic.module.ad.LoadingAdManager#E -> F"));
        assertTrue(s.logged("registered LoadingAdManager#E(AdInfo)Z"));
        s.stop();
        // Build 9006008 has no profile, so nothing is mapped and the hook registers directly as
        // `F`.
        side = HookSide.start(Collections.singletonMap(HookTarget.SPLASH_AD.key, true), 9006008L);
        assertTrue(side.logged("target version 9006008 profile none"));
        assertFalse(side.logged("profile mapped method"));
        assertTrue(side.logged("registered LoadingAdManager#F(AdInfo)Z"));
    }

    @Test
    public void aBlockedFeatureIsNeitherInstalledNorCountedAsOn() {
        Map<String, Boolean> switches = new HashMap<>();
        for (HookTarget t : HookTarget.values()) {
            // Every switch is off except `DRAWER`. The log shows nothing but the A/B observer
            // installs, so `DRAWER` is not counted as on.
            switches.put(t.key, t == HookTarget.DRAWER);
        }
        side = HookSide.start(switches);
        assertTrue(side.logged("all features disabled, only ABTest observer"));
        // With no feed-ad hook installed, the target's own answer, true, comes back.
        assertEquals(true, side.call(new Banner(true), "isAdBanner"));
    }

    @Test
    public void theInstallerGoesOnAfterAGroupThrows() {
        HookInstaller splash = FeatureHookInstaller.featureHandlers.get(HookTarget.SPLASH_AD);
        // Swaps in a `SPLASH_AD` installer that always throws. The `finally` block puts the
        // original back even if `start` itself throws, so later tests see the real handler.
        FeatureHookInstaller.featureHandlers.put(HookTarget.SPLASH_AD, (module, loader, config, target) -> {
            throw new IllegalStateException("broken group");
        });
        try {
            Map<String, Boolean> switches = new HashMap<>();
            switches.put(HookTarget.SPLASH_AD.key, true);
            switches.put(HookTarget.FEED_AD.key, true);
            side = HookSide.start(switches);
        } finally {
            FeatureHookInstaller.featureHandlers.put(HookTarget.SPLASH_AD, splash);
        }
        assertTrue(side.logged(HookTarget.SPLASH_AD.key + " install threw"));
        // The thrown install is logged and counted once as a critical failure for `SPLASH_AD`, and
        // `FEED_AD` still installs after it.
        assertEquals(1, DiagReporter.store.criticalFailedCount(HookTarget.SPLASH_AD.key));
        assertEquals(false, side.call(new Banner(true), "isAdBanner"));
    }
}
