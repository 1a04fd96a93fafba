// Plain stand-in for the chart library com.github.mikephil.charting (not served here): keeps the data it is given and draws nothing.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class Legend {

    public enum LegendForm { LINE }

    public LegendForm form;

    public void setTypeface(Typeface typeface) {
    }

    public void refresh() {
    }
}
