/*
 * Extends TargetSpec with the method-level details of one hook point, plus helpers to match it by
 * class and method name. The superclass id also serves as key and is built as feature/logicalName.
 * create wraps a single class name for the common case.
 */
package app.galnelio;

/**
 * 版本配置中的一个挂载点：特性编号、逻辑名、候选类、本版本的真实方法名与 JVM 描述符签名。
 */
public final class ProfileSpec extends TargetSpec {
    public final String feature;
    /** 逻辑名，如 "LoadingAdManager#E"。 */
    public final String label;
    /** feature + "/" + label，挂载点标识。 */
    public final String key;
    public final String methodName;
    public final String returnType;
    public final String[] paramTypes;
    public final String[] dexStrings;
    /** 关键挂载点：缺失时计入关键失败，并允许 DexKit 兜底。 */
    public final boolean allowFallback;

    public ProfileSpec(String feature, String logicalName, String[] classNames, String methodName,
                       String returnType, String[] paramTypes, String[] dexStrings, boolean critical) {
        super(feature + "/" + logicalName, classNames);
        this.feature = feature;
        this.label = logicalName;
        // key and id are the same string: feature "3" and label "X#m" give "3/X#m".
        this.key = id;
        this.methodName = methodName;
        this.returnType = returnType;
        this.paramTypes = paramTypes;
        this.dexStrings = dexStrings;
        this.allowFallback = critical;
    }

    public static ProfileSpec create(String code, String label, boolean critical, String className, String methodName,
                                     String returnDesc, String[] paramDescs, String... dexkitAnchors) {
        return new ProfileSpec(code, label, new String[] {className}, methodName, returnDesc, paramDescs,
                dexkitAnchors, critical);
    }

    /** 逻辑名中的方法名：'#' 之后、'(' 之前。 */
    public String logicalMethod() {
        // Example: "Foo#bar(int)" and "Foo#bar" both give "bar". With no '#', indexOf returns -1
        // and the whole label is used.
        String name = label.substring(label.indexOf('#') + 1);
        int paren = name.indexOf('(');
        return paren < 0 ? name : name.substring(0, paren);
    }

    public boolean hasClass(String className) {
        for (String name : classNames) {
            // Exact, case-sensitive match against every candidate, not only the first.
            if (name.equals(className)) {
                return true;
            }
        }
        return false;
    }
}
