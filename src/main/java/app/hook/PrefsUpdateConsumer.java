/*
 * A Consumer with two behaviours selected by kind; its untyped fields are cast to match. With kind
 * 0, holder is an AtomicBoolean and callback a Consumer: the flag is set and then the value is
 * forwarded. With any other kind, holder is a SettingsFragment, callback the XposedService the
 * result was requested for, and value a ScopeSnapshot. The snapshot is applied to that fragment's
 * per-target switches, the hide-icon switch, the status entry and the warning entry. A wrong
 * pairing of kind and objects fails with ClassCastException inside accept.
 */
package app.hook;

import androidx.preference.Preference;

import com.raldeto.app.MaterialSwitchPreference;

import app.anchors.AnchorsConfig;
import app.anchors.ModuleManager;
import store.PrefStore;

import io.github.libxposed.service.XposedService;
import io.github.yigenhuobah.raldeto.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class PrefsUpdateConsumer implements Consumer {
    public final int kind;
    public final Object holder;
    public final Object callback;

    public PrefsUpdateConsumer(Object holder, int kind, Object callback) {
        this.kind = kind;
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                AtomicBoolean once = (AtomicBoolean) holder;
                Consumer target = (Consumer) callback;
                // The flag is set before the call, so it stays true even if target.accept throws.
                once.set(true);
                target.accept(value);
                return;
            default:
                SettingsFragment fragment = (SettingsFragment) holder;
                XposedService service = (XposedService) callback;
                ScopeSnapshot snapshot = (ScopeSnapshot) value;
                // Ignore results for a detached fragment or a service that has since changed.
                if (!fragment.isAdded()
                        || XposedServiceHolder.getService() != service) {
                    return;
                }

                HookTarget[] targets = snapshot.targets;
                boolean[] values = snapshot.values;
                boolean hasTarget = snapshot.hasTarget;
                boolean hidden = snapshot.iconHidden;
                StatusSnapshot status = snapshot.status;
                PrefStore prefs = fragment.switchStore;
                // targets and values are parallel arrays: values[i] belongs to targets[i], and
                // values must be at least as long as targets.
                for (int i = 0; i < targets.length; i++) {
                    HookTarget feature = targets[i];
                    Preference preference =
                            fragment.findPreference(feature.key);
                    // A key that is missing from the screen, or is not a MaterialSwitchPreference,
                    // is skipped and nothing is written to prefs for it.
                    if (preference instanceof MaterialSwitchPreference) {
                        MaterialSwitchPreference switchPref =
                                (MaterialSwitchPreference) preference;
                        // A blocked feature is shown off and disabled, and its stored selection is
                        // left untouched. Otherwise the value is saved and shown, and the switch
                        // can be changed only when the snapshot has a target.
                        if (feature.isBlocked()) {
                            switchPref.setChecked(false);
                            switchPref.setEnabled(false);
                        } else {
                            prefs.writeSelection(feature.key, values[i]);
                            switchPref.setChecked(values[i]);
                            switchPref.setEnabled(hasTarget);
                        }
                    }
                }

                Preference hideIcon = fragment.findPreference("app_hide_icon");
                if (hideIcon instanceof MaterialSwitchPreference) {
                    // Unlike the feature switches, the hide-icon switch is always enabled,
                    // whatever the value of hasTarget.
                    prefs.writeSelection("app_hide_icon", hidden);
                    ((MaterialSwitchPreference) hideIcon).setChecked(hidden);
                    hideIcon.setEnabled(true);
                }

                Preference statusPref = fragment.findPreference("status");
                if (statusPref != null) {
                    // A null versionName is shown as the status_target_missing text.
                    String version = status.versionName != null
                            ? status.versionName
                            : fragment.getString(R.string.status_target_missing);
                            String schemeMode = fragment.getString(status.configBound
                                    ? R.string.status_remote_ok
                                            : R.string.status_remote_unavailable);
                            // The states are checked in this order: connecting, inactive (target
                            // not in scope), active (target running), and connected. accept has
                            // already returned when the holder's service differs from service, so
                            // the connecting state is reached only when service is null. Each
                            // summary joins its lines with newlines and ends with schemeMode.
                            if (XposedServiceHolder.getService() == null) {
                                statusPref.setTitle(R.string.status_connecting);
                                statusPref.setSummary(
                                        fragment.getString(R.string.status_detail_connecting)
                                                + "\n"
                                                +
                                        fragment.getString(
                                                R.string.status_meta_unknown,
                                                        version)
                                                + "\n"
                                                + schemeMode);
                            } else if (!status.scopeContainsTarget) {
                                statusPref.setTitle(R.string.status_inactive);
                                statusPref.setSummary(
                                        fragment.getString(R.string.status_detail_no_scope)
                                                + "\n"
                                                + fragment.getString(
                                                        R.string.status_meta,
                                        status.apiVersion,
                                        version)
                                + "\n"
                                + schemeMode);
                    } else if (status.targetRunning) {
                        statusPref.setTitle(R.string.status_active);
                        statusPref.setSummary(
                                fragment.getString(R.string.status_detail_active,
                                        status.apiVersion,
                                        version)
                                + "\n"
                                + schemeMode);
                    } else {
                        statusPref.setTitle(R.string.status_connected);
                        statusPref.setSummary(
                                fragment.getString(R.string.status_detail_not_running)
                                        + "\n"
                                        +
                                fragment.getString(R.string.status_meta,
                                        status.apiVersion,
                                        version)
                                + "\n"
                                + schemeMode);
                    }
                }

                Preference warning = fragment.findPreference("warning");
                if (warning != null) {
                    StringBuilder warnings = new StringBuilder();
                    // A version warning is added only when the target is installed with a known
                    // version name, and the config is missing or has no profile for that exact
                    // name.
                    if (status.targetInstalled && status.versionName != null) {
                        AnchorsConfig config = ModuleManager.getConfig();
                        if (config == null || config.profilesByName.get(status.versionName) == null) {
                            warnings.append(fragment.getString(
                                    R.string.status_warning_version,
                                    status.versionName, ModuleManager.supportedVersions(false)));
                        }
                    }
                    // A hookState of 2 or more adds a failure line, placed after a newline when a
                    // version warning is already there. For example, an unprofiled version with
                    // hookState 3 gives two lines.
                    if (status.hookState >= 2) {
                        if (warnings.length() > 0) warnings.append('\n');
                        warnings.append(fragment.getString(
                                R.string.status_warning_failed,
                                status.hookState));
                    }
                    boolean renderable = warnings.length() > 0;
                    // Nothing happens here when renderable already equals warning.x.
                    if (warning.x != renderable) {
                        warning.x = renderable;
                        b1.x_2 holder =
                                warning.H;
                        if (holder != null) {
                            holder.h.removeCallbacks(holder.i);
                            holder.h.post(holder.i);
                        }
                    }
                    // An empty warning leaves the previous summary text as it was.
                    if (warnings.length() > 0) {
                        warning.setSummary(warnings.toString());
                    }
                }
        }
    }
}
