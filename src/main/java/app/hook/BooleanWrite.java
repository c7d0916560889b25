/*
 * ConfigWriter that puts one boolean under its key into the given editor. Nothing here commits or
 * applies the editor.
 */
package app.hook;

import android.content.SharedPreferences;

/**
 * 布尔型配置项持久化适配器。
 */
public final class BooleanWrite implements ConfigWriter {

    /** 持久化的偏好键名 */
    public final String key;
    /** 待持久化的布尔值 */
    public final boolean value;

    public BooleanWrite(String key, boolean value) {
        this.key = key;
        this.value = value;
    }

	@Override
	public final void write(SharedPreferences.Editor e) {
        e.putBoolean(key, value);
    }
}
