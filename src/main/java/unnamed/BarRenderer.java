package unnamed;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Fills the vertex buffer with one rectangle per bar entry.
 */
public class BarRenderer extends RenderBuffer<IBarDataSet> {
    protected int color = 0;
    protected int groupCount = 1;
    protected boolean stacked = false;
    protected boolean reversed = false;
    protected float barWidth = 1f;

    public BarRenderer(int size, int groupCount, boolean stacked) {
        super(size);
        this.groupCount = groupCount;
        this.stacked = stacked;
    }

    public final void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * Each call writes 4 floats, so size must be at least 4 times the rectangles written (one per
     * entry, or one per stack value), or ArrayIndexOutOfBoundsException is thrown.
     */
    protected final void addQuad(float x1, float y1, float x2, float y2) {
        vertices[index++] = x1;
        vertices[index++] = y1;
        vertices[index++] = x2;
        vertices[index++] = y2;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    /**
     * Renders each bar by writing data to a vertex buffer
     */
    public void fillBuffer(IBarDataSet dataSet) {
        float phaseY = barScaleY;
        // Only the first ceil(dataSet.getEntryCount() × barScaleX) entries are drawn; for example 10 and 0.25
        // give 3.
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

                // reversed swaps which edge takes the value and which takes zero.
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

                // The order is left, top, right, bottom.
                addQuad(left, top, right, bottom);
            } else {
                // Positive values stack up from 0, and negative values climb from -e.getNegativeSum() toward
                // zero. vals {2, 3} give 0–2 and 2–5; with e.getNegativeSum() = 4, vals {-1, -3} give -4 to -3
                // and -3 to 0.
                float posY = 0f;
                float negY = -e.getNegativeSum();
                float yStart = 0f;

                // fill the stack
                for (int k = 0; k < vals.length; k++) {
                    float value = vals[k];
                    float left, right, top, bottom;

                    // Every value, zero included, writes one rectangle, so the buffer keeps one
                    // rectangle per stack value.
                    if (value == 0.0f && (posY == 0.0f || negY == 0.0f)) {
                        // a zero value while either side of the stack is still empty sits at zero
                        y = value;
                        yStart = y;
                    } else if (value >= 0.0f) {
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

                    // multiply the height of the rect with the phase
                    top *= phaseY;
                    // Both edges are scaled, so the whole segment moves toward zero, unlike the
                    // unstacked branch which scales only the edge away from zero.
                    bottom *= phaseY;

                    addQuad(left, top, right, bottom);
                }
            }
        }
        // index returns to 0 for the next fill; the written floats stay in vertices.
        reset();
    }

    public final void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
