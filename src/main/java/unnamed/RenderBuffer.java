package unnamed;

/**
 * Maintains a buffer of vertices and provides some scaffolding to manipulate them.
 */
public abstract class RenderBuffer<T> {
    /**
     * Fixed size set at construction. Writes start at index, and reset returns it to 0 so the next
     * fill overwrites from the start.
     */
    public final float[] vertices;
    protected int index = 0;
    /**
     * In BarRenderer, barScaleX limits how many entries are drawn and barScaleY multiplies bar
     * heights.
     */
    protected float barScaleX = 1f;
    protected float barScaleY = 1f;
    protected int offset = 0;
    protected int count = 0;

    public RenderBuffer(int size) {
        index = 0;

        vertices = new float[size];
    }

    public final void reset() {
        index = 0;
    }

    public final void setScale(float barScaleX, float barScaleY) {
        this.barScaleX = barScaleX;
        this.barScaleY = barScaleY;
    }
}
