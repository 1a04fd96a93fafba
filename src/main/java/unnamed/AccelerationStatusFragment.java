/*
 * Shows the accelerometer settings saved for a beacon. On each status update it finds the stored
 * BeaconConfig whose MAC matches the update's "mac" entry and copies four of that config's
 * settings into text views: RMS interval, min/max interval, full scale and data rate. It needs the
 * context captured in onAttach to open the BeaconRepository, and the view from onCreateView must
 * exist before updates arrive.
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

public class AccelerationStatusFragment extends Fragment implements StatusUpdateListener {

    private View rootView;
    /**
     * Set in onAttach; it stays null until then, and while null an update shows nothing.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            rootView = inflater.inflate(R.layout.beacon_status_acceleration, container, false);
        } catch (Exception e) {
            Log.e("AccStatusFragment", "onCreateView", e);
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
            // A new repository is opened on every update and every stored config is scanned in
            // order. The first case-insensitive MAC match wins. An update without a "mac" key
            // matches nothing, since equalsIgnoreCase(null) is false.
            beaconRepository = new BeaconRepository(context);
            for (BeaconConfig cfg :
                    beaconRepository.getAll()) {
                if (cfg.mac.equalsIgnoreCase(values.get("mac"))) {
                    beaconConfig = cfg;
                    break;
                }
            }

            // With no matching config the views keep whatever text they had.
            if (beaconConfig != null) {
                ((TextView) rootView.findViewById(R.id.statusAccRmsInterval)).setText(beaconConfig.accRmsInterval);
                ((TextView) rootView.findViewById(R.id.statusAccMinMaxInterval)).setText(beaconConfig.accMinMaxInterval);
                ((TextView) rootView.findViewById(R.id.statusAccFs)).setText(beaconConfig.accFullScale);
                ((TextView) rootView.findViewById(R.id.statusAccOdr)).setText(beaconConfig.accOdr);
            }
        }
    }
}
