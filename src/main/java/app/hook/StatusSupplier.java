/*
 * Reads the published state JSON through StatusProvider on the calling thread and fills a
 * DiagSnapshot. A missing source and a malformed one both end as lastError rather than an
 * exception. After parsing, it formats updatedAt and copies session and process. For kind 0 it
 * also adds the validator's verdict, and a report that passes but is stale gets the stale message.
 */
package app.hook;

import android.content.Context;

import com.raldeto.app.StatusProvider;

import io.github.yigenhuobah.raldeto.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * 诊断页的读取。kind 2：hook 侧发布的报告及观察到的实验，连同其时间、会话与进程；
 * kind 0：检查已存的报告（FeatureValidator），结果写在 lastError（通过时为 null）。
 */
public final class StatusSupplier implements Supplier<DiagSnapshot> {
    public final Context context;
    public final int kind;

    public StatusSupplier(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public DiagSnapshot get() {
        DiagSnapshot snapshot = new DiagSnapshot();
        String state = StatusProvider.readStateJson(context);
        if (state == null) {
            snapshot.lastError = context.getString(R.string.diag_source_empty);
            return snapshot;
        }
        try {
            snapshot.json = new JSONObject(state);
            String items = StatusProvider.readItemsJson(context);
            // A missing items JSON leaves itemsJson null, but a malformed one fails the whole
            // read, just like a malformed state.
            snapshot.itemsJson = items == null ? null : new JSONObject(items);
        } catch (Throwable t) {
            // String.valueOf turns a null message into the text "null", so lastError is never null
            // after a failure.
            snapshot.lastError = String.valueOf(t.getMessage());
            return snapshot;
        }
        // A missing updatedAt becomes 0, which formats as the epoch in the device's time zone.
        long updatedAt = snapshot.json.optLong("updatedAt", 0);
        snapshot.updatedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(updatedAt));
        snapshot.session = snapshot.json.optString("session", "");
        snapshot.process = snapshot.json.optString("process", "");
        if (kind == 0) {
            snapshot.lastError = FeatureValidator.validateFeatures(snapshot.json);
            // Freshness is checked only after the features pass, so a feature error takes
            // precedence over staleness.
            if (snapshot.lastError == null && !FeatureValidator.isFresh(updatedAt, System.currentTimeMillis())) {
                snapshot.lastError = context.getString(R.string.diag_stale);
            }
        }
        return snapshot;
    }
}
