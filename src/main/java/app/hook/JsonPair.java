/*
 * A mutable holder that pairs a remote and a local JSONObject; both fields start as null.
 */
package app.hook;

import org.json.JSONObject;

public final class JsonPair {
    public JSONObject remoteJson;
    public JSONObject localJson;
}
