/*
 * Plots live accelerometer packets on two line charts: one has six series for per-axis minimum and
 * maximum, the other a single RMS series. onCreateView styles both charts the same way and starts
 * each with an empty LineData. It then installs a callback on the ScanTask held by MainActivity's
 * beaconScanner and sets the task's key to the MAC from the parent fragment's arguments. Each
 * packet appends one point per series, with x equal to that series' current length, and scrolls
 * the chart so the newest 30 x-units stay in view. onDestroy detaches the callback only if it is
 * still this fragment's.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvivik.cfx_viking_mobileconfigureapp.MainActivity;
import com.syvivik.cfx_viking_mobileconfigureapp.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.HashMap;

public class AccelerationChartFragment extends Fragment implements OnChartValueSelectedListener {

    /**
     * These are parallel arrays: index i gives the packet key, legend label and color of min/max
     * data set i. The callback creates the sets in index order on the first packet, so set i in
     * the chart holds the values read with axisKeys[i].
     */
    final static String[] axisKeys       = {"xmin", "xmax", "ymin", "ymax", "zmin", "zmax"};
    final static String[] axisLabels     = {"X Min", "X Max", "Y Min", "Y Max", "Z Min", "Z Max"};
    final static int[] axisColors   = {Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE, Color.CYAN, Color.MAGENTA};

    private Typeface typeface;

    LineChart minMaxChart;
    LineChart rmsChart;
    private Thread thread;
    ScanTask accelerometer;
    private ScanTask.TaskCallback packetCallback;

    /**
     * Both charts use this for every series: a line of width 4 on the left axis, filled underneath
     * in the same color at alpha 0x41 (65 of 255), with value labels, circles and highlighting
     * turned off.
     */
    static LineDataSet createDataSet(int color, String label) {
        LineDataSet lineDataSet = new LineDataSet(label);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setColor(color);
        lineDataSet.setValueTextColor(color);
        lineDataSet.disableValues();
        lineDataSet.setLineWidth(4.0f);
        lineDataSet.fillAlpha = 0x41;
        lineDataSet.enableFilling();
        lineDataSet.setFillColor(color);
        lineDataSet.setHighlightColor(color);
        lineDataSet.disableHighlight();
        lineDataSet.disableCircles();
        return lineDataSet;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.acceleration_chart_fragment, container, false);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf");

        // The flag is set on the activity's window, so it affects the whole screen and not only
        // this fragment's view.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set up the min/max chart
        minMaxChart = rootView.findViewById(R.id.acceleration_min_max_chart);
        minMaxChart.getDescription().setEnabled(false);

        minMaxChart.setOnChartValueSelectedListener(this);

        // disable touch gestures
        minMaxChart.setTouchEnabled(false);

        // enable scaling and dragging
        minMaxChart.setDragEnabled(true);
        minMaxChart.setScaleEnabled(true);

        minMaxChart.setDrawGridBackground(false);

        minMaxChart.setPinchZoom(true);

        minMaxChart.setBackgroundColor(0);
        minMaxChart.setDrawBorders(true);
        // With auto-scaling on, the y-axis range follows the entries in view as the chart scrolls,
        // not every entry ever added.
        minMaxChart.setAutoScaleMinMaxEnabled(true);

        // add empty data
        LineData data = new LineData();
        data.applyDefaults();

        // The chart starts with an empty LineData so that getData() in the callback is non-null;
        // the series themselves are only created when the first packet arrives.
        minMaxChart.setData(data);

        // get the legend
        Legend l = minMaxChart.getLegend();

        // modify the legend ...
        l.form = Legend.LegendForm.LINE;
        l.setTypeface(typeface);

        l.refresh();

        XAxis xl = minMaxChart.getXAxis();
        xl.setTypeface(typeface);
        xl.refresh();
        xl.setDrawGridLines(false);
        xl.avoidFirstLastClipping = true;
        xl.setEnabled(true);
        xl.placement = XAxis.XAxisPosition.BOTTOM;

        YAxis leftAxis = minMaxChart.getAxisLeft();
        leftAxis.setTypeface(typeface);
        leftAxis.refresh();
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = minMaxChart.getAxisRight();
        rightAxis.setEnabled(false);

        // The RMS chart gets the same setup as the min/max chart above.
        rmsChart = rootView.findViewById(R.id.acceleration_rms_chart);
        rmsChart.getDescription().setEnabled(false);

        rmsChart.setOnChartValueSelectedListener(this);

        // disable touch gestures
        rmsChart.setTouchEnabled(false);

        // enable scaling and dragging
        rmsChart.setDragEnabled(true);
        rmsChart.setScaleEnabled(true);

        rmsChart.setDrawGridBackground(false);

        rmsChart.setPinchZoom(true);

        rmsChart.setBackgroundColor(0);
        rmsChart.setDrawBorders(true);
        rmsChart.setAutoScaleMinMaxEnabled(true);

        // add empty data
        LineData rmsChartData = new LineData();
        rmsChartData.applyDefaults();

        rmsChart.setData(rmsChartData);

        // get the legend
        Legend rmsChartLegend = rmsChart.getLegend();

        // modify the legend ...
        rmsChartLegend.form = Legend.LegendForm.LINE;
        rmsChartLegend.setTypeface(typeface);

        rmsChartLegend.refresh();

        XAxis rmsChartXAxis = rmsChart.getXAxis();
        rmsChartXAxis.setTypeface(typeface);
        rmsChartXAxis.refresh();
        rmsChartXAxis.setDrawGridLines(false);
        rmsChartXAxis.avoidFirstLastClipping = true;
        rmsChartXAxis.setEnabled(true);
        rmsChartXAxis.placement = XAxis.XAxisPosition.BOTTOM;

        YAxis rmsChartLeftAxis = rmsChart.getAxisLeft();
        rmsChartLeftAxis.setTypeface(typeface);
        rmsChartLeftAxis.refresh();
        rmsChartLeftAxis.setDrawGridLines(true);

        YAxis rmsChartRightAxis = rmsChart.getAxisRight();
        rmsChartRightAxis.setEnabled(false);

        // This fragment has to be a child fragment. BeaconDetailsFragment adds it through its
        // child fragment manager, and that parent's arguments carry the MAC. Without a "mac" key,
        // the task key becomes "default".
        Bundle arguments = getParentFragment().getArguments();
        String mac = "default";

        if (arguments != null && arguments.containsKey("mac")) {
            mac = arguments.getString("mac");
        }

        // The ScanTask is shared through MainActivity, and assigning callback replaces any
        // listener already there. packetCallback keeps this instance so onDestroy can tell whether
        // this fragment still owns the task.
        accelerometer = ((MainActivity)getActivity()).beaconScanner.accelerometer;
        accelerometer.callback = packetCallback = new ScanTask.TaskCallback() {
            @Override
            public final void onResult(HashMap<String, Object> packet) {
                if(accelerometer != null) {
                    // The "rms" value must be a boxed Character. It is unboxed to a char (0 to
                    // 65535) and then narrowed to short, so a value of 40000 plots as -25536.
                    short rmsValue = (short) (char) packet.get("rms");

                    if(rmsChart != null) {
                        LineData rmsData = rmsChart.getData();
                        if(rmsData != null) {
                            // Index 0 is the only RMS series; it is created on the first packet in
                            // the dark blue color from resources.
                            ILineDataSet dataSet = rmsData.getDataSetByIndex(0);

                            if(dataSet == null) {
                                dataSet = createDataSet(rmsChart.getResources().getColor(R.color.beacon_dark_blue), "RMS");
                                rmsData.addDataSet(dataSet);
                            }

                            // x is the series length before the add, so points land at 0, 1, 2 and
                            // so on with no gaps.
                            Entry rmsEntry = new Entry(dataSet.getEntryCount(), rmsValue);
                            rmsData.addEntry(rmsEntry, 0);
                            rmsData.notifyDataChanged();

                            // With one series, the total entry count equals that series' length,
                            // so moving to it scrolls to the newest point while at most 30 x-units
                            // stay visible.
                            rmsChart.notifyDataSetChanged();
                            rmsChart.setVisibleXRangeMaximum(30);
                            rmsChart.moveViewToX(rmsData.getEntryCount());
                        }
                    }

                    if(minMaxChart != null) {
                        LineData data = minMaxChart.getData();
                        if (data != null) {
                            for (int i = 0; i < 6; i++) {

                                // Each min/max value must be a boxed Short. A missing key or
                                // another type throws while unboxing, and the throw stops the loop
                                // partway through, after the earlier axes already got their point.
                                short value = (short) packet.get(axisKeys[i]);

                                ILineDataSet set = data.getDataSetByIndex(i);

                                if (set == null) {
                                    set = createDataSet(axisColors[i], axisLabels[i]);
                                    data.addDataSet(set);
                                }

                                // addEntry with index i appends to set i, and notifyDataChanged
                                // recomputes the data's bounds after each append.
                                data.addEntry(new Entry(set.getEntryCount(), value), i);
                                data.notifyDataChanged();
                            }

                            // let the chart know its data has changed
                            minMaxChart.notifyDataSetChanged();

                            minMaxChart.setVisibleXRangeMaximum(30);
                            // the six data sets grow together, so one set holds a sixth of all entries
                            minMaxChart.moveViewToX(data.getEntryCount() / 6);
                        }
                    }
                }
            }
        };
        // The MAC key and a null payload entry for it are set on the task after the callback is
        // already in place.
        accelerometer.key = mac;
        accelerometer.payloads.put(mac, null);

        return rootView;
    }

    @Override
    public final void onValueSelected(Entry e) {
        // Both charts report selections here; the entry is only written to the log.
        Log.i("AccChartFragment", e.toString());
    }

    @Override
    public final void onNothingSelected() {
        Log.i("AccChartFragment", "Nothing selected.");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if(thread != null) {
            thread.interrupt();
        }

        // The shared task stops feeding these charts. Its callback is cleared only if it is still
        // this fragment's, since another fragment may have taken it over.
        if(accelerometer != null) {
            if(accelerometer.callback == packetCallback) {
                accelerometer.callback = null;
            }
            accelerometer = null;
        }
    }
}
