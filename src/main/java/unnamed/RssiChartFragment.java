package unnamed;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvivik.cfx_viking_mobileconfigureapp.MainActivity;
import com.syvivik.cfx_viking_mobileconfigureapp.R;
import com.github.mikephil.charting.charts.LineChart;

import java.util.Timer;
import java.util.TimerTask;

public class RssiChartFragment extends BaseFragment implements OnChartValueSelectedListener {

    private int rssi;
    private int lastSeen = 0;
    private String macAddress = "default";

    private LineChart chart;
    private Thread renderThread;
    private Typeface typeface;
    private BeaconScanner.ScanListener listener;
    private Timer timer;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.initialize(savedInstanceState);
        final View view = inflater.inflate(
                R.layout.beacon_details_rssi_chart, container, false);

        typeface = Typeface.createFromAsset(
                getHostActivity().getAssets(), "fonts/OpenSans-Light.ttf");

        // The flag is set on the host window, so it affects the whole activity, not only this
        // view.
        getHostActivity().getWindow().setFlags(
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

        LineData data = new LineData();
        data.b_5();
        chart.setData(data);

        Legend legend = chart.getLegend();
        legend.e_5 = Legend.LegendForm.LINE;
        legend.setTypeface(typeface);
        legend.e();

        XAxis xAxis = chart.getXAxis();
        xAxis.setTypeface(typeface);
        xAxis.e();
        xAxis.a(false);
        xAxis.k = true;
        xAxis.setEnabled(true);
        xAxis.k_2 = XAxis.XAxisPosition.BOTTOM;

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(typeface);
        leftAxis.e();
        leftAxis.a(true);
        leftAxis.b_4();
        leftAxis.a_9();

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        final Bundle args = fragmentArguments.bundle;

        // Without a "mac" argument, the listener reports the address "default".
        if(args != null && args.containsKey("mac")) {
            macAddress = args.getString("mac");
        }

        // Assumes the host is MainActivity; any other host throws ClassCastException here.
        final MainActivity activity = (MainActivity) this.getHostActivity();
        this.listener =  new BeaconScanner.ScanListener() {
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
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Seconds since the epoch in UTC, the same unit as lastSeen from the scanner. For
                // example, 1,234,567 ms becomes 1,234 s.
                int now = (int)(new Timestamp(TimeZoneUtils.getTimeZone("UTC")).millis / 1000);

                // With lastSeen 100, ticks at 100 and 101 plot and a tick at 102 skips. lastSeen
                // starts at 0, so nothing is plotted before the first update.
                if (now - lastSeen < 2) {
                    int rssi = RssiChartFragment.this.rssi;

                    if (chart != null) {
                        LineData data = chart.getData();

                        if (data != null) {
                            ILineDataSet set = data.getDataSetByIndex(0);

                            // The RSSI set is created on the first plotted sample, so it is always
                            // data set 0, the index used for every entry below.
                            if (set == null) {

                                set = new LineDataSet("RSSI");
                                ((LineDataSet) set).setAxisDependency(YAxis.AxisDependency.LEFT);
                                ((LineDataSet) set).b_8(R.color.beacon_dark_blue);
                                ((LineDataSet) set).e(R.color.beacon_dark_blue);
                                ((LineDataSet) set).d_4();
                                ((LineDataSet) set).a_19(2f);
                                ((LineDataSet) set).c = 65;
                                ((LineDataSet) set).c_7();
                                ((LineDataSet) set).a_18(R.color.beacon_dark_blue);
                                ((LineDataSet) set).c(R.color.beacon_dark_blue);
                                ((LineDataSet) set).a_17();
                                ((LineDataSet) set).b_7();

                                data.a(set);
                            }

                            float x = set.e();
                            data.a(new Entry(x, rssi),0);

                            data.a_7();
                            chart.e();
                            // Set again after each data change so the view keeps at most 100 x
                            // units visible as points accumulate.
                            chart.setVisibleXRangeMaximum(100f);
                            chart.a((float) data.b_4());
                        }
                    }
                }
            }
        };

        // First run at once, then every 1000 ms. Fixed rate means late runs are caught up rather
        // than shifted.
        timer.scheduleAtFixedRate(task, 0,1000);

        return view;
    }

    @Override
    public void onValueSelected(Entry e) {
        Log.i("RssiChartFragment", e.toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(renderThread != null) {
            renderThread.interrupt();
        }
    }

    @Override
    public void onStop() {
        MainActivity activity = (MainActivity) getHostActivity();
        // Undoes the addListener in onCreateView. A cancelled Timer cannot be rescheduled, and
        // only onCreateView makes a new one.
        activity.beaconScanner.listeners.remove(listener);
        timer.cancel();

        super.onStop();
    }

    @Override
    public void onNothingSelected() {
        Log.i("RssiChartFragment", "Nothing selected.");
    }
}
