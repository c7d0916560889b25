/*
 * Serves three roles, chosen by kind and by which interface method is called. As a change
 * listener, kind 2 hands the launcher-icon toggle to LauncherAliasTask on
 * RemoteConfigManager.writeExecutor. Any other kind writes a feature switch through
 * remote.writeAsync, with SwitchUpdateCallback receiving the outcome, and both branches first take
 * a fresh token from switchStore. As a ConfigWriter, it stores the HashSet in target under key,
 * with a string fallback. As a click listener, it asks the user to confirm cancelling an
 * experiment. target and key are cast differently for each role, so the constructor arguments must
 * match the role that will be used.
 */
package app.hook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;

import com.raldeto.app.MaterialSwitchPreference;

import dialog.DialogBuilder;

import io.github.yigenhuobah.raldeto.R;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

import prefs.PreferenceClickListener;

/**
 * 偏好项处理器：开关变更写回远程、字符串集合写入、实验取消确认点击
 */
public final class PrefChangeHandler implements ConfigWriter, PreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Only 2 is tested. SettingsFragment passes 2 for the icon switch and 3 for feature switches,
     * which take the default branch.
     */
    public final int kind;
    public final Object target;
    public final Comparable key;

    public PrefChangeHandler(Object target, Comparable key, int kind) {
        this.kind = kind;
        this.target = target;
        this.key = key;
    }


	@Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean handled = false;

        switch(this.kind) {
            case 2: {
                SettingsFragment settingsFragment = (SettingsFragment) this.target;
                MaterialSwitchPreference switchPreference = (MaterialSwitchPreference) this.key;
                // A value that is not a Boolean leaves handled false, so the preference rejects
                // the change.
                if (newValue instanceof Boolean) {
                    // The change is accepted at once, before the background task has run.
                    handled = true;
                    boolean newStatus = (boolean) newValue;
                    boolean prevStatus = switchPreference.isChecked();


                    Context context = settingsFragment.requireContext();
                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext != null) {
                        context = applicationContext;
                    }

                    // The generation is invalidated and a new token is taken for app_hide_icon
                    // before the task is queued. The task receives that token along with the new
                    // and previous states.
                    settingsFragment.loadGeneration.invalidate();
					long token = settingsFragment.switchStore.nextToken("app_hide_icon");


                    RemoteConfigManager.writeExecutor.execute(new LauncherAliasTask(
                        settingsFragment, context, newStatus, token, prevStatus
                    ));
                }
                break;
            }
            default: {
                SettingsFragment settingsFragment = (SettingsFragment) this.target;
                HookTarget feature = (HookTarget) this.key;
                if (newValue instanceof Boolean && preference instanceof MaterialSwitchPreference) {
                    boolean requestedState = (boolean) newValue;
                    boolean prevStatus = ((MaterialSwitchPreference) preference).isChecked();

                    // With no remote binding, nothing is written and handled stays false, so the
                    // switch keeps its old state.
                    if (settingsFragment.remote.binding == null) {
                        // 远程配置不可用
                        Toast.makeText(settingsFragment.requireContext(), R.string.status_remote_unavailable, Toast.LENGTH_SHORT).show();
                    } else {

						settingsFragment.loadGeneration.invalidate();
						String key = feature.key;
						// This token goes to the callback with the requested and previous states.
						long token = settingsFragment.switchStore.nextToken(key);

 						AtomicBoolean warningShown = new AtomicBoolean(false);
 						// handled becomes true only when writeAsync accepts the write. The outcome
 						// is then delivered to SwitchUpdateCallback together with the requested
 						// and previous states.
 						if (!settingsFragment.remote.writeAsync(
 							key,
 							new BooleanWrite(key, requestedState),
 							new SwitchUpdateCallback(settingsFragment, key, token, requestedState, prevStatus, warningShown)
 						)) {
 							// 提交失败：只提示一次
 							if (warningShown.compareAndSet(false, true)) {
 								// The same AtomicBoolean is passed to the callback. compareAndSet
 								// shows this toast only if the flag was still false.
 								Toast.makeText(settingsFragment.requireContext(), R.string.setting_save_failed, Toast.LENGTH_SHORT).show();
 							}
 						} else {
 							handled = true;
 						}
                    }
                }
                break;
            }
        }

        return handled;
    }

    @Override
    public void write(SharedPreferences.Editor editor) {
        HashSet set = (HashSet) target;
        String key = (String) this.key;
        try {
            // The set is stored as it is when the editor accepts string sets. Any throw switches
            // to a single string value instead.
            editor.putStringSet(key, set);
        } catch (Throwable t) {
            Log.w("RaldeTo", "stringset unsupported, fallback to csv: ".concat(key), t);
            // CSV 不转义：值为空、含 ','、首尾有空白或以 "json:" 开头时改用 JSON 数组
            String val;
            // An empty set starts out as not CSV-safe and ends up stored as json:[].
            boolean csvOk = !set.isEmpty();
            if (csvOk) {
                for (Object itemObj : set) {
                    String v = (String) itemObj;
                    if (v == null || v.isEmpty() || !v.equals(v.trim())
                        || v.indexOf(',') >= 0 || v.startsWith("json:")) {
                        csvOk = false;
                        break;
                    }
                }
            }
            if (csvOk) {
                StringBuilder joined = new StringBuilder();
                for (Object itemObj : set) {
                    String v = (String) itemObj;
                    if (joined.length() > 0) {
                        joined.append(',');
                    }
                    joined.append(v);
                }
                val = joined.toString();
            } else {
                // Null items are skipped in the JSON array. A null item is also one of the things
                // that sends the set down this path.
                JSONArray arr = new JSONArray();
                for (Object itemObj : set) {
                    String v = (String) itemObj;
                    if (v != null) {
                        arr.put(v);
                    }
                }
                // The json: prefix marks the JSON form, which is why CSV items may not start with
                // it. For example, {"x,y"} is stored as json:["x,y"].
                val = "json:" + arr.toString();
            }
            editor.putString(key, val);
        }
    }

    @Override
    public void onPreferenceClick(Preference preference) {
        // In this role, target must be an AbTestFragment and key must be the experiment key.
        AbTestFragment abTestFragment = (AbTestFragment) this.target;
        String str = (String) this.key;
        DialogBuilder builder = new DialogBuilder(abTestFragment.requireContext());

        builder.setTitle(R.string.experiment_cancel_title);
        builder.setMessage(R.string.experiment_cancel_message);
        // Confirming passes the key to ExperimentDialogListener with mode 0.
        builder.setConfirmListener(new ExperimentDialogListener(abTestFragment, str, 0));
        builder.addCancelButton();
        builder.show();
    }
}
