/*
 * Immutable holder for one anchor entry: its feature, logical name, candidate class names, the
 * method's name, return and parameter type strings, search strings and a critical flag. The
 * constructor stores the arrays as passed and does not copy them.
 */
package app.anchors;

/**
 * anchors.json 中的一个锚点。
 */
public final class AnchorSpec {
    public final String feature;
    public final String logicalName;
    public final String[] candidates;
    public final String methodName;
    public final String returnType;
    public final String[] paramTypes;
    public final String[] dexStrings;
    public final boolean critical;

    public AnchorSpec(String feature, String logicalName, String[] candidates, String methodName, String returnType,
                      String[] paramTypes, String[] dexStrings, boolean critical) {
        this.feature = feature;
        this.logicalName = logicalName;
        this.candidates = candidates;
        this.methodName = methodName;
        this.returnType = returnType;
        this.paramTypes = paramTypes;
        this.dexStrings = dexStrings;
        this.critical = critical;
    }
}
