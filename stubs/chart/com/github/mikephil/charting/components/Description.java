// Plain stand-in for the chart library com.github.mikephil.charting (not served here): keeps the data it is given and draws nothing.
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
