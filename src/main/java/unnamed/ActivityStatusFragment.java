/*
 * Shows the activity settings saved for a beacon. On each status update it finds the stored
 * BeaconConfig whose MAC matches the update's "mac" entry and puts its threshold, debounce and
 * keep-active values into text views. It needs the context from onAttach to open the
 * BeaconRepository and the view from onCreateView to be inflated.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.HashMap;

public class ActivityStatusFragment extends Fragment implements StatusUpdateListener {

    private View rootView;
    /**
     * Null until onAttach runs; while null an update shows nothing.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            rootView = inflater.inflate(R.layout.beacon_status_activity, container, false);
        } catch (Exception e) {
            Log.e("ActivityStatusFragment", "onCreateView", e);
            throw e;
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onStatusChanged(HashMap<String, String> values) {

        if (values == null) return;

        // Look up the stored configuration of the beacon with this MAC
        BeaconConfig beaconConfig = null;
        BeaconRepository beaconRepository;
        if (context != null) {
            // Every update opens a new repository and scans all stored configs in order, stopping
            // at the first case-insensitive MAC match. A missing "mac" key matches nothing.
            beaconRepository = new BeaconRepository(context);
            for (BeaconConfig cfg :
                    beaconRepository.getAll()) {
                if (cfg.mac.equalsIgnoreCase(values.get("mac"))) {
                    beaconConfig = cfg;
                    break;
                }
            }

            // If no config matches, the three views keep their previous text.
            if (beaconConfig != null) {
                ((TextView) rootView.findViewById(R.id.statusActivityThs)).setText(beaconConfig.activityThreshold);
                ((TextView) rootView.findViewById(R.id.statusActivityDebounce)).setText(beaconConfig.activityDebounce);
                ((TextView) rootView.findViewById(R.id.statusActivityKeepActive)).setText(beaconConfig.activityKeepActive);
            }
        }
    }
}
