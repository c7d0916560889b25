/*
 * Shows a plain-text diagnostics report in a preference screen and reloads it off the main thread.
 * onCreatePreferences creates a single-thread executor and starts a load, and every onStart starts
 * another through triggerLoad, which hands a context task and a fragment callback to
 * AsyncUtils.loadAsync together with statusGeneration. buildReport turns the diagnostics JSON into
 * a source line from describeSource followed by one describeFeature line per HookTarget. The
 * static helpers parse text and format crash and item lists. onDestroy invalidates both
 * generations and shuts the executor down.
 */
package app.hook;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import io.github.yigenhuobah.raldeto.R;
import sorting.ItemComparator;
import androidx.preference.PreferenceFragmentCompat;

/**
 * 诊断页：展示 hook 端特性诊断报告。
 */
public class DiagnosticsFragment extends PreferenceFragmentCompat {

    /**
     * Passed to loadAsync with every status load and invalidated in onDestroy.
     */
    public final LoadGeneration statusGeneration = new LoadGeneration(16);
    public final LoadGeneration actionGeneration = new LoadGeneration(16);
    /**
     * Single-threaded, so loads run one after another; null after onDestroy until
     * onCreatePreferences builds a new one.
     */
    public ExecutorService executor;

    /** 列出 crashes 数组，每条一行；无数据时返回空串。 */
    public static String formatCrashes(JSONObject payload, String header) {
        JSONArray crashes = payload == null ? null : payload.optJSONArray("crashes");
        // A null payload, a missing crashes key or an empty array all give an empty string, so the
        // header is printed only when there are crashes.
        if (crashes == null || crashes.length() == 0) return "";
        StringBuilder sb = new StringBuilder(header);
        for (int i = 0; i < crashes.length(); i++) {
            // header is copied as given with no separator added; each entry follows on its own
            // line, indented by two spaces.
            sb.append("  ").append(crashes.optString(i, "")).append('\n');
        }
        return sb.toString();
    }

    public static String orDash(String value) {
        if (value != null && !value.isEmpty()) return value;
        // Null and empty both render as an em dash.
        return "\u2014";
    }

    /** 解析失败或为空时返回 null。 */
    public static JSONObject parseJson(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return new JSONObject(text);
        } catch (Throwable e) {
            return null;
        }
    }

    /** 列出排序后的前 20 条带 key 的 items；无数据时返回空串。 */
    public static String formatTopItems(JSONObject payload, String header) {
        JSONArray items = payload == null ? null : payload.optJSONArray("items");
        if (items == null || items.length() == 0) return "";
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Items without a non-empty key are dropped before sorting; if none remain the result
            // is empty and no header is written.
            if (item != null && !item.optString("key", "").isEmpty()) list.add(item);
        }
        if (list.isEmpty()) return "";
        // ItemComparator(1) sets the order, and only the first 20 after sorting are printed.
        list.sort(new ItemComparator(1));
        StringBuilder sb = new StringBuilder(header);
        for (int i = 0; i < list.size() && i < 20; i++) {
            JSONObject item = list.get(i);
            // e.g. key k with an empty group and count 3 prints as two spaces, then "k — ×3".
            sb.append("  ").append(item.optString("key", "")).append(' ')
                    .append(orDash(item.optString("group", ""))).append(" \u00d7")
                    .append(item.optInt("count", 0)).append('\n');
        }
        return sb.toString();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the page reloads the report.
        triggerLoad();
    }

    @Override
    public final void onCreatePreferences(String key) {
        setPreferencesFromResource(R.xml.prefs_diagnostics, key);
        // Each button gets a listener bound to this fragment with its own id, 0, 1 or 2.
        findPreference("diag_refresh").g = new PreferenceActionListener(this, 0);
        findPreference("diag_load_remote").g = new PreferenceActionListener(this, 1);
        findPreference("diag_check").g = new PreferenceActionListener(this, 2);
        // Created once and kept across repeated onCreatePreferences calls until onDestroy clears
        // it.
        if (executor == null) executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
        triggerLoad();
    }

    public final boolean triggerLoad() {
        // Returns false without starting anything while the fragment has no activity.
        if (getActivity() == null) return false;
        Context ctx = requireContext();
        Context appCtx = ctx.getApplicationContext();
        // The task gets the application context when there is one, so it does not hold the
        // activity context.
        Context sCtx = appCtx != null ? appCtx : ctx;
        return AsyncUtils.loadAsync(executor,
                new RunnableConsumer(),
                new ContextTask(sCtx, 1),
                new FragmentTask(this, 1), statusGeneration);
    }

    public final void showLoadFailure() {
        // Skipped once detached, because requireContext would throw there.
        if (isAdded()) {
            Toast.makeText(requireContext(), R.string.diag_load_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** 组装纯文本报告：数据来源行 + 每个特性一行。 */
    public final String buildReport(JSONObject payload) {
        // With no payload or no features object diag is null, and every target that is not blocked
        // then reports no data.
        JSONObject diag = payload == null ? null : payload.optJSONObject("features");

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.diag_source_title)).append(": ").append(describeSource(payload)).append('\n');
        HookTarget[] all = HookTarget.values();
        // One line per HookTarget in declaration order: icon, title, then status.
        for (HookTarget f : all) {
            sb.append(f.icon).append(' ').append(getString(f.titleRes)).append(' ')
                    .append(describeFeature(f, diag)).append('\n');
        }
        return sb.toString();
    }

    public final String describeFeature(HookTarget f, JSONObject diag) {
        // A blocked target shows its reason without consulting diag.
        if (f.isBlocked()) {
            return getString(R.string.diag_blocked, f.blockedReason);
        }
        // Entries are looked up by the enum constant name, the same ids validateFeatures accepts.
        JSONObject d = diag == null ? null : diag.optJSONObject(f.name());
        // An entry whose enabled flag is false or absent counts as no data.
        if (d == null || !d.optBoolean("enabled", false)) {
            return getString(R.string.diag_no_data);
        }
        ArrayList<String> p = new ArrayList<>();
        // Parts in order: registered (the zero variant when installed is 0 or absent), degraded
        // and unavailable when flagged, hit count, then the last failure or none, joined by a
        // middle dot.
        p.add(getString(d.optInt("installed", 0) > 0 ? R.string.diag_registered : R.string.diag_registered_zero));
        if (d.optBoolean("degraded", false)) p.add(getString(R.string.diag_degraded));
        if (d.optBoolean("unavailable", false)) p.add(getString(R.string.diag_unavailable));
        p.add(getString(R.string.diag_hit, d.optInt("hitCount", 0)));
        String lastFailure = d.optString("lastFailure", "");
        p.add(getString(R.string.diag_skip,
                lastFailure.isEmpty() ? getString(R.string.diag_skip_none) : lastFailure));
        return TextUtils.join(" \u00b7 ", p);
    }

    public final String describeSource(JSONObject payload) {
        if (payload == null) return getString(R.string.diag_source_empty);
        long updatedAt = payload.optLong("updatedAt", 0);
        // Via isFresh, a timestamp over 10 minutes old, more than 5 minutes ahead, or 0 marks the
        // source stale.
        boolean fresh = FeatureValidator.isFresh(updatedAt, System.currentTimeMillis());
        // A non-positive updatedAt prints the no-data string where the date, formatted in the
        // default locale, would go.
        String value = getString(R.string.diag_source_ok, updatedAt > 0
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(updatedAt))
                : getString(R.string.diag_no_data));
        if (!fresh) {
            value = new StringBuilder(value).append('\n').append(getString(R.string.diag_stale)).toString();
        }
        // The truncated note goes on its own line after any stale note.
        if (payload.optBoolean("truncated", false)) {
            value = new StringBuilder(value).append('\n').append(getString(R.string.diag_truncated)).toString();
        }
        // abtest 注入状态摘要：安装数 / 失败数，以及最近一次失败原因
        JSONObject abtest = payload.optJSONObject("abtest");
        if (abtest != null) {
            String reason = abtest.optString("lastFailure", "");
            // Unlike the notes above, this summary is appended with no newline; missing counts
            // show as 0 and the reason part is left out when lastFailure is empty.
            value = value
                    + getString(R.string.diag_abtest_installed, abtest.optInt("installed", 0), abtest.optInt("failed", 0))
                    + (reason.isEmpty() ? "" : getString(R.string.diag_abtest_reason, reason));
        }
        return value;
    }

    @Override
    public final void onDestroy() {
        // Both generations are invalidated before the executor is stopped.
        statusGeneration.invalidate();
        actionGeneration.invalidate();
        ExecutorService executor = this.executor;
        if (executor != null) {
            // Interrupts any running load. The field is cleared so a later onCreatePreferences builds
            // a new executor.
            executor.shutdownNow();
            this.executor = null;
        }
        super.onDestroy();
    }

}
