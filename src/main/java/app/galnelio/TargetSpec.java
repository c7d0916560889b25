/*
 * Base holder that pairs a hook-point id with its candidate class names, both stored as passed.
 */
package app.galnelio;

/**
 * 一个挂载点的标识（feature/logicalName）与候选类名。
 */
public class TargetSpec {
    public final String id;
    public final String[] classNames;

    public TargetSpec(String id, String[] classNames) {
        this.id = id;
        this.classNames = classNames;
    }
}
