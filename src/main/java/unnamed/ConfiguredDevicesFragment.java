/*
 * Lists the stored beacon configurations. It loads them from BeaconRepository when the view is
 * created and adds each one to a DeviceListAdapter. Tapping a row records its position and opens
 * BeaconDetailsFragment, passing the row's MAC as the "mac" argument. The button reopens the
 * details for the last tapped row. When the view is destroyed, the adapter's timer is cancelled.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.ArrayList;

public class ConfiguredDevicesFragment extends Fragment {

    /**
     * Defaults to 0, so before any tap the button opens the first row.
     */
    private int selectedIndex;

    public View rootView;
    public DeviceListAdapter adapter;

    // Store for configured devices
    public BeaconRepository store;

    public ArrayList<BeaconConfig> devices;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.configured_devices_fragment, container, false);
        adapter = new DeviceListAdapter(getActivity());

        // The application context is used, so the repository does not hold a reference to the
        // activity.
        store = new BeaconRepository(getContext().getApplicationContext());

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
                bundle.putString("mac", configuration.mac);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                BeaconDetailsFragment deviceDetails = new BeaconDetailsFragment();
                deviceDetails.setArguments(bundle);

                // The details fragment is added on top of the activity's content root, not swapped
                // in, so this fragment stays beneath it.
                transaction
                        .add(android.R.id.content, deviceDetails)
                        .commit();

            }
        });

        Button button = (Button) rootView.findViewById(R.id.configuredDevicesGoToLast);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Without this guard, getItem on an empty list would throw.
                if (adapter.getCount() == 0) {
                    Toast.makeText(getActivity().getApplicationContext(), "No items in list", Toast.LENGTH_SHORT).show();
                    return;
                }

                BeaconConfig configuration = (BeaconConfig) adapter.getItem(selectedIndex);

                Bundle bundle = new Bundle();
                bundle.putString("mac", configuration.mac);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                BeaconDetailsFragment deviceDetails = new BeaconDetailsFragment();
                deviceDetails.setArguments(bundle);

                transaction
                        .add(android.R.id.content, deviceDetails)
                        .commit();
            }
        });

        return rootView;
    }

    @Override
    public final void onResume() {
        devices = store.getAll();

        super.onResume();
    }

    @Override
    public final void onDestroyView() {
        // The adapter's redraw timer ends with the list it redraws.
        adapter.timer.cancel();

        super.onDestroyView();
    }

}
