/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package nr2;

import android.content.Context;

/** The youth mode dialog. */
public class c {
    public boolean checkAndShowYouthDialog(Context context) {
        return true;
    }
}
