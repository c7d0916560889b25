package examples;

import android.view.View;

import app.hook.HookTarget;

import com.netease.cloudmusic.activity.LoadingAdActivity;
import com.netease.cloudmusic.ad.StartAppHelper;
import com.netease.cloudmusic.adapter.CommentAdapter;
import com.netease.cloudmusic.adapter.CommentVipRcmdAdapter;
import com.netease.cloudmusic.fragment.LoadingAdFragment;
import com.netease.cloudmusic.meta.Ad;
import com.netease.cloudmusic.meta.Banner;
import com.netease.cloudmusic.meta.Comment;
import com.netease.cloudmusic.meta.virtual.CommentGeneralBanner;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.module.ad.AdCloudReportTask;
import com.netease.cloudmusic.module.ad.LoadingAdManager;
import com.netease.cloudmusic.module.ad.audioclip.AdAudioClipManager;
import com.netease.cloudmusic.module.ad.meta.AdInfo;
import com.netease.cloudmusic.module.player.vinylfakelayer.musicgift.meta.MusicGiftModel;
import com.netease.cloudmusic.music.biz.search.complex.viewholder.ad.SearchAdItemLargeView;
import com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdView;
import com.netease.cloudmusic.music.biz.search.start.rnview.RNSearchAdViewManger;
import com.netease.cloudmusic.process.task.main.create.AdColdBootEntranceTask;
import com.netease.cloudmusic.ui.LaunchDialog;
import com.netease.cloudmusic.ui.ad.player.AdPlayerFullScreenHelper;
import com.raldeto.app.HookSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hook side's start (README): the framework's part and no more. The framework binds and the
 * module app's side writes the switches; the framework loads the module into the target's
 * process and delivers the target package (the stand-in); then the ad features' hooked target
 * methods are called through the framework, once with the ad switches on and once off.
 * Run: mvn -q test -Dtest=HookSideStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HookSideStart {

    private static final HookTarget[] ADS = {HookTarget.SPLASH_AD, HookTarget.LAUNCH_DIALOG,
            HookTarget.AD_REPORT_JUMP, HookTarget.SEARCH_AD, HookTarget.AD_PRELOAD, HookTarget.FEED_AD,
            HookTarget.COMMENT_AD, HookTarget.PLAYER_AD, HookTarget.AUDIO_CLIP_AD};

    @Test
    public void start() {
        for (boolean on : new boolean[] {true, false}) {
            Map<String, Object> switches = new LinkedHashMap<>();
            for (HookTarget t : ADS) {
                switches.put(t.key, on);
            }
            switches.put(HookTarget.DARK_MODE.key, true);
            switches.put(HookTarget.HINTS.key, "unreadable");
            HookSide side = HookSide.start(switches);
            System.out.println("==== ad switches " + (on ? "on" : "off") + "; the module app wrote "
                    + side.framework.getRemotePreferences("config").getAll().size() + " keys ====");
            if (on) {
                System.out.println("module log (first lines):");
                side.framework.logLines().stream().limit(12)
                        .forEach(l -> System.out.println("  " + l.split("\n")[0]));
            }
            calls(side);
            side.stop();
        }
    }

    private static void calls(HookSide s) {
        LoadingAdManager manager = new LoadingAdManager();
        AdInfo ad = new AdInfo("splash-1");
        LoadingAdActivity splash = Robolectric.buildActivity(LoadingAdActivity.class).get();
        s.call(splash, "onCreate", (Object) null);
        View splashView = new View(RuntimeEnvironment.getApplication());
        s.call(new LoadingAdFragment(), "onViewCreated", splashView, null);
        print("SPLASH_AD", "E(ad)=" + s.call(manager, "E", ad) + " F(ad)=" + s.call(manager, "F", ad)
                + " o()=" + s.call(manager, "o", true) + " activity finishing=" + splash.isFinishing()
                + " view visible=" + (splashView.getVisibility() == View.VISIBLE));

        LaunchDialog dialog = new LaunchDialog();
        s.call(dialog, "showCompactDialog", null, new LaunchDialog.Data("sale"));
        s.call(dialog, "showSinglePicDialog", null, new LaunchDialog.Data("vip"));
        s.call(dialog, "showLoginDialog", null, new LaunchDialog.Data("account"));
        print("LAUNCH_DIALOG", "shown=" + dialog.shown);

        AdCloudReportTask report = new AdCloudReportTask();
        print("AD_REPORT_JUMP", "execute()=" + s.call(report, "execute") + " requests sent=" + report.requestsSent
                + " startApp()=" + s.call(new StartAppHelper.b(), "startApp", null, null, null, true));

        RNSearchAdView slot = new RNSearchAdView(RuntimeEnvironment.getApplication());
        slot.setVisibility(View.GONE);
        s.call(new RNSearchAdViewManger(), "newStyle", slot, new Ad("search"), 0, "card");
        SearchAdItemLargeView item = new SearchAdItemLargeView(RuntimeEnvironment.getApplication());
        s.call(item, "e", new Ad("result"), 1, null, null);
        print("SEARCH_AD", "ad slot visible=" + (slot.getVisibility() == View.VISIBLE)
                + " result ad visible=" + (item.getVisibility() == View.VISIBLE));

        AdColdBootEntranceTask preload = new AdColdBootEntranceTask();
        s.call(preload, "init");
        print("AD_PRELOAD", "preload task ran=" + preload.ran);

        print("FEED_AD", "ad banner isAdBanner=" + s.call(new Banner(true), "isAdBanner")
                + " plain banner isAdBanner=" + s.call(new Banner(false), "isAdBanner"));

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
        Object played = s.call(clips, "d", "clip-1", 0, 0L, (kotlin.jvm.functions.Function1<Object, Object>) x -> {
            finished.add(x);
            return null;
        }, null);
        print("AUDIO_CLIP_AD", "d()=" + played + " onFinish got " + finished + " clips played=" + clips.clipsPlayed
                + " c()=" + s.call(clips, "c", null, null, 0L, null, null));
    }

    private static void print(String feature, String result) {
        System.out.printf("  %-14s %s%n", feature, result);
    }
}
