/*
 * Hosts the detail pages for one beacon. It finds the beacon whose mac matches its "mac" argument,
 * ignoring case, among those from BeaconRepository, then builds the page list. Info and RSSI pages
 * are always added; acceleration and activity pages are added only for beacons with accelerometer
 * hardware and known settings. The pages go to a DetailsPagerAdapter on the child fragment
 * manager, and each child reads the MAC from this fragment's arguments through
 * getParentFragment(). Tapping the toolbar removes this fragment.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public final class BeaconDetailsFragment extends Fragment {
    private BeaconDetailsFragment detailsFragment;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.beacon_details_fragment, container, false);

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This is kept so the toolbar listener can name this fragment in its remove transaction.
        this.detailsFragment = this;

        Toolbar toolbar = rootView.findViewById(R.id.beacon_details_toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                FragmentTransaction transaction = BeaconDetailsFragment.this.getFragmentManager().beginTransaction();
                transaction.remove(BeaconDetailsFragment.this.detailsFragment);
                transaction.commit();
            }
        });

        // The arguments must exist and carry "mac"; a null bundle throws when it is read in the
        // loop below.
        Bundle arguments = getArguments();
        BeaconRepository repository = new BeaconRepository(getContext().getApplicationContext());
        Set<BeaconConfig> allBeacons = repository.getBeacons();
        BeaconConfig targetBeacon = null;

        for (BeaconConfig beacon : allBeacons) {
            if (beacon.mac.equalsIgnoreCase(arguments.getString("mac"))) {
                targetBeacon = beacon;
                break;
            }
        }

        // With no matching beacon, no view is returned and the page list is never built.
        if (targetBeacon == null) {
            return null;
        }

        List<Fragment> fragments = new Vector<>();
        // Pages are created with null arguments and reach the MAC through this fragment instead.
        fragments.add(Fragment.instantiate(getActivity(), BeaconInfoFragment.class.getName(), null));
        fragments.add(Fragment.instantiate(getActivity(), RssiChartFragment.class.getName(), null));
        // Only displays the activity and chart fragments for acc-enabled devices
        if (targetBeacon.accelerometerHw.equalsIgnoreCase("yes")) {
            // Acceleration chart only when an acceleration interval is known
            if (!targetBeacon.accMinMaxInterval.equalsIgnoreCase("N/A") || !targetBeacon.accRmsInterval.equalsIgnoreCase("N/A")) {
                // Either known interval is enough: a min/max interval of "N/A" with an RMS
                // interval set still adds the chart.
                fragments.add(Fragment.instantiate(getActivity(), AccelerationChartFragment.class.getName(), null));
            }
            // Activity log only when an activity threshold is known
            if (!targetBeacon.activityThreshold.equalsIgnoreCase("N/A")) {
                fragments.add(Fragment.instantiate(getActivity(), BeaconActivityFragment.class.getName(), null));
            }
        }

        // The child manager makes this fragment the pages' parent, and their getParentFragment()
        // calls depend on that.
        FragmentManager fragmentManager = getChildFragmentManager();
        DetailsPagerAdapter fragmentPagerAdapter = new DetailsPagerAdapter(fragmentManager, fragments);

        ViewPager viewPager = rootView.findViewById(R.id.detailsPager);
        viewPager.setAdapter(fragmentPagerAdapter);

        return rootView;
    }
}
