/*
 * Screen for forcing an A/B experiment into a group or clearing it, with the result stored as a
 * JSON string under abtest_force_map. refresh runs the page load in the background through
 * AsyncUtils.loadAsync, passing the shared loadGeneration, and ExperimentScreenBuilder receives
 * the result. showGroupDialog hands the chosen group to ExperimentDialogListener. writeForcedGroup
 * reads the whole stored map, changes one key and writes the full map back through saveForceMap.
 * onDestroy invalidates loadGeneration.
 */
package app.hook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.anchors.ModuleManager;

import dialog.DialogBuilder;

import io.github.yigenhuobah.raldeto.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import androidx.preference.PreferenceFragmentCompat;

import dialog.DialogParams;

/**
 * ABTest 强制实验二级页。
 * 为每个实验选择强制分组或恢复默认；强制映射写回远程配置。
 */
public class AbTestFragment extends PreferenceFragmentCompat {
	/**
	 * Assigned in onCreatePreferences. loadForceMap, writeForcedGroup and saveForceMap all go
	 * through it, so they cannot run before that.
	 */
	public RemoteConfigManager remote;
	/**
	 * Passed to every background load that refresh starts, and invalidated in onDestroy.
	 */
	public final LoadGeneration loadGeneration = new LoadGeneration(16);

	@Override
	public final void onResume() {
		super.onResume();
		// Reloads each time the page comes back to the foreground, with force set to false.
		refresh(false);
	}

	@Override
	public final void onCreatePreferences(String rootKey) {
		remote = new RemoteConfigManager();
		refresh(false);
	}

	/**
	 * 读取并解析当前远程的强制映射。
	 *
	 * @return 键序有序 Map
	 */
	public final LinkedHashMap loadForceMap() {
        String raw = null;
        final PairHolder holder = remote.binding;
        // The binding's field c is cast to SharedPreferences. If there is no binding, prefs is
        // null and raw stays null.
        final SharedPreferences prefs = holder == null ? null : (SharedPreferences) holder.c;
        if (prefs != null) {
            try {
                // Any exception from the read is swallowed, so raw stays null, just as when the
                // key is absent.
                raw = prefs.getString("abtest_force_map", null);
            } catch (Throwable t) {
                // 读取失败，视作空映射
            }
        }
        LinkedHashMap parsedForceMap = ModuleManager.parseForceMap(raw);
        // ValidPredicate then keeps or drops entries. The filtered map is the one that
        // writeForcedGroup edits and saves.
        return ModuleManager.filterMap(parsedForceMap, new ValidPredicate());
    }

  public final void refresh(final boolean force) {
      // A detached fragment has no context, so the reload is skipped rather than letting
      // requireContext throw.
      if (getContext() == null) {
          return;
      }
      // 后台读取，完成后更新页面
      final Context host = requireContext();
      final Context appCtx = host.getApplicationContext();
      // Uses the application context when there is one, and otherwise the fragment's own context.
      final Context safeHost = appCtx != null ? appCtx : host;
      // The load runs on RemoteConfigManager.writeExecutor, the same executor used for remote
      // writes. The force flag goes only to ExperimentScreenBuilder.
      AsyncUtils.loadAsync(
          RemoteConfigManager.writeExecutor,
          new RunnableConsumer(),
          new DataLoader(this, safeHost, 0),
        new ExperimentScreenBuilder(this, force),
		loadGeneration);
  }

	public final void showGroupDialog(String key, String currentGroup) {
		// 选项列表首项为"不设置"，其后依次为分组名
		String[] labels = new String[ExperimentFilter.groupNames.length + 1];
		// Index 0 of labels is the none option, so group i sits at index i+1. For example, with
		// groupNames {"A","B"} and currentGroup "B", labels becomes [none, A, B] and checked
		// becomes 2.
		String noneLabel = getString(R.string.experiment_force_none);
		labels[0] = noneLabel;
		// Stays 0, which selects the none option, when currentGroup is null or matches no group
		// name.
		int checked = 0;
		for (int i = 0; i < ExperimentFilter.groupNames.length; i++) {
			labels[i + 1] = ExperimentFilter.groupNames[i];
			if (ExperimentFilter.groupNames[i].equals(currentGroup)) {
				checked = i + 1;
			}
		}
		DialogBuilder dialog = new DialogBuilder(requireContext());
		String title = getString(R.string.experiment_group_dialog_title, key);
		((DialogParams) dialog.params).title = title;
		// This listener gets the experiment key and mode 1. The cancel prompt in PrefChangeHandler
		// uses mode 0 of the same listener class.
		dialog.setSingleChoiceItems(labels, checked, new ExperimentDialogListener(this, key, 1));
		dialog.addCancelButton();
		dialog.show();
	}

	public final boolean saveForceMap(LinkedHashMap map) {
		// 序列化：有键 → JSONObject；空 → 写空 JSON 对象
		final JSONObject builder = new JSONObject();
		// A failing put or cast is swallowed, so the keys serialized before it are still written.
		// An empty map serializes to {}.
		try {
			java.util.Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				builder.put((String) entry.getKey(), entry.getValue());
			}
		} catch (Throwable t) {
			// 序列化失败不破持久化
		}
        String serialized = builder.toString();
        RemoteConfigManager manager = this.remote;
        int w;
        // The remote write is treated as blocking, so a call on the main thread is refused and
        // never reaches commitConfig.
        Looper mainLooper = Looper.getMainLooper();
        // 主线程上拒绝阻塞式远程写
        if (mainLooper != null && Looper.myLooper() == mainLooper) {
            Log.w("RaldeTo", "refusing blocking remote write on main thread: abtest_force_map");
            // Because this is not 1, every call made on the main thread reports failure.
            w = 4;
        } else {
            w = manager.commitConfig("abtest_force_map", new ForceMapEditor(serialized));
        }

        // Only a commitConfig result of 1 counts as a successful save.
        return w == 1;
	}

	/**
	 * 在写线程上为一个实验写入强制分组；group 为 null 时取消。
	 *
	 * @return 是否保存成功
	 */
	public final boolean writeForcedGroup(String key, String group) {
		// refreshBinding runs before loadForceMap, which reads through remote.binding.
		remote.refreshBinding();
		// Removing a key that is absent leaves the map unchanged. Either way the whole map is
		// written back, not just this key.
		LinkedHashMap map = loadForceMap();
		if (group == null) {
			map.remove(key);
		} else {
			map.put(key, group);
		}
		return saveForceMap(map);
	}

	public final void showToast(int resId) {
		// Toasts are dropped once the fragment is detached.
		if (getContext() == null) {
			return;
		}
		Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onDestroy() {
		// Invalidates the generation shared with refresh's loads before the fragment is torn down.
		loadGeneration.invalidate();
		super.onDestroy();
	}
}
