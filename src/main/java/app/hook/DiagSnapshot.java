/*
 * Mutable holder for one diagnostics read: two JSON objects and four text fields.
 */
package app.hook;

import org.json.JSONObject;

public final class DiagSnapshot {
    public JSONObject json;
    public JSONObject itemsJson;
    public String updatedAt;
    public String session;
    public String process;
    public String lastError;
}
