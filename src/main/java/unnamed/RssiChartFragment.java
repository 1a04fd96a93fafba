/*
 * Plots a live RSSI line chart for one beacon, chosen by the "mac" argument of the parent
 * fragment. onCreateView styles the chart and registers a scan listener on the hosting
 * MainActivity's beaconScanner. The listener's updates overwrite the rssi and lastSeen fields. A
 * one-second Timer posts a plotting step to the chart, and that step reads whatever values the
 * listener last wrote. onDestroyView removes the listener and cancels the timer, so each view
 * lifetime gets its own listener and Timer.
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

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Timer;
import java.util.TimerTask;

public class RssiChartFragment extends Fragment implements OnChartValueSelectedListener {

    /**
     * Latest signal strength written by the scan listener. The plotting step reads it once per
     * tick.
     */
    private int rssi;
    /**
     * Time of the last update in whole seconds, compared against UTC epoch seconds in the plotting
     * step. Starting at 0 means nothing is plotted before the first update arrives.
     */
    private int lastSeen = 0;
    /**
     * The listener's getAddress returns this value, so it stays "default" when the parent's
     * arguments carry no "mac" key.
     */
    private String macAddress = "default";

    private LineChart chart;
    private Thread renderThread;
    private Typeface typeface;
    private BeaconTracker.ScanListener listener;
    private Timer timer;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(
                R.layout.beacon_details_rssi_chart, container, false);

        typeface = Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/OpenSans-Light.ttf");

        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        chart = view.findViewById(R.id.details_rssi_chart);
        chart.getDescription().setEnabled(false);
        chart.setOnChartValueSelectedListener(this);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(true);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setDrawBorders(true);
        chart.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
        chart.invalidate();

        // An empty LineData is installed up front so the plotting step's null check passes. The
        // data set itself is created on the first plot.
        LineData data = new LineData();
        data.applyDefaults();
        chart.setData(data);

        Legend legend = chart.getLegend();
        legend.form = Legend.LegendForm.LINE;
        legend.setTypeface(typeface);
        legend.refresh();

        XAxis xAxis = chart.getXAxis();
        xAxis.setTypeface(typeface);
        xAxis.refresh();
        xAxis.setDrawGridLines(false);
        xAxis.avoidFirstLastClipping = true;
        xAxis.setEnabled(true);
        xAxis.placement = XAxis.XAxisPosition.BOTTOM;

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(typeface);
        leftAxis.refresh();
        leftAxis.setDrawGridLines(true);
        // Clearing both limits lets the left axis range follow the plotted values.
        leftAxis.resetAxisMaximum();
        leftAxis.resetAxisMinimum();

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // Arguments are read from the parent fragment, so this fragment expects to be nested
        // inside one.
        final Bundle args = getParentFragment().getArguments();

        if(args != null && args.containsKey("mac")) {
            macAddress = args.getString("mac");
        }

        // The cast requires the host activity to be MainActivity, whose beaconScanner feeds the
        // listener.
        final MainActivity activity = (MainActivity) this.getActivity();
        this.listener =  new BeaconTracker.ScanListener() {
            @Override
            public void onRssiUpdate(int rssi, int lastSeen) {
                RssiChartFragment.this.lastSeen = lastSeen;
                RssiChartFragment.this.rssi = rssi;
            }

            @Override
            public String getAddress() {
                return macAddress;
            }
        };

        activity.beaconScanner.addListener(this.listener);

        timer = new Timer();

        // Once per second, plot the latest RSSI if the beacon was seen within the last two seconds.
        // The timer only posts the plot to the main thread, which the chart is drawn on.
        final Runnable plot = new Runnable() {
            @Override
            public void run() {
                // Current UTC time in epoch seconds. For example, with now at 1000, a lastSeen of
                // 999 is plotted but 998 is skipped.
                int now = (int)(new DateTime(DateTimeZone.forID("UTC")).getMillis() / 1000);

                if (now - lastSeen < 2) {
                    // Copied once so the entry uses a single reading even if the listener writes
                    // again in the meantime.
                    int rssi = RssiChartFragment.this.rssi;

                    if (chart != null) {
                        LineData data = chart.getData();

                        if (data != null) {
                            ILineDataSet set = data.getDataSetByIndex(0);

                            // Created lazily on the first plot. Every later tick reuses the set at
                            // index 0, which addEntry below targets.
                            if (set == null) {

                                set = new LineDataSet("RSSI");
                                ((LineDataSet) set).setAxisDependency(YAxis.AxisDependency.LEFT);
                                ((LineDataSet) set).setColor(R.color.beacon_dark_blue);
                                ((LineDataSet) set).setValueTextColor(R.color.beacon_dark_blue);
                                ((LineDataSet) set).disableValues();
                                ((LineDataSet) set).setLineWidth(2f);
                                ((LineDataSet) set).fillAlpha = 65;
                                ((LineDataSet) set).enableFilling();
                                ((LineDataSet) set).setFillColor(R.color.beacon_dark_blue);
                                ((LineDataSet) set).setHighlightColor(R.color.beacon_dark_blue);
                                ((LineDataSet) set).disableHighlight();
                                ((LineDataSet) set).disableCircles();

                                data.addDataSet(set);
                            }

                            // X is the running point index, so points land at 0, 1, 2 and so on,
                            // one per plotted tick rather than at real time. Ticks that are
                            // skipped leave no gap on the axis.
                            float x = set.getEntryCount();
                            data.addEntry(new Entry(x, rssi),0);

                            // The data recalculates its bounds first, then the chart rebuilds from
                            // them. Without both calls the new point may not be drawn.
                            data.notifyDataChanged();
                            chart.notifyDataSetChanged();
                            // Caps the visible window at 100 points and scrolls toward the newest
                            // one. Older points stay reachable by dragging.
                            chart.setVisibleXRangeMaximum(100f);
                            chart.moveViewToX((float) data.getEntryCount());
                        }
                    }
                }
            }
        };
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so it only hands plot to the chart's message
                // queue.
                chart.post(plot);
            }
        };

        // Starts immediately and repeats every 1000 ms at a fixed rate, so runs that start late
        // are followed by quick catch-up runs.
        timer.scheduleAtFixedRate(task, 0,1000);

        return view;
    }

    @Override
    public void onValueSelected(Entry e) {
        // Logs the tapped entry; selection has no other effect.
        Log.i("RssiChartFragment", e.toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(renderThread != null) {
            renderThread.interrupt();
        }

        MainActivity activity = (MainActivity) getActivity();
        // Undoes the addListener in onCreateView with the view it feeds, so a stop and start keep
        // plotting. A cancelled Timer cannot be rescheduled, and only onCreateView makes a new one.
        activity.beaconScanner.listeners.remove(listener);
        timer.cancel();
    }

    @Override
    public void onNothingSelected() {
        Log.i("RssiChartFragment", "Nothing selected.");
    }
}
