/*
 * Preference screen with three multi-select lists: home page blocks, top channels and bottom
 * navigation. Their display titles come from string arrays and their stored values from the static
 * key arrays. Each list starts disabled until applySelection enables it with loaded values.
 * syncConfig runs when the preferences are created and on every resume. It starts an asynchronous
 * load on RemoteConfigManager.writeExecutor, tied to loadGeneration, plus a context task on
 * MineBackgroundHelper.ioExecutor. A background-image pick comes back through onActivityResult and
 * is copied on the IO executor. onDestroy invalidates the load generation and clears
 * selectionStore before the fragment is torn down.
 */
package app.hook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.activity.k_2;
import androidx.preference.Preference;

import androidx.preference.PreferenceFragmentCompat;
import b1.x_2;

import com.raldeto.app.MultiSelectPreference;

import io.github.yigenhuobah.raldeto.R;

import store.PrefStore;

import java.util.HashSet;
import java.util.Set;

public class HomeCustomizeFragment extends PreferenceFragmentCompat {
    // Persisted page-block keys, aligned by index with the home_block_titles display array.
    public static final String[] blockKeys = {
        "PAGE_RECOMMEND_PRIVATE_RCMD_SONG",
        "PAGE_RECOMMEND_RANK",
        "PAGE_BLOCK_TOPLIST",
        "PAGE_RECOMMEND_SHORTCUT",
        "PAGE_RECOMMEND_RADAR",
        "PAGE_RECOMMEND_DAILY_RECOMMEND",
        "PAGE_RECOMMEND_GREETING",
        "PAGE_RECOMMEND_NOTE",
        "PAGE_RECOMMEND_NEW_SONG_AND_ALBUM",
        "PAGE_RECOMMEND_SPECIAL_CLOUD_VILLAGE_PLAYLIST",
        "PAGE_RECOMMEND_RED_SIMILAR_SONG",
        "PAGE_RECOMMEND_MIXED_ARTIST_PLAYLIST",
        "PAGE_RECOMMEND_FEELING_PLAYLIST_LOCATION",
        "PAGE_RECOMMEND_SCENE_PLAYLIST_LOCATION",
        "PAGE_RECOMMEND_STYLE_PLAYLIST_1",
        "PAGE_RECOMMEND_SURVEY",
        "PAGE_RECOMMEND_VIP_MODULE",
        "PAGE_RECOMMEND_VIP_SMALL_CARD",
        "PAGE_RECOMMEND_BANNER_1",
        "PAGE_RECOMMEND_BANNER_6",
        "PAGE_RECOMMEND_BANNER_0",
        "PAGE_RECOMMEND_SEARCH_TOP_BANNER",
        "PAGE_RECOMMEND_SECONDARY_TAB",
        "PAGE_RECOMMEND_PODCAST_RADIO_PROGRAM",
        "PAGE_RECOMMEND_PODCAST_MUSIC_RADIO",
        "PAGE_RECOMMEND_PODCAST_SUB_UPDATE",
        "PAGE_RECOMMEND_PODCAST_NARROW_SCENE",
        "PAGE_RECOMMEND_PODCAST_RELATE_PROGRAM",
        "PAGE_RECOMMEND_ARTIST_TREND",
        "PAGE_RECOMMEND_ARTIST_FM_LIST",
        "PAGE_RECOMMEND_MUSIC_FM_LIST",
        "PAGE_RECOMMEND_FANS_GROUP_LEADER",
        "PAGE_RECOMMEND_REAL_TIME_INTEREST_RCMD",
        "PAGE_RECOMMEND_COMBINATION",
        "PAGE_RECOMMEND_FIRM_PLAYLIST",
        "PAGE_IMG_TEXT_MUSIC_PODCAST",
        "PAGE_IMG_TEXT_VOICELIST_RCMD_HOT",
        "PAGE_RECOMMEND_SEARCH_CHANNEL_ENTRY",
        "PAGE_RECOMMEND_MORE_RCMD",
    };

    // Persisted ids align by index with the home_channel_titles display array.
    public static final String[] channelKeys = {"心动", "推荐", "音乐", "播客", "听书", "AI写歌"};

    // Persisted ids align by index with the home_bottom_nav_titles display array.
    public static final String[] navKeys = {"首页", "搜索", "关注", "我的", "social", "publish"};

    /**
     * Assigned in onCreatePreferences, so it is null before the preference hierarchy is created.
     */
    public RemoteConfigManager configManager;
    /**
     * The same instance is passed to every loadAsync call and is invalidated in onDestroy.
     */
    public final LoadGeneration loadGeneration = new LoadGeneration(16);
    /**
     * Receives each editable selection applied by applySelection; MultiSelectCallback consults it
     * when a save completes.
     */
    public final PrefStore selectionStore = new PrefStore();

    @Override
    public final void onResume() {
        super.onResume();
        // On first display this follows the syncConfig call at the end of onCreatePreferences, so
        // the load is started twice, both times with the same loadGeneration.
        syncConfig();
    }

    @Override
    public final void onCreatePreferences(String rootKey) {
        setPreferencesFromResource(R.xml.prefs_home_customize, rootKey);
        configManager = new RemoteConfigManager();
        // Each titles resource must list the same number of entries, in the same order, as its key
        // array, because entries and entryValues are paired by index.
        setupMultiSelect("home_blocks_filter", getResources().getStringArray(R.array.home_block_titles), blockKeys);
        setupMultiSelect("top_channels_keep", getResources().getStringArray(R.array.home_channel_titles), channelKeys);
        setupMultiSelect("bottom_nav_keep", getResources().getStringArray(R.array.home_bottom_nav_titles), navKeys);

        Preference footer = findPreference("footer_home_custom_hint");
        if (footer != null) footer.setSummary(R.string.home_customize_loading);

        Preference unavailable = findPreference("home_customize_unavailable");
        // When the x flag is set it is cleared and the holder's refresh runnable is reposted;
        // removing the runnable before posting leaves at most one copy queued.
        if (unavailable != null && unavailable.x) {
            unavailable.x = false;
            // let the adapter rebuild the hierarchy
            x_2 holder = unavailable.H;
            if (holder != null) {
                Handler handler = holder.handler;
                k_2 refresh = holder.refreshRunnable;
                handler.removeCallbacks(refresh);
                handler.post(refresh);
            }
        }

        Preference pick = findPreference("mine_bg_pick");
        // The int picks the listener's action: 1 for pick, 2 for clear, and 0 for the result path
        // in onActivityResult.
        if (pick != null) pick.f_2 = new MineBackgroundClickListener(this, 1);
        Preference clear = findPreference("mine_bg_clear");
        if (clear != null) clear.f_2 = new MineBackgroundClickListener(this, 2);
        syncConfig();
    }

    /**
     * When editable is false the passed values are ignored: the preference is only disabled and
     * keeps what it shows. When true, a copy goes into selectionStore before the preference shows
     * the values.
     */
    public final void applySelection(String key, Set<String> values, boolean editable) {
        MultiSelectPreference mp = (MultiSelectPreference) findPreference(key);
        if (mp != null) {
            mp.setEnabled(editable);
            final Set<String> selected = editable ? values : null;
            if (selected != null) {
                selectionStore.writeSelection(key, new HashSet<>(selected));
                mp.setValues(selected);
            }
        }
    }

    /**
     * A key missing from the XML is skipped silently. The list stays disabled until applySelection
     * enables it, and changes go through PreferenceChangeHandler with this fragment, the
     * preference and its key.
     */
    public final void setupMultiSelect(String key, String[] entries, String[] entryValues) {
        var mp = (MultiSelectPreference) findPreference(key);
        if (mp == null) return;
        mp.entries = entries;
        mp.entryValues = entryValues;
        mp.setEnabled(false);
        mp.setOnPreferenceChangeListener(new PreferenceChangeHandler(this, mp, key));
    }

    public final void syncConfig() {
        // getContext is null before attach and after detach, where requireContext would throw. The
        // application context, which outlives the Activity, is preferred for work handed to
        // background executors.
        if (getContext() == null) return; // not yet attached
        Context ctx = requireContext();
        var appCtx = ctx.getApplicationContext();
        if (appCtx != null) ctx = appCtx;
        AsyncUtils.loadAsync(RemoteConfigManager.writeExecutor, new RunnableConsumer(),
            new DataLoader(this, ctx, 1), new PageConsumer(1, this), loadGeneration);
        var warmupCtx = ctx.getApplicationContext();
        MineBackgroundHelper.ioExecutor.execute(new ContextTask(warmupCtx != null ? warmupCtx : ctx, 3));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1001 that returns RESULT_OK with a non-null Intent carrying a Uri is
        // handled; every other result is ignored.
        if (requestCode != 1001 || resultCode != Activity.RESULT_OK || data == null) return;
        var uri = data.getData();
        if (uri == null) return;
        var ctx = getContext();
        if (ctx == null) return;
        var appCtx = ctx.getApplicationContext();
        if (appCtx != null) ctx = appCtx;
        var listener = new MineBackgroundClickListener(this, 0);
        var copyCtx = ctx.getApplicationContext();
        // The picked Uri is handled on the IO executor off the main thread, and listener mode 0
        // receives the outcome.
        MineBackgroundHelper.ioExecutor.execute(
            new BackgroundJob(copyCtx != null ? copyCtx : ctx, uri, listener, 3));
    }

    @Override
    public final void onDestroy() {
        // Invalidated before super.onDestroy, together with clearing the stored selections.
        loadGeneration.invalidate();
        selectionStore.clear();
        super.onDestroy();
    }
}
