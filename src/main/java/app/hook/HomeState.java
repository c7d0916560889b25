/*
 * Immutable result of one load, read by PageConsumer kind 1: the three sets fill the multi-select
 * lists, and hasBackground enables the mine_bg_clear preference.
 */
package app.hook;

import java.util.Set;

/**
 * 首页定制页一次加载的结果。
 */
public final class HomeState {
    /** 远程配置可用；不可用时各多选项不可编辑。 */
    public final boolean available;
    public final Set<String> blocks;
    public final Set<String> channels;
    public final Set<String> nav;
    public final boolean hasBackground;

    public HomeState(boolean available, Set<String> blocks, Set<String> channels, Set<String> nav,
                     boolean hasBackground) {
        this.available = available;
        this.blocks = blocks;
        this.channels = channels;
        this.nav = nav;
        this.hasBackground = hasBackground;
    }
}
