/*
 * Orders observed experiment entries for display, reading only each record's lastUpdated and the
 * map key.
 */
package app.util;

import app.hook2.ExperimentRecord;

import java.util.Comparator;
import java.util.Map;

/**
 * 观察到的实验按最近更新时间从新到旧排列，同时间按 key 排。
 */
public final class EntryComparator implements Comparator<Map.Entry<String, ExperimentRecord>> {
    public final int kind;

    public EntryComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Map.Entry<String, ExperimentRecord> a, Map.Entry<String, ExperimentRecord> b) {
        // The arguments are swapped so the larger time sorts first. For example, times 200 and 100
        // give -1, which puts the 200 entry ahead. Equal times fall back to ascending key order.
        int byTime = Long.compare(b.getValue().lastUpdated, a.getValue().lastUpdated);
        return byTime != 0 ? byTime : a.getKey().compareTo(b.getKey());
    }
}
