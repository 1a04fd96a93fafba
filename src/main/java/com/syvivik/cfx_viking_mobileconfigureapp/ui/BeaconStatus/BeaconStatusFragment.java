/*
 * Shows the status read from a beacon across four status pages and reacts to scan and connection
 * events through BeaconStatusListener. showStatus matches the incoming MAC against the beacons
 * stored in BeaconRepository, keeps the match's JSON in selectedBeaconJson and the data in
 * statusData, and pushes the data to every page. The copy and details buttons and the page-change
 * listener all read these two fields. onAttach registers the fragment as the host activity's
 * nfcManager.session, and the scan and connection callbacks take effect only on the main thread.
 */
package com.syvivik.cfx_viking_mobileconfigureapp.ui.BeaconStatus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.syvivik.cfx_viking_mobileconfigureapp.MainActivity;
import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import unnamed.AccelerationStatusFragment;
import unnamed.ActivityStatusFragment;
import unnamed.BeaconConfig;
import unnamed.BeaconDetailsFragment;
import unnamed.BeaconRepository;
import unnamed.BeaconStatusListener;
import unnamed.EddystoneStatusFragment;
import unnamed.GeneralStatusFragment;
import unnamed.StatusPagerAdapter;
import unnamed.StatusUpdateListener;

public class BeaconStatusFragment extends Fragment implements BeaconStatusListener {
    private View rootView;
    private StatusPagerAdapter pagerAdapter;
    /**
     * JSON of the stored config whose MAC matched the last status, or null when nothing matched;
     * both buttons act only while it is set.
     */
    private String selectedBeaconJson;
    /**
     * The last map given to showStatus; it is null until then, so changing pages before the first
     * status passes null to the page.
     */
    private HashMap<String, String> statusData;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.beacon_status_fragment, container, false);

        // Every page must implement StatusUpdateListener, because the page listener and the update
        // loops cast each one to it.
        final List<Fragment> fragments = new Vector<>();

        fragments.add(Fragment.instantiate(this.getActivity(), GeneralStatusFragment.class.getName(), null));
        fragments.add(Fragment.instantiate(this.getActivity(), EddystoneStatusFragment.class.getName(), null));
        fragments.add(Fragment.instantiate(this.getActivity(), AccelerationStatusFragment.class.getName(), null));
        fragments.add(Fragment.instantiate(this.getActivity(), ActivityStatusFragment.class.getName(), null));

        pagerAdapter = new StatusPagerAdapter(getChildFragmentManager(), fragments);
        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.statusPager);

        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
                // No implementation
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // No implementation
            }

            @Override
            public void onPageSelected(final int position) {
                // Pushes the latest statusData to the page that was just selected.
                Fragment fragment = pagerAdapter.getItem(position);

                ((StatusUpdateListener) fragment).onStatusChanged(statusData);
            }
        });

        View buttonGroup = rootView.findViewById(R.id.statusTableButtons);

        // The buttons start hidden while no stored beacon has been matched.
        if (selectedBeaconJson == null) {
            buttonGroup.setVisibility(View.INVISIBLE);
        }

        Button copyToClipboard = (Button) rootView.findViewById(R.id.statusExportStatus);

        copyToClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                // Copy the text data to the clipboard
                if ((clipboard != null) && (selectedBeaconJson != null)) {
                    // selectedBeaconJson holds the matched config's JSON, so that is what gets
                    // copied.
                    ClipData clip = ClipData.newPlainText("text", selectedBeaconJson);

                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getActivity().getApplicationContext(), "Data copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button showDetails = (Button) rootView.findViewById(R.id.statusGoToDetails);

        showDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Looks the config up again by the MAC in statusData, refreshes the JSON, and
                // opens a BeaconDetailsFragment with that mac as its argument; the first match
                // ends the search.
                if (selectedBeaconJson != null) {
                    BeaconRepository repository = new BeaconRepository(getContext());

                    for (BeaconConfig currentConfig : repository.getBeacons()) {
                        if (currentConfig.mac.equalsIgnoreCase(statusData.get("mac"))) {
                            selectedBeaconJson = currentConfig.toJson();

                            Bundle bundle = new Bundle();

                            bundle.putString("mac", currentConfig.mac);

                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

                            // Open details fragment
                            BeaconDetailsFragment detailsFragment = new BeaconDetailsFragment();

                            detailsFragment.setArguments(bundle);

                            // add puts the details fragment on top of the activity content rather
                            // than replacing what is there.
                            fragmentTransaction.add(android.R.id.content, detailsFragment).commit();

                            return;
                        }
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(final Context context) {
        ((MainActivity) context).nfcManager.session = this;

        super.onAttach(context);
    }

    /**
     * Changes the caller's map and keeps it as statusData. MACs are compared ignoring case;
     * without a stored match the alias stays N/A and the copy and details buttons are hidden.
     */
    @Override
    public void showStatus(final HashMap<String, String> data) {
        String alias = "N/A";
        BeaconRepository repository = new BeaconRepository(getContext());

        // The JSON and the buttons are reset first, so a status from an unknown beacon cannot keep
        // the previous beacon's actions.
        selectedBeaconJson = null;
        rootView.findViewById(R.id.statusTableButtons).setVisibility(View.INVISIBLE);

        for (BeaconConfig currentConfig : repository.getBeacons()) {
            if (currentConfig.mac.equalsIgnoreCase(data.get("mac"))) {
                selectedBeaconJson = currentConfig.toJson();

                rootView.findViewById(R.id.statusTableButtons).setVisibility(View.VISIBLE);

                alias = currentConfig.alias;

                break;
            }
        }

        // data must hold accelerometerhw and activeslots, because their values are used without a
        // null check; one status can raise both warnings when activeslots contains both ACT and
        // STAT.
        if (data.get("accelerometerhw").equalsIgnoreCase("no")) {
            if (data.get("activeslots").contains("ACT")) {
                Toast.makeText(getContext(), "Warning! Activity configured for beacon with no accelerometer", Toast.LENGTH_LONG).show();
            }

            if (data.get("activeslots").contains("STAT")) {
                Toast.makeText(getContext(), "Warning! Acc statistics configured for beacon with no accelerometer", Toast.LENGTH_LONG).show();
            }
        }

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getItem(i);
            StatusUpdateListener listener = (StatusUpdateListener) fragment;

            // A missing or empty incoming alias is replaced with the stored alias, or N/A, before
            // the pages see it; a non-empty one is passed through unchanged.
            if ((data.get("alias") == null) || (data.get("alias").length() <= 0)) {
                data.put("alias", alias);
            }

            listener.onStatusChanged(data);
        }

        statusData = data;

        // The kept map always ends with the stored alias or N/A. Example: incoming alias X with no
        // stored match, the pages show X but statusData holds N/A.
        statusData.put("alias", alias);
    }

    @Override
    public void onScanStart() {
        // Calls from any thread other than the main thread do nothing; rootView is null before
        // onCreateView has run.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (rootView != null) {
                rootView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangle_translucent_green_gradient));

                // Scanning shows the buttons even when showStatus found no stored match; their
                // click handlers still check selectedBeaconJson.
                rootView.findViewById(R.id.statusTableButtons).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScanStop() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (rootView != null) {
                rootView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangle_translucent_red_gradient));

                rootView.findViewById(R.id.statusTableButtons).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onConnected() {
        // Follows the same main-thread rule as onScanStart; a connection shows a grey background
        // and hides the buttons.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (rootView != null) {
                rootView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangle_gradient_grey));

                rootView.findViewById(R.id.statusTableButtons).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDisconnected() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (getView() != null) {
                getView().setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangle_translucent_light_blue_gradient));

                // This local map shadows the field, so statusData keeps the last real status, and
                // changing pages after a disconnect still pushes that status.
                HashMap<String, String> statusData = new HashMap<>();

                // Each key gets the statusNA string, so every page is sent a placeholder for each
                // of these values.
                statusData.put("labelid", getString(R.string.statusNA));
                statusData.put("powermode", getString(R.string.statusNA));
                statusData.put("fwversion", getString(R.string.statusNA));
                statusData.put("eidcounter", getString(R.string.statusNA));
                statusData.put("packetcount", getString(R.string.statusNA));
                statusData.put("uptime", getString(R.string.statusNA));
                statusData.put("currenteidrotation", getString(R.string.statusNA));
                statusData.put("mac", getString(R.string.statusNA));
                statusData.put("url", getString(R.string.statusNA));
                statusData.put("uid", getString(R.string.statusNA));
                statusData.put("txpower", getString(R.string.statusNA));
                statusData.put("calibratedtxpower", getString(R.string.statusNA));
                statusData.put("advinterval", getString(R.string.statusNA));
                statusData.put("activeslots", getString(R.string.statusNA));
                statusData.put("accrmsinterval", getString(R.string.statusNA));
                statusData.put("accminmaxinterval", getString(R.string.statusNA));
                statusData.put("alias", getString(R.string.statusNA));
                statusData.put("accelerometerhw", getString(R.string.statusNA));

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    StatusUpdateListener fragment = (StatusUpdateListener) pagerAdapter.getItem(i);

                    fragment.onStatusChanged(statusData);
                }

                rootView.findViewById(R.id.statusTableButtons).setVisibility(View.INVISIBLE);
            }
        }
    }
}
