// Plain stand-in for the chart library com.github.mikephil.charting (not served here): keeps the data it is given and draws nothing.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class YAxis {

    public enum AxisDependency { LEFT }

    public void setTypeface(Typeface typeface) {
    }

    public void refresh() {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void resetAxisMaximum() {
    }

    public void resetAxisMinimum() {
    }

    public void setEnabled(boolean enabled) {
    }
}
