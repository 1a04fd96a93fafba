/*
 * Builds bar rectangles the same way as BarRenderer but writes each one with its axes swapped, so
 * bar positions run vertically and values horizontally. It draws the same leading share of entries
 * set by barScaleX, scales heights by barScaleY, and handles stacked entries. Unlike BarRenderer,
 * a zero value in a stack always counts as positive and has no special case.
 */
package unnamed;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Like BarRenderer, but writes each rectangle with its x and y values swapped.
 */
public final class StackedBarRenderer extends BarRenderer {
    public StackedBarRenderer(int size, int groupCount, boolean stacked) {
        super(size, groupCount, stacked);
    }

    @Override
    public final void fillBuffer(IBarDataSet dataSet) {
        float phaseY = barScaleY;
        final int ceil = (int) Math.ceil(dataSet.getEntryCount() * barScaleX);
        float barWidthHalf = barWidth / 2.0f;

        for (int i = 0; i < ceil; i++) {
            BarEntry e = dataSet.getEntryForIndex(i);
            if (e == null) continue;
            float x = e.getX();
            float y = e.getY();
            float[] vals = e.getYVals();

            if (!stacked || vals == null) {
                float left = x - barWidthHalf;
                float right = x + barWidthHalf;
                float bottom, top;

                if (reversed) {
                    bottom = y >= 0 ? y : 0;
                    top = y <= 0 ? y : 0;
                } else {
                    top = y >= 0 ? y : 0;
                    bottom = y <= 0 ? y : 0;
                }

                // multiply the height of the rect with the phase
                if (top > 0)
                    top *= phaseY;
                else
                    bottom *= phaseY;

                // For x = 3, y = 5, a bar width of 1, no reversal and a phase of 1, the rectangle
                // is left 2.5, right 3.5, top 5, bottom 0, and the values written are 0, 3.5, 5,
                // 2.5.
                addQuad(bottom, right, top, left);
            } else {
                float posY = 0f;
                float negY = -e.getNegativeSum();
                float yStart = 0f;

                // fill the stack
                for (int k = 0; k < vals.length; k++) {
                    float value = vals[k];
                    float left, right, top, bottom;

                    // A value of zero goes down this branch, which adds a zero-height segment at
                    // the current top of the positive stack.
                    if (value >= 0f) {
                        y = posY;
                        yStart = posY + value;
                        posY = yStart;
                    } else {
                        y = negY;
                        yStart = negY + Math.abs(value);
                        negY += Math.abs(value);
                    }

                    left = x - barWidthHalf;
                    right = x + barWidthHalf;

                    if (reversed) {
                        bottom = y >= yStart ? y : yStart;
                        top = y <= yStart ? y : yStart;
                    } else {
                        top = y >= yStart ? y : yStart;
                        bottom = y <= yStart ? y : yStart;
                    }

                    top *= phaseY;
                    bottom *= phaseY;

                    addQuad(bottom, right, top, left);
                }
            }
        }
        // The write index returns to 0, so the next fill overwrites the buffer from the start.
        reset();
    }
}
