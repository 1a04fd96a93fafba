/*
 * Copies eight entries of a status map (power mode, MAC, TX power, calibrated TX power,
 * advertising interval, active slots, alias and accelerometer hardware) straight into the text
 * views of the general status page. onCreateView must have run first, since updates write into its
 * view.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.HashMap;

public class GeneralStatusFragment extends Fragment implements StatusUpdateListener {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            rootView = inflater.inflate(R.layout.beacon_status_general, container, false);
        } catch (Exception e) {
            Log.e("BeaconGeneralStatFrag", "onCreateView", e);
            throw e;
        }

        return rootView;
    }

    @Override
    public void onStatusChanged(HashMap<String, String> values) {

        // The map is used as given: each view shows the string stored under its key, and nothing
        // is parsed or formatted here.
        if (values == null) return;
        ((TextView) rootView.findViewById(R.id.statusPowerModeText)).setText(values.get("powermode"));
        ((TextView) rootView.findViewById(R.id.statusMac)).setText(values.get("mac"));
        ((TextView) rootView.findViewById(R.id.statusTxPower)).setText(values.get("txpower"));
        ((TextView) rootView.findViewById(R.id.statusCalibratedTxPower)).setText(values.get("calibratedtxpower"));
        ((TextView) rootView.findViewById(R.id.statusAdvInterval)).setText(values.get("advinterval"));
        ((TextView) rootView.findViewById(R.id.statusActiveSlots)).setText(values.get("activeslots"));
        ((TextView) rootView.findViewById(R.id.statusAlias)).setText(values.get("alias"));
        ((TextView) rootView.findViewById(R.id.statusAccHw)).setText(values.get("accelerometerhw"));
    }
}
