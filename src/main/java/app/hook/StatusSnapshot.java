/*
 * Mutable holder for the service and target status that StatusLoader fills in. Any field it does
 * not set keeps the Java default of 0, false or null.
 */
package app.hook;

public final class StatusSnapshot {
    public int apiVersion;
    public boolean scopeContainsTarget;
    public boolean targetRunning;
    public boolean targetInstalled;
    public boolean configBound;
    public int hookState;
    public String versionName;
}
