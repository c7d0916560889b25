/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package fw0;

import android.content.Context;

/** Shows the update dialog. */
public class e {
    public int shown;

    public void q(Context context, boolean manual, boolean force) {
        shown++;
    }
}
