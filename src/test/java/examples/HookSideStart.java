/*
 * Runs the hook side end to end under Robolectric. It reads what the module app's start kept in
 * target/device and starts HookSide twice: once with every listed feature switch true and once
 * with all of them false. On each pass it calls the hooked target methods and prints one line per
 * feature showing what they returned or changed. After both passes it opens the target's mine page
 * with only the background switch varied, then runs a diagnostics pass with three features on and
 * two target classes removed. Every HookSide is stopped before the next one starts, so no pass
 * runs with another pass's switches.
 */
package examples;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.hook.HookTarget;

import com.netease.cloudmusic.abtest2.ABTestConfig;
import com.netease.cloudmusic.abtest2.ABTestManagerImpl;
import com.netease.cloudmusic.activity.LoadingAdActivity;
import com.netease.cloudmusic.ad.StartAppHelper;
import com.netease.cloudmusic.adapter.CommentAdapter;
import com.netease.cloudmusic.adapter.CommentVipRcmdAdapter;
import com.netease.cloudmusic.appupdate.CMUpdateConfig;
import com.netease.cloudmusic.appupdate.meta.UpdateInfo;
import com.netease.cloudmusic.core.startup.StartupTask;
import com.netease.cloudmusic.core.statistic.StatisticImpl;
import com.netease.cloudmusic.discovery.data.meta.DiscoveryBlockData;
import com.netease.cloudmusic.discovery.view.module.hometoptab.model.HomeTopTabInfo;
import com.netease.cloudmusic.discovery.view.module.hometoptab.model.TabExtra;
import com.netease.cloudmusic.discovery.view.module.music.v3.vipcard.HintVipNormalRenewalDialogueView;
import com.netease.cloudmusic.dsl.container.data.MixContainerData;
import com.netease.cloudmusic.fragment.LoadingAdFragment;
import com.netease.cloudmusic.fragment.LyricVideoTipsDialog;
import com.netease.cloudmusic.fragment.MyMusicFragmentV4;
import com.netease.cloudmusic.fragment.MyMusicProxyFragment;
import com.netease.cloudmusic.main.hint.push.PushGuideCenterDialogFragment;
import com.netease.cloudmusic.main.hint.push.PushGuideHintView;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.Banner;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.SearchGuide;
import com.netease.cloudmusic.meta.virtual.CommentGeneralBanner;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.module.ad.AdCloudReportTask;
import com.netease.cloudmusic.module.ad.LoadingAdManager;
import com.netease.cloudmusic.module.ad.audioclip.AdAudioClipManager;
import com.netease.cloudmusic.module.ad.meta.AdInfo;
import com.netease.cloudmusic.module.comment.CommentLiveViewHolder;
import com.netease.cloudmusic.module.hint.view.LyricsBottomHintView;
import com.netease.cloudmusic.module.hint.view.PlayerIncentiveAdView;
import com.netease.cloudmusic.module.hint.view.ScoreHintDialogView;
import com.netease.cloudmusic.module.player.vinylfakelayer.musicgift.meta.MusicGiftModel;
import com.netease.cloudmusic.module.startup.StartTimeHandler;
import com.netease.cloudmusic.music.biz.appwidgets.view.WidgetAddGuideDialogHelper;
import com.netease.cloudmusic.music.biz.search.complex.viewholder.ad.SearchAdItemLargeView;
import com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdView;
import com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdViewManger;
import com.netease.cloudmusic.music.biz.setting.activity.SettingActivity;
import com.netease.cloudmusic.music.biz.voice.home.PodcastBottomGuideManager;
import com.netease.cloudmusic.oaid.MusicOaidUploadManager;
import com.netease.cloudmusic.process.task.app.create.AdOaidUploadTask;
import com.netease.cloudmusic.process.task.app.create.NBLogTask;
import com.netease.cloudmusic.process.task.app.create.NeedLogToFileTask;
import com.netease.cloudmusic.process.task.main.create.AdColdBootEntranceTask;
import com.netease.cloudmusic.statistic.monitor.LogMonitorConfigManager;
import com.netease.cloudmusic.theme.core.ResourceRouter;
import com.netease.cloudmusic.ui.LaunchDialog;
import com.netease.cloudmusic.ui.PlayerJankDialogHelper;
import com.netease.cloudmusic.ui.ad.player.AdPlayerFullScreenHelper;
import com.netease.cloudmusic.ui.hint.PlayerCommentPopView;
import com.netease.cloudmusic.ui.hint.aidj.PlayerAIDJSwitchGuideView;
import com.netease.cloudmusic.utils.h2;
import com.netease.cloudmusic.utils.jn;
import com.netease.play.livepage.promotion.LivePromotion;
import com.raldeto.app.HookSide;
import com.raldeto.app.MainActivity;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hook side's start (README): the framework's part and no more. The framework binds and the
 * module app's side writes the switches; the framework loads the module into the target's
 * process and delivers the target package (the stand-in); then the features' hooked target
 * methods are called through the framework, once with the switches on and once off. Last, the
 * target's mine page opens with the background switch off and on (screenshot target/mine-page.png),
 * the background is cleared in the module app, and the page resumes. Then, with one feature's class
 * missing from the target build, a crash on a target thread; the report the module app stored is
 * kept in target/device for the module app's start.
 * Run: mvn -q test -Dtest=HookSideStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HookSideStart {

    /**
     * The feature groups that both switch passes flip together. Each entry contributes its
     * HookTarget.key, so a feature added to one of these arrays has its switch written as true in
     * the first pass and false in the second.
     */
    private static final HookTarget[] ADS = {HookTarget.SPLASH_AD, HookTarget.LAUNCH_DIALOG,
            HookTarget.AD_REPORT_JUMP, HookTarget.SEARCH_AD, HookTarget.AD_PRELOAD, HookTarget.FEED_AD,
            HookTarget.COMMENT_AD, HookTarget.PLAYER_AD, HookTarget.AUDIO_CLIP_AD};
    /**
     * The non-ad features switched by the loop in start. otherCalls prints lines under more labels
     * than this array names; only the keys listed in these arrays are written by that loop.
     */
    private static final HookTarget[] OTHERS = {HookTarget.UPDATE_DIALOG, HookTarget.START_TIME, HookTarget.HINTS,
            HookTarget.AUTOPLAY, HookTarget.DARK_MODE, HookTarget.PENDANT, HookTarget.OAID_REPORT, HookTarget.LOG_TASKS,
            HookTarget.STARTUP_BLOCKLIST, HookTarget.STATISTIC_APM, HookTarget.STATISTIC_LOG, HookTarget.CLIPBOARD,
            HookTarget.STARTUP_ORCHESTRATION, HookTarget.PLAYER_HINTS, HookTarget.HOOK_GROUP_27,
            HookTarget.HOOK_GROUP_28, HookTarget.HOOK_GROUP_29, HookTarget.SECONDARY_GROUP_0, HookTarget.COMMUNITY_LIVE};
    /**
     * The runtime stages. stageCalls checks their effect only after createActivity, but their
     * switches are flipped along with the other groups.
     */
    private static final HookTarget[] STAGES = {HookTarget.HOME_BLOCKS, HookTarget.TOP_CHANNELS, HookTarget.BOTTOM_NAV};

    /**
     * Depends on the state ModuleAppStart keeps in target/device. Without it, every printed line
     * reflects only the switches this method writes itself.
     */
    @Test
    public void start() throws Exception {
        HookSide.deviceStorage();
        // An empty map means nothing was kept. The run still proceeds, and only the hint is
        // printed instead of the chosen home blocks, channels and tabs.
        Map<String, Object> chosen = HookSide.loadDevice(RuntimeEnvironment.getApplication(), ModuleAppStart.DEVICE);
        System.out.println(chosen.isEmpty() ? "no " + ModuleAppStart.DEVICE + ": run ModuleAppStart first to choose home blocks, channels, tabs and a background"
                : "the module app's remote config (" + ModuleAppStart.DEVICE + "): home_blocks_filter=" + chosen.get("home_blocks_filter")
                + " top_channels_keep=" + chosen.get("top_channels_keep") + " bottom_nav_keep=" + chosen.get("bottom_nav_keep"));
        // The passes run on first, then off. The module log is printed only during the on pass.
        for (boolean on : new boolean[] {true, false}) {
            // Each pass copies the chosen map. The puts below therefore never reach chosen or the
            // next pass, and LinkedHashMap keeps the chosen keys ahead of the switches.
            Map<String, Object> switches = new LinkedHashMap<>(chosen);
            for (HookTarget t : ADS) {
                switches.put(t.key, on);
            }
            for (HookTarget t : OTHERS) {
                switches.put(t.key, on);
            }
            for (HookTarget t : STAGES) {
                switches.put(t.key, on);
            }
            // DRAWER is given a string rather than a boolean in both passes, so the framework
            // receives a value that is not a switch for that key.
            switches.put(HookTarget.DRAWER.key, "unreadable");
            // The blocklist names NBLogTask and CoreInitTask. The STARTUP_BLOCKLIST line later
            // compares these two against AdOaidUploadTask, which is not on the list.
            switches.put("startup_task_blocklist", new HashSet<>(Arrays.asList("NBLogTask", "CoreInitTask")));
            // The printed key count is read back from the framework's remote "config" group after
            // start, not from this map.
            HookSide side = HookSide.start(switches);
            System.out.println("==== switches " + (on ? "on" : "off") + "; the module app wrote "
                    + side.framework.getRemotePreferences("config").getAll().size() + " keys ====");
            if (on) {
                System.out.println("module log (first lines):");
                // Shows only the first line of each entry, for at most 12 entries.
                side.framework.logLines().stream().limit(12)
                        .forEach(l -> System.out.println("  " + l.split("\n")[0]));
            }
            // The plain calls run first. stageCalls comes last because it creates the target's
            // first activity, which is the step that installs the runtime stages.
            calls(side);
            otherCalls(side);
            stageCalls(side);
            // Stopping here ends this pass's hooks before the next HookSide starts with the
            // opposite switches.
            side.stop();
        }
        // minePage and diagnostics each start their own HookSide from chosen, independent of the
        // two passes above.
        minePage(chosen);
        diagnostics(chosen);
    }

    /**
     * Three features on in a target build that lacks two of their classes, two experiments the
     * target checks, and a crash on a target thread; the report is kept for the module app.
     */
    private static void diagnostics(Map<String, Object> chosen) throws Exception {
        // Every HookTarget key is written, and only three of them are true. Unlike the passes in
        // start, no feature is left unset.
        Map<String, Object> switches = new LinkedHashMap<>(chosen);
        for (HookTarget t : HookTarget.values()) {
            switches.put(t.key, t == HookTarget.FEED_AD || t == HookTarget.HOOK_GROUP_27 || t == HookTarget.DARK_MODE);
        }
        // without names the two classes the target build lacks for this run. The version is
        // HookSide.TARGET_VERSION.
        HookSide side = HookSide.start(switches, HookSide.TARGET_VERSION, HookSide.without(
                "com.netease.cloudmusic.meta.SearchGuide", "com.netease.cloudmusic.theme.core.ResourceRouter"));
        System.out.println("==== diagnostics: FEED_AD, HOOK_GROUP_27 and DARK_MODE on, the target build lacks SearchGuide "
                + "and ResourceRouter; a crash on a target thread ====");
        // A hooked call made while both classes are absent, with FEED_AD on.
        side.call(new Banner(true), "isAdBanner");
        // The server's assignment: exp-a gets t1 and best-search gets c. ABTestManagerImpl is
        // built from this map, and the printed group can be compared against it and against
        // abtest_force_map.
        Map<String, String> assigned = new LinkedHashMap<>();
        assigned.put("exp-a", "t1");
        assigned.put("best-search", "c");
        ABTestManagerImpl abTests = new ABTestManagerImpl(assigned);
        for (String experiment : assigned.keySet()) {
            // getGroupKeys is called through a Method taken from ABTestConfig, with the returned
            // config as receiver.
            Object config = side.call(abTests, "checkExperiment", experiment, true);
            System.out.println("  the target checks experiment " + experiment + ": group "
                    + side.call(ABTestConfig.class.getMethod("getGroupKeys"), config) + " (the server assigned "
                    + assigned.get(experiment) + "; abtest_force_map=" + chosen.get("abtest_force_map") + ")");
        }
        // Throws an uncaught exception on a thread named "player". join returns only after that
        // thread has died.
        Thread player = new Thread(() -> {
            throw new IllegalStateException("player crashed");
        }, "player");
        player.start();
        player.join();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("hook_status", 0);
        // Polls until both the crash count and the best-search experiment appear in the stored
        // state. A single read could miss whichever of them is not stored yet.
        HookSide.await(() -> stored.getString("state", "").contains("\"hitCount\":1")
                && stored.getString("items", "").contains("best-search"));
        System.out.println("  the module app's StatusProvider stored: " + stored.getString("state", null));
        // Written to DEVICE, which ModuleAppStart reads back with loadDevice so its diagnostics
        // page shows this report.
        HookSide.saveReport(RuntimeEnvironment.getApplication(), ModuleAppStart.DEVICE);
        System.out.println("  kept for the module app's start: " + ModuleAppStart.DEVICE.getAbsolutePath());
        side.stop();
    }

    /** The target's mine page with the background switch off, then on; then a clear in the module app. */
    private static void minePage(Map<String, Object> chosen) throws Exception {
        // Off first, then on. Only the on pass takes a screenshot and then clears the background
        // in the module app.
        for (boolean on : new boolean[] {false, true}) {
            Map<String, Object> switches = new LinkedHashMap<>(chosen);
            // Only MINE_BACKGROUND is added to chosen; no other feature switch is written in this
            // method.
            switches.put(HookTarget.MINE_BACKGROUND.key, on);
            HookSide side = HookSide.start(switches);
            side.createActivity();
            // The target's MainActivity, named in full because the imported MainActivity is the
            // module app's.
            com.netease.cloudmusic.activity.MainActivity target = side.openMinePage();
            // In the off pass the condition is true at once. In the on pass it waits until
            // injected returns something for the mine fragment.
            HookSide.await(() -> !on || HookSide.injected(target.mine) != null);
            System.out.println("==== mine page, background switch " + (on ? "on" : "off") + " ====");
            printMinePage(side, target.mine);
            if (on) {
                File out = new File("target/mine-page.png");
                HookSide.screenshot(target.getWindow().getDecorView(), 1080, 1920, out);
                System.out.println("  screenshot: " + out.getAbsolutePath());

                // The user clears the background in the module app, then comes back to the mine page.
                MainActivity module = Robolectric.buildActivity(MainActivity.class).setup().get();
                // A module app activity built and set up in the same process as the open target
                // page.
                View container = module.findViewById(io.github.yigenhuobah.raldeto.R.id.settings_container);
                HookSide.await(() -> container.findViewWithTag("page_home_customize") != null);
                // Opens the home customize page, which holds the mine_bg_clear row.
                container.findViewWithTag("page_home_customize").performClick();
                HookSide.await(() -> module.currentFragment.getView() != null
                        && module.currentFragment.getView().findViewWithTag("mine_bg_clear") != null);
                module.currentFragment.getView().findViewWithTag("mine_bg_clear").performClick();
                ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Waits until findSavedImage returns null, meaning the saved picture is gone.
                HookSide.await(() -> app.hook.MineBackgroundHelper.findSavedImage(module) == null);
                System.out.println("==== cleared in the module app (" + ShadowToast.getTextOfLatestToast() + "); the mine page resumes ====");
                // The page's background object is resumed by hand. This is the only step here that
                // lets the page notice the cleared picture, and the await below checks that the
                // injected view has gone.
                side.call(target.mine.background, "onResume");
                HookSide.await(() -> HookSide.injected(target.mine) == null);
                printMinePage(side, target.mine);
            }
            side.stop();
        }
    }

    /**
     * Lists the children of page.background.a. For an ImageView holding a bitmap, it samples one
     * pixel at a quarter and one at three quarters of the width, both at half the height. For the
     * 400x200 picture ModuleAppStart picks, these are (100,100) and (300,100). An opaque red pixel
     * prints as ffff0000.
     */
    private static void printMinePage(HookSide s, MyMusicFragmentV4 page) {
        ViewGroup container = page.background.a;
        System.out.println("  background container holds " + container.getChildCount() + " view(s)");
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            String line = "    " + child.getClass().getSimpleName() + " tag=" + child.getTag();
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap();
                line += " image " + b.getWidth() + "x" + b.getHeight() + " left pixel #"
                        + Integer.toHexString(b.getPixel(b.getWidth() / 4, b.getHeight() / 2)) + " right pixel #"
                        + Integer.toHexString(b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2));
            }
            System.out.println(line);
        }
        // kc is called on a fresh MyMusicProxyFragment, not on the page passed in.
        System.out.println("  full-screen background mode=" + page.fullScreen + " restyled=" + page.restyled
                + " custom background (kc)=" + s.call(new MyMusicProxyFragment(), "kc"));
    }

    /**
     * The ad features. Each line combines what the hooked methods returned with fields the target
     * code set, so the on and off passes can be compared line by line.
     */
    private static void calls(HookSide s) {
        LoadingAdManager manager = new LoadingAdManager();
        AdInfo ad = new AdInfo("splash-1");
        LoadingAdActivity splash = Robolectric.buildActivity(LoadingAdActivity.class).get();
        // The Object cast passes one null argument to the varargs call rather than a null array.
        s.call(splash, "onCreate", (Object) null);
        View splashView = new View(RuntimeEnvironment.getApplication());
        s.call(new LoadingAdFragment(), "onViewCreated", splashView, null);
        // E and F take the same AdInfo; o is called with true. The activity and view states show
        // what onCreate and onViewCreated did to them.
        print("SPLASH_AD", "E(ad)=" + s.call(manager, "E", ad) + " F(ad)=" + s.call(manager, "F", ad)
                + " o()=" + s.call(manager, "o", true) + " activity finishing=" + splash.isFinishing()
                + " view visible=" + (splashView.getVisibility() == View.VISIBLE));

        LaunchDialog dialog = new LaunchDialog();
        // All three dialog methods get a null first argument. shown collects what was actually
        // displayed.
        s.call(dialog, "showCompactDialog", null, new LaunchDialog.Data("sale"));
        s.call(dialog, "showSinglePicDialog", null, new LaunchDialog.Data("vip"));
        s.call(dialog, "showLoginDialog", null, new LaunchDialog.Data("account"));
        print("LAUNCH_DIALOG", "shown=" + dialog.shown);

        AdCloudReportTask report = new AdCloudReportTask();
        // AdCloudReportTask's result and its requestsSent count come from the same execute call.
        // startApp gets three nulls and true.
        print("AD_REPORT_JUMP", "execute()=" + s.call(report, "execute") + " requests sent=" + report.requestsSent
                + " startApp()=" + s.call(new StartAppHelper.b(), "startApp", null, null, null, true));

        RNSearchAdView slot = new RNSearchAdView(RuntimeEnvironment.getApplication());
        // The slot starts out GONE, so a visible slot afterwards means newStyle made it visible.
        slot.setVisibility(View.GONE);
        s.call(new RNSearchAdViewManger(), "newStyle", slot, new Ad("search"), 0, "card");
        SearchAdItemLargeView item = new SearchAdItemLargeView(RuntimeEnvironment.getApplication());
        s.call(item, "e", new Ad("result"), 1, null, null);
        print("SEARCH_AD", "ad slot visible=" + (slot.getVisibility() == View.VISIBLE)
                + " result ad visible=" + (item.getVisibility() == View.VISIBLE));

        AdColdBootEntranceTask preload = new AdColdBootEntranceTask();
        s.call(preload, "init");
        print("AD_PRELOAD", "preload task ran=" + preload.ran);

        // One ad banner and one plain banner, so the two passes show how isAdBanner answers each.
        print("FEED_AD", "ad banner isAdBanner=" + s.call(new Banner(true), "isAdBanner")
                + " plain banner isAdBanner=" + s.call(new Banner(false), "isAdBanner"));

        // The entry carries an ad, a general banner and an empty VIP list. y1 decides which of
        // these the row shows.
        CommentListEntry entry = new CommentListEntry();
        entry.ad = new Ad("comment");
        entry.commentGeneralBanner = new CommentGeneralBanner();
        entry.vipRcmdList = new ArrayList<>();
        CommentAdapter adapter = new CommentAdapter();
        s.call(adapter, "y1", entry);
        print("COMMENT_AD", "row shows " + adapter.shown + " vip items="
                + s.call(new CommentVipRcmdAdapter(), "getItemCount") + " tag valid=" + s.call(new Comment(), "isTagValid"));

        print("PLAYER_AD", "gift valid=" + s.call(new MusicGiftModel(), "isValid") + " full-screen ad="
                + s.call(new AdPlayerFullScreenHelper(), "checkNeedExpose", new Ad("player")));

        AdAudioClipManager clips = new AdAudioClipManager();
        List<Object> finished = new ArrayList<>();
        // The cast selects Function1 as the lambda's type. finished records every value the
        // callback receives.
        Object played = s.call(clips, "d", "clip-1", 0, 0L, (kotlin.jvm.functions.Function1<Object, Object>) x -> {
            finished.add(x);
            return null;
        }, null);
        print("AUDIO_CLIP_AD", "d()=" + played + " onFinish got " + finished + " clips played=" + clips.clipsPlayed
                + " c()=" + s.call(clips, "c", null, null, 0L, null, null));
    }

    /**
     * The non-ad features and the switch labels that follow them. Each print groups the calls
     * behind one label.
     */
    private static void otherCalls(HookSide s) throws Exception {
        fw0.e updateDialog = new fw0.e();
        // Arguments null, false, false; dialogs the target displays are counted in
        // updateDialog.shown.
        s.call(updateDialog, "q", null, false, false);
        print("UPDATE_DIALOG", "hasNewVersion()=" + s.call(new CMUpdateConfig(), "hasNewVersion") + " d.B()="
                + s.call(new com.netease.cloudmusic.appupdate.d(), "B") + " needPopUp=" + s.call(new UpdateInfo(), "getNeedPopUp")
                + " dialogs shown=" + updateDialog.shown);

        StartTimeHandler startTime = new StartTimeHandler();
        List<String> ran = new ArrayList<>();
        // ran shows whether the action ran at once; startTime.delayed shows whether it was held
        // back.
        s.call(startTime, "checkDelayDoAction", (Runnable) () -> ran.add("home"), "home");
        print("START_TIME", "isNeedDelayStart()=" + s.call(startTime, "isNeedDelayStart") + " red page delay="
                + s.call(startTime, "getStartAppRedPageDelayTime", "home") + " ran now=" + ran + " delayed=" + startTime.delayed);

        ScoreHintDialogView score = new ScoreHintDialogView();
        s.call(score, "maybeDisplayHint");
        // The three maybeDisplayHint targets return a boolean, nothing, and a reference. The score
        // hint is therefore read from its shown field.
        print("HINTS", "push hint (boolean)=" + s.call(new PushGuideHintView(), "maybeDisplayHint") + " score hint (void) shown="
                + score.shown + " VIP hint (reference)=" + s.call(new HintVipNormalRenewalDialogueView(), "maybeDisplayHint")
                + " youth dialog=" + s.call(new nr2.c(), "checkAndShowYouthDialog", (Object) null));

        // Five autoplay-related getters, each on a new instance.
        print("AUTOPLAY", "settings V8()=" + s.call(new SettingActivity(), "V8") + " jn.m0()=" + s.call(new jn(), "m0")
                + " tt0.d.a()=" + s.call(new tt0.d(), "a") + " vt0.r.j()=" + s.call(new vt0.r(), "j")
                + " lv0.j.e()=" + s.call(new lv0.j(), "e"));
        print("DARK_MODE", "isNightTheme()=" + s.call(new ResourceRouter(), "isNightTheme")
                + " isUiModeNightYes()=" + s.call(new ResourceRouter(), "isUiModeNightYes"));
        print("PENDANT", "jn.L()=" + s.call(new jn(), "L"));

        MusicOaidUploadManager oaid = new MusicOaidUploadManager();
        // o is called first with an identifier, then with no argument. uploaded reflects both
        // calls.
        s.call(oaid, "o", "oaid-1");
        s.call(oaid, "o");
        AdOaidUploadTask oaidTask = new AdOaidUploadTask();
        s.call(oaidTask, "init");
        print("OAID_REPORT", "uploaded=" + oaid.uploaded + " upload task ran=" + oaidTask.ran);
        NeedLogToFileTask toFile = new NeedLogToFileTask();
        NBLogTask nbLog = new NBLogTask();
        s.call(toFile, "init");
        s.call(nbLog, "init");
        print("LOG_TASKS", "log-to-file task ran=" + toFile.ran + " NB log task ran=" + nbLog.ran);

        StringBuilder tasks = new StringBuilder();
        StringBuilder order = new StringBuilder();
        // Two tasks on the remote blocklist and one that is not. For each task, needExecute is
        // read, then degradeInit runs, and runOnUIThread, priority and degraded are read after it.
        for (StartupTask task : new StartupTask[] {new NBLogTask(), new StartupTask("CoreInitTask"), new AdOaidUploadTask()}) {
            // The Method is taken from StartupTask and invoked with the task as receiver, for all
            // three tasks alike.
            tasks.append(task.name).append(" needExecute=").append(s.call(StartupTask.class.getMethod("needExecute"), task)).append("; ");
            s.call(StartupTask.class.getMethod("degradeInit"), task);
            order.append(task.name).append(" UI thread=").append(s.call(StartupTask.class.getMethod("runOnUIThread"), task))
                    .append(" priority=").append(s.call(StartupTask.class.getMethod("priority"), task))
                    .append(" degraded=").append(task.degraded).append("; ");
        }
        print("STARTUP_BLOCKLIST", "(remote list: NBLogTask, CoreInitTask) " + tasks);
        print("STARTUP_ORCHESTRATION", order.toString());

        // One StatisticImpl is used throughout, so the second sent value includes whatever the APM
        // calls added.
        StatisticImpl statistic = new StatisticImpl();
        s.call(statistic, "logApm", (Object) null);
        s.call(statistic, "forceApmUpload");
        print("STATISTIC_APM", "sent=" + statistic.sent);
        s.call(statistic, "log", "play_start", new Object[0]);
        s.call(statistic, "log", "play_end", new Object[0]);
        print("STATISTIC_LOG", "sent=" + statistic.sent + " observed in the module log="
                + s.logged("observe log <play_start>") + " monitor b()=" + s.call(new LogMonitorConfigManager(), "b"));
        print("CLIPBOARD", "h2.d()=" + s.call(new h2(), "d", RuntimeEnvironment.getApplication()));

        PlayerCommentPopView pop = new PlayerCommentPopView();
        s.call(pop, "renderCommentListAndShow", Arrays.asList("comment 1", "comment 2"));
        PlayerJankDialogHelper jank = new PlayerJankDialogHelper();
        s.call(jank, "showPlayJankNetErrorDialog", (Object) null);
        PlayerIncentiveAdView incentive = new PlayerIncentiveAdView();
        s.call(incentive, "maybeDisplayHint");
        print("PLAYER_HINTS", "comment pop shown=" + pop.shown + " jank dialogs=" + jank.shown + " incentive hint shown=" + incentive.shown);
        print("SEARCH_GUIDE", "SearchGuide.isValid()=" + s.call(new SearchGuide(), "isValid"));
        PlayerAIDJSwitchGuideView aiDj = new PlayerAIDJSwitchGuideView();
        s.call(aiDj, "showGuide", "AI DJ", "try it", 3000L);
        print("PODCAST_GUIDE", "FM autoplay guide=" + s.call(new PodcastBottomGuideManager(), "isTimeToShowFMAutoPlayGuide")
                + " AI DJ guide shown=" + aiDj.shown);
        PushGuideCenterDialogFragment push = new PushGuideCenterDialogFragment();
        // onCreateView gets an inflater with a null container and null state. The result is only
        // tested for null.
        Object pushView = s.call(push, "onCreateView", LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
        s.call(push, "onActivityCreated", (Object) null);
        print("WIDGET_PUSH_GUIDE", "widget guide a()=" + s.call(new WidgetAddGuideDialogHelper.a(), "a")
                + " push guide view=" + (pushView == null ? "null" : "a View") + " dismissed=" + push.dismissed);
        LyricsBottomHintView lyricHint = new LyricsBottomHintView();
        s.call(lyricHint, "maybeDisplayHint");
        LyricVideoTipsDialog tips = new LyricVideoTipsDialog();
        s.call(tips, "oc");
        print("LYRIC_HINTS", "lyric hint shown=" + lyricHint.shown + " video tips shown=" + tips.shown);
        CommentLiveViewHolder live = new CommentLiveViewHolder(new View(RuntimeEnvironment.getApplication()));
        s.call(live, "onBindViewHolder", "live row", 0, 0);
        // listFromJson is static, so the receiver is null. It parses a JSON array of two strings.
        print("LIVE_PROMOTION", "promotions=" + s.call(LivePromotion.class.getMethod("listFromJson", String.class), (Object) null,
                "[\"live a\",\"live b\"]") + " live row visible=" + (live.itemView.getVisibility() == View.VISIBLE));
    }

    /** The target creates its first activity; the runtime stages install, then filter what the getters give. */
    private static void stageCalls(HookSide s) throws Exception {
        s.createActivity();
        // Four codes in the order list and four resource objects. One resource is keyed by
        // blockCode rather than positionCode.
        MixContainerData mix = new MixContainerData(
                "[\"PAGE_RECOMMEND_RANK\",\"PAGE_RECOMMEND_DAILY_RECOMMEND\",\"PAGE_RECOMMEND_RADAR\",\"PAGE_RECOMMEND_GREETING\"]",
                Arrays.asList(new JSONObject().put("positionCode", "PAGE_BLOCK_TOPLIST_2"),
                        new JSONObject().put("positionCode", "PAGE_RECOMMEND_DAILY_RECOMMEND"),
                        new JSONObject().put("blockCode", "home_radar_playlist_module_1"),
                        new JSONObject().put("positionCode", "PAGE_RECOMMEND_GREETING")));
        DiscoveryBlockData discovery = new DiscoveryBlockData(Arrays.asList(new DiscoveryBlockData.Block("PAGE_RECOMMEND_RANK"),
                new DiscoveryBlockData.Block("PAGE_RECOMMEND_GREETING"), new DiscoveryBlockData.Block("PAGE_RECOMMEND_RADAR")));
        // The cache entry is read back through decodeString, so a stage hooked there can filter
        // the stored JSON.
        MMKV cache = new MMKV("HOME_RECOMMEND_CACHE");
        cache.encode("blocks", "{\"blocks\":[{\"blockCode\":\"PAGE_RECOMMEND_RADAR\"},{\"blockCode\":\"PAGE_RECOMMEND_GREETING\"}]}");
        print("HOME_BLOCKS", "order=" + s.call(mix, "getBlockCodeOrderList") + " resources=" + s.call(mix, "getResources")
                + " discovery blocks=" + s.call(discovery, "getBlockList") + " cached=" + s.call(cache, "decodeString", "blocks"));
        List<HomeTopTabInfo> channels = new ArrayList<>();
        // Five channel titles, in display order.
        for (String title : new String[] {"心动", "推荐", "音乐", "播客", "听书"}) {
            channels.add(new HomeTopTabInfo(title));
        }
        print("TOP_CHANNELS", "channels=" + s.call(new TabExtra(channels), "getNowChannelItems")
                + " can delete=" + s.call(channels.get(0), "getCanDelete"));
        // Five tabs with the ids home, search, follow, mine and social.
        List<th0.h.Tab> tabs = Arrays.asList(new th0.h.Tab("home", "首页"), new th0.h.Tab("search", "搜索"),
                new th0.h.Tab("follow", "关注"), new th0.h.Tab("mine", "我的"), new th0.h.Tab("social", "社区"));
        tf0.o.a bar = new tf0.o.a();
        s.call(bar, "y", tabs, false);
        print("BOTTOM_NAV", "th0.h.h()=" + s.call(new th0.h(tabs), "h") + " tab bar shows " + bar.shown
                + " FM tab=" + s.call(new SettingActivity(), "T8"));
    }

    /**
     * %-21s pads the label to 21 columns, the length of STARTUP_ORCHESTRATION, so every result
     * starts in the same column.
     */
    private static void print(String feature, String result) {
        System.out.printf("  %-21s %s%n", feature, result);
    }
}
