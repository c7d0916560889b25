/*
 * Adapts the platform AccessibilityNodeProvider callbacks onto a wrapped n_2 object. Node
 * creation, focus lookup and actions are forwarded to it, and the wrapper objects it returns are
 * unwrapped to their info field.
 */
package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.emoji2.text.n_2;

import java.util.List;

public final class EmojiNodeProvider extends AccessibilityNodeProvider {
    public final n_2 compat;

    public EmojiNodeProvider(n_2 compat) {
        this.compat = compat;
    }

    public final void addExtraDataToAccessibilityNodeInfo(int i, AccessibilityNodeInfo accessibilityNodeInfo, String str, Bundle bundle) {
        // Only touches compat, which throws NullPointerException if it is null; no extra data is
        // added to the node.
        this.compat.getClass();
    }

    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int i) {
        ArrayListReturnHook node = this.compat.u(i);
        // A null wrapper from compat means there is no node for this id, so null goes back to the
        // framework.
        if (node == null) {
            return null;
        }
        return node.info;
    }

    public final List findAccessibilityNodeInfosByText(String str, int i) {
        this.compat.getClass();
        // Text search gets no answer here; callers always receive null.
        return null;
    }

    public final AccessibilityNodeInfo findFocus(int i) {
        ArrayListReturnHook node = this.compat.v(i);
        if (node == null) {
            return null;
        }
        return node.info;
    }

    public final boolean performAction(int i, int i2, Bundle bundle) {
        return this.compat.y(i, i2, bundle);
    }
}
