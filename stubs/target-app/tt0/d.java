/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package tt0;

/** Autoplay switches. */
public class d {
    public boolean a() {
        return true;
    }

    public boolean d() {
        return true;
    }
}
