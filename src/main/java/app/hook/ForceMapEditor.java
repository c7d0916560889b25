package app.hook;

import android.content.SharedPreferences;
import android.view.View;

import callback.UiAction;

import com.google.android.material.internal.CheckableImageButton;

import graphics.EdgeInsets;

import insets.InsetsCallbackGroup;
import insets.InsetsTracker;

import java.util.ArrayList;

import textfield.IconLayout;

import viewcompat.HookProvider;
import viewcompat.InsetsHolder;
import viewcompat.InsetsImpl;

import widget.IconStateCallback;

/**
 * 合并实现：写入 abtest_force_map、恢复图标内容描述、分发窗口边距变化。
 */
public final class ForceMapEditor implements ConfigWriter, IconStateCallback, HookProvider, UiAction {
     /**
      * Cast per interface: IconLayout for restore, String for write, InsetsTracker for
      * applyInsets. A mismatched value throws ClassCastException.
      */
     public final Object value;

     public ForceMapEditor(Object obj) {
          this.value = obj;
     }

     @Override
     public final void restoreContentDescription() {
          CheckableImageButton checkableImageButton = ((IconLayout) this.value).iconButton;
          Utils.applyContentDescription(checkableImageButton, checkableImageButton.getContentDescription());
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

    @Override
    public InsetsHolder applyInsets(View view, InsetsHolder insetsHolder) {
        InsetsTracker tracker = (InsetsTracker) this.value;
        ArrayList arrayList = tracker.callbacks;
        InsetsImpl impl = insetsHolder.impl;
        // Each value combines the two type masks through EdgeInsets.max.
        EdgeInsets insets = EdgeInsets.max(impl.getInsets(519), impl.getInsets(64));
        EdgeInsets ignoringInsets = EdgeInsets.max(impl.getInsetsIgnoringVisibility(519), impl.getInsetsIgnoringVisibility(64));
        // Callbacks run only when either value changed since the last call, and the tracker is
        // updated before they run.
        if (!insets.equals(tracker.lastInsets) || !ignoringInsets.equals(tracker.lastIgnoringInsets)) {
            tracker.lastInsets = insets;
            tracker.lastIgnoringInsets = ignoringInsets;
            // Groups are walked from last to first.
            for (int size = arrayList.size() - 1; size >= 0; size--) {
                ArrayList arrayList2 = ((InsetsCallbackGroup) arrayList.get(size)).listeners;
                int size2 = arrayList2.size() - 1;
                if (size2 >= 0) {
                    throw androidx.activity.h_2.e(arrayList2, size2);
                }
            }
            return insetsHolder;
        }
        return insetsHolder;
    }
}
