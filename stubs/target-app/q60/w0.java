/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package q60;

/** Whether this launch shows ads (hit_noad_abtest). */
public class w0 {
    public boolean g() {
        return true;
    }
}
