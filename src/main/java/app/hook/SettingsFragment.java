/*
 * Main settings screen. Each HookTarget preference found in R.xml.prefs gets its title, its
 * summary and a PrefChangeHandler of kind 3; the hide-icon switch gets kind 2, and two entries get
 * PreferenceClickHandler actions. Status loading runs on a private single-thread executor through
 * AsyncUtils.loadAsync. loadGeneration and switchStore are shared with the change handlers.
 * onDestroy invalidates the generation, clears the store and shuts the executor down, after which
 * refreshStatus does nothing.
 */
package app.hook;

import android.app.Activity;
import android.content.Context;

import androidx.preference.Preference;

import com.raldeto.app.MaterialSwitchPreference;

import io.github.libxposed.service.XposedService;
import io.github.yigenhuobah.raldeto.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.preference.PreferenceFragmentCompat;

import store.PrefStore;

/**
 * 设置页
 * 特性开关项写回远程配置；模块状态段异步刷新
 */
public class SettingsFragment extends PreferenceFragmentCompat {

	public RemoteConfigManager remote;
	/**
	 * Created in onCreatePreferences on a RaldeTo-Status daemon thread, and set back to null in
	 * onDestroy.
	 */
	public ExecutorService executor;
	public final LoadGeneration loadGeneration = new LoadGeneration(16);
	/**
	 * Hands out per-key tokens to the change handlers, and is cleared on destroy.
	 */
	public final PrefStore switchStore = new PrefStore();
	public final SettingsState stateHelper = new SettingsState();

	@Override
	public final void onResume() {
		super.onResume();
		// onCreatePreferences also calls refreshStatus, so the first display of the page triggers
		// it twice.
		refreshStatus();
	}

	@Override
	public final void onCreatePreferences(String rootKey) {
		setPreferencesFromResource(R.xml.prefs, rootKey);
		remote = new RemoteConfigManager();
		/* 状态刷新专用单线程执行器 */
		executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));

		for (HookTarget f : HookTarget.values()) {
			final Preference p = findPreference(f.key);
			if (p == null) {
				continue;
			}
			p.setTitle(f.titleRes);
			p.setSummary(f.summaryRes);
			// Blocked targets stay disabled and get no change listener.
			if (f.isBlocked()) {
				p.setEnabled(false);
				continue;
			}
			// Non-blocked targets also start disabled. Nothing in this method enables them again.
			p.setEnabled(false);
			// Kind 3 is not 2, so these preferences use the feature-switch branch of
			// PrefChangeHandler.
			p.setOnPreferenceChangeListener(new PrefChangeHandler(this, f, 3));
		}

		final Preference applyHint = findPreference("footer_limits");
		if (applyHint != null) {
			applyHint.setSummary(R.string.footer_limits);
		}
		final Preference hintEntry = findPreference("footer_hint");
		if (hintEntry != null) {
			hintEntry.setSummary(R.string.footer_hint);
		}

		// 隐藏桌面图标
		final Preference hideLauncherRaw = findPreference("app_hide_icon");
		if (hideLauncherRaw instanceof MaterialSwitchPreference) {
			final MaterialSwitchPreference hideLauncher = (MaterialSwitchPreference) hideLauncherRaw;
			hideLauncher.setTitle(R.string.app_hide_icon_title);
			hideLauncher.setSummary(R.string.app_hide_icon_summary);
			hideLauncher.setEnabled(false);
			// Only a MaterialSwitchPreference gets this handler, because kind 2 casts the
			// preference to that type.
			hideLauncher.setOnPreferenceChangeListener(new PrefChangeHandler(this, hideLauncher, 2));
		}

		// 首页页面自定义入口
		final Preference homeCustomize = findPreference("page_home_customize");
		if (homeCustomize != null) {
			// Click handlers are assigned directly to f_2. Action 1 goes to the home customization
			// entry and action 2 to the reset entry.
			homeCustomize.f_2 = new PreferenceClickHandler(this, 1);
		}

		// 一键恢复默认
		final Preference resetDefaults = findPreference("reset_defaults");
		if (resetDefaults != null) {
			resetDefaults.setTitle(R.string.reset_defaults_title);
			resetDefaults.setSummary(R.string.reset_defaults_summary);
			resetDefaults.f_2 = new PreferenceClickHandler(this, 2);
		}

		refreshStatus();
	}

	@Override
	public final void onDestroy() {
		loadGeneration.invalidate();
		switchStore.clear();
		if (executor != null) {
			// shutdownNow interrupts a running status load. Nulling the field makes later
			// refreshStatus calls return early.
			executor.shutdownNow();
			executor = null;
		}
		super.onDestroy();
	}

	/** 异步刷新模块状态段。 */
	public final void refreshStatus() {
		if (getContext() == null) {
			return;
		}
		final ExecutorService exec = executor;
		// After onDestroy the executor is null or shut down, so late calls return without queuing
		// any work.
		if (exec == null || exec.isShutdown()) {
			return;
		}
		final Activity ctx = getActivity();
		if (ctx == null) {
			return;
		}
		final Context host = requireContext();
		final Context appCtx = host.getApplicationContext();
		// Uses the application context when there is one, and otherwise the fragment's own
		// context.
		final Context safeHost = appCtx != null ? appCtx : host;
		final XposedService svc = XposedServiceHolder.getService();
		// The service is read once and given to both StatusLoader and PrefsUpdateConsumer, under
		// the shared loadGeneration.
		AsyncUtils.loadAsync(
			executor,
			new PageConsumer(2, ctx),
			new StatusLoader(this, safeHost, svc),
			new PrefsUpdateConsumer(this, 1, svc),
			loadGeneration
		);
	}
}
