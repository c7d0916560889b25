/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package tf0;

import java.util.List;

/** The bottom tab bar. */
public class o {
    /** Sets the tabs it shows. */
    public static class a {
        public List<?> shown;

        public void y(List<?> tabs, boolean animate) {
            shown = tabs;
        }
    }
}
