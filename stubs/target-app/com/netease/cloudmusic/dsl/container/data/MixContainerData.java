/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.dsl.container.data;

import org.json.JSONObject;
import java.util.List;

/** The home page's blocks: their order and their resources. */
public class MixContainerData {
    public final String blockCodeOrderList;
    public final List<JSONObject> resources;

    public MixContainerData(String blockCodeOrderList, List<JSONObject> resources) {
        this.blockCodeOrderList = blockCodeOrderList;
        this.resources = resources;
    }

    public String getBlockCodeOrderList() {
        return blockCodeOrderList;
    }

    public List<JSONObject> getResources() {
        return resources;
    }
}
