/*
 * Defines a single callback that stages writes on a SharedPreferences editor.
 */
package app.hook;

import android.content.SharedPreferences;

public interface ConfigWriter {
    void write(SharedPreferences.Editor editor);
}
