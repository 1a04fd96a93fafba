package unnamed;

import static org.junit.Assert.assertArrayEquals;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import org.junit.Test;

public class BarRendererTest {

	private static IBarDataSet set(final BarEntry... entries) {
		return new IBarDataSet() {
			public int getEntryCount() {
				return entries.length;
			}

			public BarEntry getEntryForIndex(int index) {
				return entries[index];
			}
		};
	}

	private static BarEntry stack(float x, float... vals) {
		return new BarEntry(x, vals);
	}

	private static void check(RenderBuffer<?> r, float... expected) {
		assertArrayEquals(expected, r.vertices, 0f);
	}

	@Test
	public void fillsOneRectanglePerBarAndStackValue() {
		BarRenderer r = new BarRenderer(20, 1, true);
		r.setBarWidth(0.5f);
		r.fillBuffer(set(new BarEntry(1, 3), new BarEntry(2, -2), stack(3, 2, -1, 3)));
		// left, top, right, bottom; the stack's negative part climbs from -1 to 0
		check(r, .75f, 3, 1.25f, 0, 1.75f, 0, 2.25f, -2,
				2.75f, 2, 3.25f, 0, 2.75f, 0, 3.25f, -1, 2.75f, 5, 3.25f, 2);
	}

	@Test
	public void phaseScalesTheValueEdgeOfBarsAndBothEdgesOfStackSegments() {
		BarRenderer r = new BarRenderer(16, 1, true);
		r.setScale(1, 0.5f);
		r.fillBuffer(set(new BarEntry(0, 4), new BarEntry(1, -4), stack(2, 2, 2)));
		check(r, -.5f, 2, .5f, 0, .5f, 0, 1.5f, -2, 1.5f, 1, 2.5f, 0, 1.5f, 2, 2.5f, 1);
		// reversed, the value sits on the bottom edge, which is the one scaled
		r.setReversed(true);
		r.fillBuffer(set(new BarEntry(0, 4)));
		check(r, -.5f, 0, .5f, 2, .5f, 0, 1.5f, -2, 1.5f, 1, 2.5f, 0, 1.5f, 2, 2.5f, 1);
	}

	@Test
	public void reversedBarsSwapTopAndBottom() {
		BarRenderer r = new BarRenderer(20, 1, true);
		r.setReversed(true);
		r.fillBuffer(set(new BarEntry(0, 3), new BarEntry(1, -2), stack(2, 2, -1, 3)));
		check(r, -.5f, 0, .5f, 3, .5f, -2, 1.5f, 0,
				1.5f, 0, 2.5f, 2, 1.5f, -1, 2.5f, 0, 1.5f, 2, 2.5f, 5);
	}

	@Test
	public void xScaleCutsTheEntryCountAndEachFillStartsOver() {
		BarEntry[] entries = new BarEntry[10];
		for (int i = 0; i < 10; i++)
			entries[i] = new BarEntry(i, i + 1);
		entries[1] = null;
		BarRenderer r = new BarRenderer(12, 1, false);
		r.setScale(0.25f, 1);
		// ceil(10 * 0.25) = 3 entries, the null one skipped
		r.fillBuffer(set(entries));
		check(r, -.5f, 1, .5f, 0, 1.5f, 3, 2.5f, 0, 0, 0, 0, 0);
		// not stacked: a stacked entry is one bar of its sum, written from the start again
		r.fillBuffer(set(stack(5, 2, 3)));
		check(r, 4.5f, 5, 5.5f, 0, 1.5f, 3, 2.5f, 0, 0, 0, 0, 0);
	}

	@Test
	public void horizontalSwapsCoordinatesAndStacksZeroOnTop() {
		StackedBarRenderer h = new StackedBarRenderer(16, 1, true);
		h.setBarWidth(0.5f);
		h.fillBuffer(set(new BarEntry(1, 3), stack(2, 2, 0, 3)));
		// bottom, right, top, left
		check(h, 0, 1.25f, 3, .75f, 0, 2.25f, 2, 1.75f, 2, 2.25f, 2, 1.75f, 2, 2.25f, 5, 1.75f);
		// the vertical one puts a zero value at zero while the stack has no negative side
		BarRenderer v = new BarRenderer(12, 1, true);
		v.setBarWidth(0.5f);
		v.fillBuffer(set(stack(2, 2, 0, 3)));
		check(v, 1.75f, 2, 2.25f, 0, 1.75f, 0, 2.25f, 0, 1.75f, 5, 2.25f, 2);
	}
}
