// Plain stand-in for the chart library com.github.mikephil.charting (not served here): keeps the data it is given and draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets = new ArrayList<>();

    public void applyDefaults() {
    }

    public synchronized void addDataSet(ILineDataSet set) {
        dataSets.add(set);
    }

    public synchronized int getDataSetCount() {
        return dataSets.size();
    }

    /** Null when there is no data set at that index. */
    public synchronized ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** Adds the entry to the data set at that index; does nothing if there is none. */
    public synchronized void addEntry(Entry e, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) {
            set.addEntry(e);
        }
    }

    public void notifyDataChanged() {
    }

    /** The entries of all data sets together. */
    public synchronized int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
