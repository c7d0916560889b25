/*
 * Reads and writes settings for the app UI, choosing once at construction between the remote
 * preference group and a private local file of the same name. Every read and write then goes to
 * that one store and the two are never merged, so values written locally are not seen by a later
 * store that finds remote available. Failures are swallowed: reads return the caller's default,
 * and writes log a warning.
 */
package com.raldeto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 配置读写层：优先 libxposed Remote Preferences，无框架则回落本地 SharedPreferences。
 */
final class ConfigStore {

    private static final String TAG = "RaldeTo";

    private final SharedPreferences mLocal;
    private final SharedPreferences mRemote;  // 不可用时为 null → 全程走本地

    public ConfigStore(Context ctx) {
        // The choice is fixed at construction; callers that want a fresh check must create a new
        // ConfigStore.
        mRemote = ServiceBridge.remotePreferences(Config.GROUP);
        mLocal = ctx.getSharedPreferences(Config.GROUP, Context.MODE_PRIVATE);
    }

    /** 运行时远程配置是否可用。 */
    public boolean remote() {
        return mRemote != null;
    }

    // ===== 读取（供开关状态） =====

    public boolean get(String key, boolean dflt) {
        try {
            // 远程可用时读远程，否则读本地；读取失败取默认。
            SharedPreferences p = mRemote != null ? mRemote : mLocal;
            // A failed read does not fall back to the local file; it returns dflt directly.
            return p.getBoolean(key, dflt);
        } catch (Throwable ignored) {
            return dflt;
        }
    }

    public Set<String> getStringSet(String key, Set<String> dflt) {
        SharedPreferences p = mRemote != null ? mRemote : mLocal;
        try {
            Set<String> set = p.getStringSet(key, null);
            // The set is copied, so callers can modify the result without touching the
            // preference's own set.
            if (set != null) return new HashSet<>(set);
        } catch (Throwable ignored) {}
        try {
            String raw = p.getString(key, null);
            // Unlike Config.loadSet, an empty string here returns an empty set rather than dflt.
            if (raw != null) {
                Set<String> set = new HashSet<>();
                for (String part : raw.split(",")) {
                    String value = part.trim();
                    if (!value.isEmpty()) set.add(value);
                }
                return set;
            }
        } catch (Throwable ignored) {}
        // dflt is returned as given, not copied.
        return dflt != null ? dflt : Collections.emptySet();
    }

    // ===== 写入 =====

    public void put(String key, boolean value) {
        try {
            SharedPreferences p = mRemote != null ? mRemote : mLocal;
            p.edit().putBoolean(key, value).apply();
            if (mRemote == null) {
                Log.w(TAG, "config written to LOCAL prefs (framework not bound): " + key);
            }
        } catch (Throwable t) {
            Log.w(TAG, "config write failed: " + key, t);
        }
    }

    public void putStringSet(String key, Set<String> value) {
        try {
            SharedPreferences p = mRemote != null ? mRemote : mLocal;
            android.content.SharedPreferences.Editor e = p.edit();
            if (value != null) {
                try {
                    e.putStringSet(key, value);
                } catch (Throwable t) {
                    // putStringSet 不可用时退化写成逗号分隔字符串，Config.loadSet 的 String 分支能读回。
                    StringBuilder sb = new StringBuilder();
                    for (String s : value) {
                        if (sb.length() > 0) sb.append(",");
                        sb.append(s);
                    }
                    e.putString(key, sb.toString());
                }
            } else {
                // A null value deletes the key, so later reads fall back to their defaults.
                e.remove(key);
            }
            // apply commits the edit in memory and writes to disk asynchronously, so disk errors
            // are not reported back here.
            e.apply();
        } catch (Throwable t) {
            Log.w(TAG, "config putStringSet failed: " + key, t);
        }
    }
}
