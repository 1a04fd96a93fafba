package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.ArrayList;

/**
 * Lists beacons saved in BeaconRepository. Tapping a row, or the go-to-last button, opens
 * BeaconDetailsFragment for that beacon's MAC.
 */
public class ConfiguredDevicesFragment extends BaseFragment {

    /**
     * Starts at 0, so go-to-last before any tap opens the first row.
     */
    private int selectedIndex;

    public View rootView;
    public DeviceListAdapter adapter;

    // Store for configured devices
    public BeaconRepository store;

    public ArrayList<BeaconConfig> devices;

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.configured_devices_fragment, container, false);
        adapter = new DeviceListAdapter(a_13());

        store = new BeaconRepository(a_9().getApplicationContext());

        // The adapter is filled only once, here, from the stored list.
        devices = store.getAll();

        for (BeaconConfig item : devices) {
            adapter.addDevice(item);
        }

        ListView deviceList = (ListView) rootView.findViewById(R.id.configuredDevicesList);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BeaconConfig configuration = (BeaconConfig) adapter.getItem(position);

                selectedIndex = position;

                Bundle bundle = new Bundle();
                // The details fragment receives only the MAC, under the key "mac".
                bundle.putString("mac", configuration.mac);

                cd transaction = a_13().a_6().a();

                BeaconDetailsFragment deviceDetails = new BeaconDetailsFragment();
                deviceDetails.a(bundle);

                transaction
                        .a(deviceDetails)
                        .a_3();

            }
        });

        Button button = (Button) rootView.findViewById(R.id.configuredDevicesGoToLast);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Guards getItem, which would throw on an empty list.
                if (adapter.getCount() == 0) {
                    Toast.makeText(a_13().getApplicationContext(), "No items in list", Toast.LENGTH_SHORT).show();
                    return;
                }

                BeaconConfig configuration = (BeaconConfig) adapter.getItem(selectedIndex);

                Bundle bundle = new Bundle();
                bundle.putString("mac", configuration.mac);

                cd transaction = a_13().a_6().a();

                BeaconDetailsFragment deviceDetails = new BeaconDetailsFragment();
                deviceDetails.a(bundle);

                transaction
                        .a(deviceDetails)
                        .a_3();
            }
        });

        return rootView;
    }

    @Override
    public final void c_6() {
        // Only the devices field is reloaded here; the adapter keeps the entries added when the
        // view was created.
        devices = store.getAll();

        super.c_6();
    }

}
