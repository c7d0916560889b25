/*
 * Tests the runtime stages, which filter home blocks, top channels and bottom tabs against the
 * entries chosen for each stage. start sets one feature switch plus its list key as a set of
 * choices, and creates an activity, because nothing is filtered until the first activity exists
 * and the stages install only once. Each filter is checked on and off. An empty or unmatched
 * choice leaves the list whole, and the cache filter touches only the home recommend store.
 */
package com.raldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.hook.HookTarget;
import app.hook.RemoteConfig;
import app.hook2.RuntimeHooks;

import com.netease.cloudmusic.discovery.data.meta.DiscoveryBlockData;
import com.netease.cloudmusic.discovery.view.module.hometoptab.model.HomeTopTabInfo;
import com.netease.cloudmusic.discovery.view.module.hometoptab.model.TabExtra;
import com.netease.cloudmusic.dsl.container.data.MixContainerData;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ui.hooks.UiHookStage;

/** The runtime stages: home blocks, top channels and bottom tabs, filtered by the saved choices. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeStagesTest {

    private static final boolean[] ON_OFF = {true, false};
    private HookSide side;

    @After
    public void stop() {
        if (side != null) {
            side.stop();
        }
    }

    /**
     * With no chosen entries the list key maps to an empty set; the activity is created here
     * because the stages install only after the first activity.
     */
    private HookSide start(HookTarget feature, boolean on, String listKey, String... chosen) throws Exception {
        if (side != null) {
            side.stop();
        }
        Map<String, Object> switches = new HashMap<>();
        switches.put(feature.key, on);
        switches.put(listKey, new HashSet<>(Arrays.asList(chosen)));
        side = HookSide.start(switches);
        side.createActivity();
        return side;
    }

    private static JSONObject resource(String key, String code) throws Exception {
        return new JSONObject().put(key, code);
    }

    /**
     * Prefers positionCode and falls back to blockCode, so mixed resources print as one list of
     * codes.
     */
    private static String codes(Object resources) {
        List<String> out = new ArrayList<>();
        for (Object r : (List<?>) resources) {
            out.add(((JSONObject) r).optString("positionCode", ((JSONObject) r).optString("blockCode")));
        }
        return out.toString();
    }

    @Test
    public void homeBlocks() throws Exception {
        for (boolean on : ON_OFF) {
            // Choosing RANK and RADAR removes more than equal codes: with the switch on, both the
            // toplist and the radar resources go and only the daily recommend block remains; off,
            // every list comes back as built.
            HookSide s = start(HookTarget.HOME_BLOCKS, on, "home_blocks_filter", "PAGE_RECOMMEND_RANK", "PAGE_RECOMMEND_RADAR");
            MixContainerData mix = new MixContainerData("[\"PAGE_RECOMMEND_RANK\",\"PAGE_RECOMMEND_DAILY_RECOMMEND\"]",
                    Arrays.asList(resource("positionCode", "PAGE_BLOCK_TOPLIST_2"), resource("blockCode", "home_radar_playlist_module_1"),
                            resource("positionCode", "PAGE_RECOMMEND_DAILY_RECOMMEND")));
            assertEquals(on ? "[\"PAGE_RECOMMEND_DAILY_RECOMMEND\"]" : mix.blockCodeOrderList, s.call(mix, "getBlockCodeOrderList"));
            assertEquals(on ? "[PAGE_RECOMMEND_DAILY_RECOMMEND]"
                    : "[PAGE_BLOCK_TOPLIST_2, home_radar_playlist_module_1, PAGE_RECOMMEND_DAILY_RECOMMEND]", codes(s.call(mix, "getResources")));
            DiscoveryBlockData discovery = new DiscoveryBlockData(Arrays.asList(new DiscoveryBlockData.Block("PAGE_RECOMMEND_RANK"),
                    new DiscoveryBlockData.Block("PAGE_RECOMMEND_GREETING")));
            assertEquals(on ? "[PAGE_RECOMMEND_GREETING]" : "[PAGE_RECOMMEND_RANK, PAGE_RECOMMEND_GREETING]",
                    String.valueOf(s.call(discovery, "getBlockList")));
        }
    }

    @Test
    public void cachedHomeBlocksAreFilteredOnlyInTheHomeCache() throws Exception {
        HookSide s = start(HookTarget.HOME_BLOCKS, true, "home_blocks_filter", "PAGE_RECOMMEND_RANK");
        String cached = "{\"blocks\":[{\"blockCode\":\"PAGE_RECOMMEND_RANK\"},{\"blockCode\":\"PAGE_RECOMMEND_GREETING\"}]}";
        MMKV home = new MMKV("HOME_RECOMMEND_CACHE");
        home.encode("blocks", cached);
        MMKV other = new MMKV("player");
        other.encode("blocks", cached);
        // Only the HOME_RECOMMEND_CACHE store is rewritten, dropping the chosen block from the
        // cached JSON; the player store returns it unchanged, and a home value without a blocks
        // array passes through as stored.
        assertEquals("{\"blocks\":[{\"blockCode\":\"PAGE_RECOMMEND_GREETING\"}]}", s.call(home, "decodeString", "blocks"));
        assertEquals(cached, s.call(other, "getString", "blocks", null));
        home.encode("order", "{\"positionCode\":\"PAGE_RECOMMEND_RANK\"}");
        assertEquals("{\"positionCode\":\"PAGE_RECOMMEND_RANK\"}", s.call(home, "decodeString", "order", null));
    }

    private static List<HomeTopTabInfo> channels(String... titles) {
        List<HomeTopTabInfo> list = new ArrayList<>();
        for (String t : titles) {
            list.add(new HomeTopTabInfo(t));
        }
        return list;
    }

    @Test
    public void topChannels() throws Exception {
        for (boolean on : ON_OFF) {
            HookSide s = start(HookTarget.TOP_CHANNELS, on, "top_channels_keep", "音乐", "播客");
            TabExtra tabs = new TabExtra(channels("推荐", "音乐", "播客", "听书"));
            // On, only the kept channels remain, in their original order, and getCanDelete turns
            // true.
            assertEquals(on ? "[音乐, 播客]" : "[推荐, 音乐, 播客, 听书]", String.valueOf(s.call(tabs, "getNowChannelItems")));
            assertEquals(on, s.call(new HomeTopTabInfo("音乐"), "getCanDelete"));
        }
    }

    @Test
    public void anEmptyOrUnmatchedChannelChoiceKeepsAllChannels() throws Exception {
        // An empty choice and a choice that matches no channel both leave every channel in place.
        HookSide s = start(HookTarget.TOP_CHANNELS, true, "top_channels_keep");
        assertEquals("[推荐, 音乐]", String.valueOf(s.call(new TabExtra(channels("推荐", "音乐")), "getNowChannelItems")));
        s = start(HookTarget.TOP_CHANNELS, true, "top_channels_keep", "AI写歌");
        assertEquals("[推荐, 音乐]", String.valueOf(s.call(new TabExtra(channels("推荐", "音乐")), "getNowChannelItems")));
    }

    private static List<th0.h.Tab> tabList() {
        return Arrays.asList(new th0.h.Tab("home", "首页"), new th0.h.Tab("search", "搜索"),
                new th0.h.Tab("mine", "我的"), new th0.h.Tab("social", "社区"));
    }

    @Test
    public void bottomTabs() throws Exception {
        for (boolean on : ON_OFF) {
            // The keep list matches one tab by its title and another by its id. The home tab stays
            // even though it is not chosen, so with the switch on only the search tab is dropped
            // and the bar shows 3 tabs instead of 4.
            HookSide s = start(HookTarget.BOTTOM_NAV, on, "bottom_nav_keep", "我的", "social");
            assertEquals(on ? "[首页, 我的, 社区]" : "[首页, 搜索, 我的, 社区]", String.valueOf(s.call(new th0.h(tabList()), "h")));
            tf0.o.a bar = new tf0.o.a();
            s.call(bar, "y", tabList(), false);
            assertEquals(on ? 3 : 4, bar.shown.size());
            assertEquals(!on, s.call(s.createActivity(), "T8"));
        }
    }

    @Test
    public void bottomTabsWithoutAMatchStayAsTheyAre() throws Exception {
        // publish matches no tab's id or title, so all four tabs remain.
        HookSide s = start(HookTarget.BOTTOM_NAV, true, "bottom_nav_keep", "publish");
        assertEquals("[首页, 搜索, 我的, 社区]", String.valueOf(s.call(new th0.h(tabList()), "h")));
    }

    @Test
    public void theStagesInstallOnceAfterTheFirstActivity() throws Exception {
        HookSide s = start(HookTarget.TOP_CHANNELS, true, "top_channels_keep", "音乐");
        // A second createActivity on top of the one in start still leaves exactly one install line
        // in the log.
        s.createActivity();
        assertEquals(1, s.framework.logLines().stream().filter(l -> l.contains("runtime hooks installed: ")).count());
        // A stage registered after the install is only logged under UI-06, and the filter already
        // installed keeps working.
        RuntimeHooks.register(HookTarget.DRAWER, new UiHookStage(16), RemoteConfig.load(s.module));
        assertTrue(s.logged("UI-06 registered after runtime install; it will not be installed in this process"));
        assertEquals("[音乐]", String.valueOf(s.call(new TabExtra(channels("推荐", "音乐")), "getNowChannelItems")));
    }

    @Test
    public void beforeAnActivityNothingIsFiltered() throws Exception {
        Map<String, Object> switches = new HashMap<>();
        switches.put(HookTarget.TOP_CHANNELS.key, true);
        switches.put("top_channels_keep", new HashSet<>(Arrays.asList("音乐")));
        // No activity is created here, so the channel list comes back unfiltered even with the
        // switch on.
        side = HookSide.start(switches);
        assertEquals("[推荐, 音乐]", String.valueOf(side.call(new TabExtra(channels("推荐", "音乐")), "getNowChannelItems")));
    }
}
