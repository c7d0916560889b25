/*
 * Stand-in for the target app (a host program, not rebuilt): only the class and the members that
 * the module's hooks look up by name, with plain bodies whose results the hooks visibly change.
 */
package com.netease.cloudmusic.discovery.data.meta;

import java.util.List;

/** The discovery page's blocks. */
public class DiscoveryBlockData {
    public final List<Block> blocks;

    public DiscoveryBlockData(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> getBlockList() {
        return blocks;
    }

    public static class Block {
        public final String blockCode;

        public Block(String blockCode) {
            this.blockCode = blockCode;
        }

        public String getBlockCode() {
            return blockCode;
        }

        @Override
        public String toString() {
            return blockCode;
        }
    }
}
