package app.hook;

import android.content.SharedPreferences;

/**
 * 写入 abtest_force_map。
 */
public final class ForceMapEditor implements ConfigWriter {
     /**
      * The serialized map for write; RemoteConfigManager keeps one holding itself, which is never
      * written.
      */
     public final Object value;

     public ForceMapEditor(Object obj) {
          this.value = obj;
     }

     @Override
     public final void write(SharedPreferences.Editor editor) {
          String str = (String) this.value;
          // Null deletes the key instead of storing an empty string.
          if (str == null) {
               editor.remove("abtest_force_map");
          } else {
               editor.putString("abtest_force_map", str);
          }
     }
}
