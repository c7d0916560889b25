/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package th0;

import java.util.List;

/** Gives the bottom tabs. */
public class h {
    public final List<Tab> tabs;

    public h(List<Tab> tabs) {
        this.tabs = tabs;
    }

    public List<Tab> h() {
        return tabs;
    }

    /** A bottom tab. */
    public static class Tab {
        public final String code;
        public final String title;

        public Tab(String code, String title) {
            this.code = code;
            this.title = title;
        }

        public String getTabCode() {
            return code;
        }

        public String getTabTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
