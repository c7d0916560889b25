/*
 * A content provider that receives reports and serves one file. call("report") parses the json
 * extra and validates it as a feature dump or as experiments, depending on the type extra. The
 * report is stored in the hook_status preferences only when validation returns no error, and
 * feature reports also update hookState. query and openFile on /mine_background expose the saved
 * background image's size, modification time and bytes. The insert, delete and update operations
 * do nothing.
 */
package com.raldeto.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.hook.FeatureValidator;
import app.hook.MineBackgroundHelper;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * 模块 app 的状态入口（authority &lt;包名&gt;.status）。hook 侧以 call("report") 送来诊断转储或
 * 观察到的实验（type "experiments"），校验后存入 "hook_status"；/mine_background 提供已保存的
 * “我的”页背景（query 长度与修改时间，openFile 读内容）。
 */
public class StatusProvider extends ContentProvider {

    /** 最近一次接受的诊断转储中异常的特性数。 */
    public static volatile int hookState;

    /** 最近一次接受的诊断转储，没有时为 null。 */
    public static String readStateJson(Context context) {
        return context.getSharedPreferences("hook_status", Context.MODE_PRIVATE).getString("state", null);
    }

    /** 最近一次接受的实验转储，没有时为 null。 */
    public static String readItemsJson(Context context) {
        return context.getSharedPreferences("hook_status", Context.MODE_PRIVATE).getString("items", null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method, or missing extras, yields null, which tells the caller the report was
        // not accepted.
        if (!"report".equals(method) || extras == null) {
            return null;
        }
        String json = extras.getString("json");
        // Any type other than "experiments", including no type at all, is treated as a feature
        // dump.
        boolean items = "experiments".equals(extras.getString("type"));
        String error;
        JSONObject payload;
        // Parse and validation exceptions are caught here. String.valueOf turns a null message
        // into the text "null", so error is never null on this path and the report is rejected.
        try {
            payload = new JSONObject(json);
            error = items ? FeatureValidator.validateItems(payload) : FeatureValidator.validateFeatures(payload);
        } catch (Throwable t) {
            payload = null;
            error = String.valueOf(t.getMessage());
        }
        // The validators return null on success and a reason otherwise.
        if (error != null) {
            Log.w("RaldeTo", "status report rejected: " + error);
            return null;
        }
        // Experiments and feature dumps are stored under separate keys, so one kind never
        // overwrites the other.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("hook_status", Context.MODE_PRIVATE)
                .edit().putString(items ? "items" : "state", json);
        if (!items) {
            // Only feature dumps update the count. payload is non-null here, because any error has
            // already returned.
            hookState = FeatureValidator.countFailingFeatures(payload);
        }
        // 崩溃时同步落盘，进程随后就会结束
        if (extras.getBoolean("sync", false)) {
            // commit blocks until the data is written, while apply returns at once and writes
            // later.
            editor.commit();
        } else {
            editor.apply();
        }
        // An empty Bundle, unlike null, tells the caller the report was stored.
        return new Bundle();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/mine_background".equals(uri.getPath())) {
            return null;
        }
        // With no saved image the cursor has its columns but no rows, so callers must check the
        // row count rather than test for null.
        MatrixCursor cursor = new MatrixCursor(new String[] {"length", "last_modified"});
        File image = MineBackgroundHelper.findSavedImage(getContext());
        if (image != null) {
            cursor.addRow(new Object[] {image.length(), image.lastModified()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A wrong path and a missing image both surface as FileNotFoundException.
        File image = "/mine_background".equals(uri.getPath()) ? MineBackgroundHelper.findSavedImage(getContext()) : null;
        if (image == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "/mine_background".equals(uri.getPath()) ? "image/jpeg" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
