// Plain stand-in for the chart library com.github.mikephil.charting (not served here): keeps the data it is given and draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its entries in a list under one lock; the styling setters do nothing here, whereas the
 * library's data set stores colours, widths and fill.
 */
public class LineDataSet implements ILineDataSet {

    private final String label;
    private final List<Entry> entries = new ArrayList<>();
    public int fillAlpha;

    public LineDataSet(String label) {
        this.label = label;
    }

    @Override
    public synchronized int getEntryCount() {
        return entries.size();
    }

    @Override
    public synchronized Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public synchronized void addEntry(Entry e) {
        entries.add(e);
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setColor(int color) {
    }

    public void setValueTextColor(int color) {
    }

    public void disableValues() {
    }

    public void setLineWidth(float width) {
    }

    public void enableFilling() {
    }

    public void setFillColor(int color) {
    }

    public void setHighlightColor(int color) {
    }

    public void disableHighlight() {
    }

    public void disableCircles() {
    }
}
