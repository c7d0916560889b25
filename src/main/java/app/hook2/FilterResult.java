/*
 * Immutable result of one filter pass: the kept list plus flags for no match, for an empty keep
 * set, and a count of items that could not be resolved.
 */
package app.hook2;

import java.util.List;

/**
 * Outcome of one channel-list filter pass. kept is null when the list is left as it was.
 */
public final class FilterResult {
    public final List<Object> kept;
    public final boolean noMatch;
    public final boolean keepSetEmpty;
    public final int unresolvedCount;

    public FilterResult(List<Object> kept, boolean noMatch, boolean keepSetEmpty, int unresolvedCount) {
        this.kept = kept;
        this.noMatch = noMatch;
        this.keepSetEmpty = keepSetEmpty;
        this.unresolvedCount = unresolvedCount;
    }
}
