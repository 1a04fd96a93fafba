/*
 * Backs the configured-devices list and tracks the live signal of each device. Each added
 * configuration gets a DeviceSignal, which is registered as a listener on MainActivity's
 * beaconScanner, and the scanner pushes RSSI and last-seen times into it. getView matches a row to
 * its signal by MAC and colours the row green or red by how recent the last update was. A timer
 * invalidates the list every second, so the colours age even when no data changes. The adapter
 * must be created with a MainActivity.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvivik.cfx_viking_mobileconfigureapp.MainActivity;
import com.syvivik.cfx_viking_mobileconfigureapp.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Populates list of beacons on the configured devices page
 */
public final class DeviceListAdapter extends BaseAdapter {
    /**
     * The devices and signals lists are appended together in addDevice, one signal per device.
     */
    private final ArrayList<BeaconConfig> devices;
    private final Activity activity;
    private final ArrayList<DeviceSignal> signals;

    private final LayoutInflater inflater;
    /**
     * Cancelled by ConfiguredDevicesFragment when the list's view is destroyed.
     */
    final Timer timer;

    public DeviceListAdapter(Activity activity) {
        devices = new ArrayList<BeaconConfig>();
        signals = new ArrayList<DeviceSignal>();
        inflater = activity.getLayoutInflater();
        this.activity = activity;

        // Redraw the list every second so the signal colours stay current
        timer = new Timer();
        // TimerTask runs on the timer's own thread, so the redraw is posted to the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public final void run() {
                final ListView list = (ListView) DeviceListAdapter.this.activity.findViewById(R.id.configuredDevicesList);
                // The list is missing when the activity is not showing that layout; that tick is
                // then skipped.
                if (list == null)
                    return;
                DeviceListAdapter.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        list.invalidateViews();
                    }
                });
            }
        }, 0, 1000L);
    }

    public final void addDevice(BeaconConfig configuration) {
        devices.add(configuration);

        DeviceSignal signal = new DeviceSignal(configuration.mac);
        signals.add(signal);

        // This cast throws if the adapter was built with any other Activity.
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.beaconScanner
                .addListener(signal);

        super.notifyDataSetChanged();
    }

    public final void setDevice(BeaconConfig configuration, int position) {
        devices.set(position, configuration);

        super.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return devices.size();
    }

    @Override
    public final Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The row position serves as its id.
        return i;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A recycled row already carries its ViewHolder, so findViewById runs only when a row is
        // first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.configured_devices_list_item, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.namespaceView = (TextView) view.findViewById(R.id.configuredDevicesUidNameSpace);
            viewHolder.instanceView = (TextView) view.findViewById(R.id.configuredDevicesUidInstance);
            viewHolder.txPowerView = (TextView) view.findViewById(R.id.configuredDevicesTxPower);
            viewHolder.calibratedTxPowerView = (TextView) view.findViewById(R.id.configuredDevicesCalibratedTxPower);
            viewHolder.rssiView = (TextView) view.findViewById(R.id.configuredDevicesRssi);
            viewHolder.aliasView = (TextView) view.findViewById(R.id.configuredDevicesAlias);
            viewHolder.macView = (TextView) view.findViewById(R.id.configuredDevicesMac);


            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BeaconConfig deviceInfo = devices.get(position);

        // This placeholder is used when no signal matches. Its rssi and lastSeen are 0, so the row
        // shows "0" and is coloured red.
        DeviceSignal beacon = new DeviceSignal(null);

        // If several signals share the MAC, the last one in the list wins.
        for (DeviceSignal signal : signals) {
            if (signal.mac.equalsIgnoreCase(deviceInfo.mac)) {
                beacon = signal;
            }
        }

        String uidnamespace = "N/A";
        String uidinstance = "N/A";

        // A uid that is not "N/A" must be at least 32 characters long for these substrings.
        if (!deviceInfo.uid.equalsIgnoreCase("N/A")) {
            uidnamespace = HexUtil.interleave(deviceInfo.uid.substring(0, 20), " ");
            uidinstance = HexUtil.interleave(deviceInfo.uid.substring(20, 32), " ");
        }

        viewHolder.namespaceView.setText(uidnamespace);
        viewHolder.instanceView.setText(uidinstance);
        viewHolder.txPowerView.setText(deviceInfo.txPower);
        viewHolder.calibratedTxPowerView.setText(deviceInfo.calibratedTxPower);
        viewHolder.rssiView.setText(Integer.toString(beacon.rssi));
        viewHolder.aliasView.setText(deviceInfo.alias);
        viewHolder.macView.setText(deviceInfo.mac);

        Drawable drawable;

        DateTime time = new DateTime(DateTimeZone.forID("UTC"));
        int nowSec = (int) (time.getMillis() / 1000);
        // Rows more than 5 seconds stale turn red. At nowSec 1000, a lastSeen of 994 gives 6
        // (red), and 995 gives 5 (green).
        if (Integer.toString(beacon.rssi).equalsIgnoreCase("N/A") || (nowSec - beacon.lastSeen) > 5) {
            drawable = activity.getDrawable(R.drawable.rectangle_translucent_red);
        } else {
            drawable = activity.getDrawable(R.drawable.rectangle_translucent_green);
        }

        view.setBackground(drawable);

        return view;
    }

    /**
     * Receives scanner updates for one MAC and keeps the latest RSSI and last-seen time for
     * getView to read.
     */
    final class DeviceSignal implements BeaconTracker.ScanListener {

        final String mac;
        int lastSeen;
        int rssi;

        DeviceSignal(String address) {
            mac = address;
        }

        @Override
        public final String getAddress() {
            return mac;
        }

        @Override
        public final void onRssiUpdate(int _rssi, int _lastSeen) {
            rssi = _rssi;
            lastSeen = _lastSeen;
        }
    }

    /**
     * Caches a row's text views so that recycled rows skip the view lookups.
     */
    final class ViewHolder {
        TextView txPowerView;
        TextView calibratedTxPowerView;
        TextView rssiView;
        TextView macView;
        TextView aliasView;
        TextView namespaceView;
        TextView instanceView;
    }
}
