/*
 * Rebuilds the whole experiment PreferenceScreen from a MapPair holding the forced-group map and
 * the observed-entry map, then installs it on the AbTestFragment. Sections are added in a fixed
 * order: a notice, the curated keys, the observed keys outside that list, and the forced keys
 * followed by a reset action. Handlers on editable rows capture the fragment and the same forced
 * map instance this build read.
 */
package app.hook;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import io.github.yigenhuobah.raldeto.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class ExperimentScreenBuilder implements Consumer<MapPair> {

	public final AbTestFragment owner;
	/**
	 * When true, experiment_refreshed is toasted after the new screen has been set.
	 */
	public final boolean notifyRefreshed;

	public ExperimentScreenBuilder(AbTestFragment owner, boolean notifyRefreshed) {
		this.owner = owner;
		this.notifyRefreshed = notifyRefreshed;
	}

	/**
	 *  用 pair 中的强制分组表与观察表构建实验页 PreferenceScreen。
	 */
	@Override
	public void accept(MapPair pair) {
		AbTestFragment fragment = owner;
		// Nothing is built and the current screen stays when isAdded() is false.
		if (!fragment.isAdded()) return;

		// The casts assume the pair holds LinkedHashMaps; the iteration order of those maps
		// decides the order of the observed and forced rows.
		LinkedHashMap<String, String> forced   = (LinkedHashMap<String, String>) pair.firstMap;
		LinkedHashMap<String, ObservedEntry> observed = (LinkedHashMap<String, ObservedEntry>) pair.secondMap;

		Context ctx = fragment.requireContext();
		var store = fragment.getPreferenceManager();
		PreferenceScreen screen = new PreferenceScreen(ctx, null);
		screen.k(store);

		// ---- 0) 顶部说明 ----
		var sectionNotice = new PreferenceCategory(ctx, null);

		sectionNotice.setTitle(R.string.experiment_section_notice);
		sectionNotice.setIconSpaceReserved(false);
		screen.addPreference(sectionNotice);

		var infoNotice = new Preference(ctx, null);
		infoNotice.setTitle(R.string.experiment_notice_title);
		infoNotice.setSummary(R.string.experiment_warning);
		infoNotice.setSelectable(false);
		infoNotice.setIconSpaceReserved(false);
		sectionNotice.addPreference(infoNotice);

		var infoGroupHelp = new Preference(ctx, null);
		infoGroupHelp.setTitle(R.string.experiment_group_help_title);
		infoGroupHelp.setSummary(R.string.experiment_group_help_summary);
		infoGroupHelp.setSelectable(false);
		infoGroupHelp.setIconSpaceReserved(false);
		sectionNotice.addPreference(infoGroupHelp);

		// ---- 1) 精选：22 个精选 key + 标题/描述 + 当前强制分组 ----
		var sectionCurated = new PreferenceCategory(ctx, null);
		sectionCurated.setTitle(R.string.experiment_section_curated);
		sectionCurated.setIconSpaceReserved(false);
		screen.addPreference(sectionCurated);

		String[] keys = ExperimentFilter.keys;
		// Curated rows always appear, one per key in ExperimentFilter.keys order, whether or not
		// the key was observed.
		for (String key : keys) {
			ObservedEntry entry = observed.get(key);
			//未观察到的按 null 走 if 分支显示提示文案
			String rawGroup = (entry == null) ? null : entry.group;
			// Example: a key absent from observed, or observed with a null group, shows
			// experiment_not_observed as its observed text.
			String observedText = (rawGroup == null) ? fragment.getString(R.string.experiment_not_observed) : rawGroup;
			//获取当前已有实验分组
			String currentText = forced.containsKey(key)
				? forced.get(key) : fragment.getString(R.string.experiment_force_none);

			var pref = new Preference(ctx, null);
			// Row keys carry a section prefix (curated_, observed_, forced_, action_), so the same
			// experiment key can appear in several sections without a clash.
			pref.setKey("curated_" + key);
			// 按 key 查标题/描述目录；未登记的 key 回退显示 key 本身
			int[] text= AbTestCatalog.groups.get(key);
			//标题：目录标题（或 key 本身）与 key
			String title = fragment.getString(R.string.experiment_curated_title,
				(text == null) ? key : ctx.getString(text[0]),
					key
			);
			pref.setTitle(title);
			String description = (text == null) ? ctx.getString(R.string.experiment_unlisted) : ctx.getString(text[1]);
			pref.setSummary(description + "\n" +
				fragment.getString(R.string.experiment_curated_summary, observedText, currentText));
			pref.setIconSpaceReserved(false);
			// Mode 0 hands the handler the plain key, while the observed section passes the whole
			// ObservedEntry with mode 1.
			pref.f_2 = new PreferenceChangeHandler(fragment,key,forced,0);//点击事件
			sectionCurated.addPreference(pref);
		}

		// ---- 2) 观察到的非精选 AB ----
		var sectionObserved = new PreferenceCategory(ctx, null);
		//设置观察到的 AB 标题
		sectionObserved.setTitle(R.string.experiment_section_observed);
		sectionObserved.setIconSpaceReserved(false);
		screen.addPreference(sectionObserved);

		var refresh = new Preference(ctx, null);
		refresh.setKey("action_refresh");
		//刷新本页
		refresh.setTitle(R.string.experiment_refresh);
		refresh.setSummary(R.string.experiment_refresh_summary);
		refresh.setIconSpaceReserved(false);
		//事件类型（刷新）
		refresh.f_2 = new PreferenceClickAction(fragment, 0);
		sectionObserved.addPreference(refresh);


		// Stays 0 until at least one non-curated entry has been added, which decides whether the
		// empty placeholder is shown.
		int non = 0;
		for (var e : observed.values()) {
			String key = e.key;
			// 精选 key 已在上方列出，跳过
			if (ExperimentFilter.keySet.contains(key)) continue;

			// A missing group or groupId each fall back to experiment_unknown_group; lastSeen is
			// passed to the format unchanged.
			String group = (e.group == null) ? fragment.getString(R.string.experiment_unknown_group) : e.group;
			String id    = (e.groupId  == null) ? fragment.getString(R.string.experiment_unknown_group) : e.groupId;

			var last = e.lastSeen;
			//拼装摘要文本
			String info = fragment.getString(R.string.experiment_observed_summary,
				group,
					last,
					id
			);
			Preference pref = new Preference(ctx, null);
			pref.setKey("observed_".concat(key));
			pref.setTitle(key);
			pref.setIconSpaceReserved(false);
			// Blocked keys still get a row with the blocked mark, but it is not selectable and has
			// no handler, so their group cannot be changed from here.
			if (ExperimentFilter.isBlocked(key)) {
				String blocked = info + " · " + fragment.getString(R.string.experiment_blocked);
				pref.setSummary(blocked);
				pref.setSelectable(false);
			} else {
				// Only unblocked rows show the forced mark; a blocked key that is forced still
				// appears in the forced section below.
				if (forced.containsKey(key)) {
					info += " · " + fragment.getString(R.string.experiment_forced_mark, forced.get(key));
				}
				pref.setSummary(info);
				pref.f_2 = new PreferenceChangeHandler(fragment, e, forced, 1);
			}
			sectionObserved.addPreference(pref);
			non = 1;
		}
		// Example: if every observed key is curated, the loop skips all entries, non stays 0, and
		// observed_empty is added.
		if (non == 0) {
			// 没有非精选 AB 时显示空提示
			var eput = new Preference(ctx, null);
			eput.setKey("observed_empty");
			eput.setSummary(R.string.experiment_observed_empty);
			eput.setSelectable(false);
			eput.setIconSpaceReserved(false);
			sectionObserved.addPreference(eput);
		}

		// ---- 3) 当前强制覆盖的 key 列表 ----
		var sectionForced = new PreferenceCategory(ctx, null);
		sectionForced.setTitle(R.string.experiment_section_forced);
		sectionForced.setIconSpaceReserved(false);
		screen.addPreference(sectionForced);

		// An empty forced map yields a single non-selectable placeholder instead of rows.
		if (forced.isEmpty()) {
			//提示文本
			Preference no = new Preference(ctx, null);
			no.setKey("forced_empty");
			no.setSummary(R.string.experiment_forced_empty);
			no.setSelectable(false);
			no.setIconSpaceReserved(false);
			sectionForced.addPreference(no);
		} else {
			for (Map.Entry<String, String> entry : forced.entrySet()) {
				String key = entry.getKey();
				Preference item = new Preference(ctx, null);
				item.setKey("forced_" + key);
				item.setTitle(key);
				item.setSummary(fragment.getString(R.string.experiment_forced_summary,entry.getValue()));
				item.setIconSpaceReserved(false);
				item.f_2 = new PrefChangeHandler(fragment, key, 1);
				sectionForced.addPreference(item);
			}
		}

		// ---- 4) 重置全部按钮 ----
		Preference reset = new Preference(ctx, null);
		reset.setKey("action_reset");
		reset.setTitle(R.string.experiment_reset);
		// The reset summary is formatted with the forced count, for example 3 when three keys are
		// forced.
		reset.setSummary(fragment.getString(R.string.experiment_reset_summary,forced.size()));
		reset.setIconSpaceReserved(false);
		reset.f_2 = new PreferenceClickAction(fragment, 1);
		sectionForced.addPreference(reset);

		// The screen is swapped in only after every section is complete, so it replaces the
		// previous one in a single step.
		fragment.setPreferenceScreen(screen);

		// 需要时提示已刷新
		if (notifyRefreshed) fragment.showToast(R.string.experiment_refreshed);
	}
}
