/*
 * Shows the beacon's Eddystone UID and URL from a status map. The "uid" hex string is split into
 * the 10-byte namespace and 6-byte instance of an Eddystone-UID frame. The "url" entry is shown as
 * given.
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

public class EddystoneStatusFragment extends Fragment implements StatusUpdateListener {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            rootView = inflater.inflate(R.layout.beacon_status_eddystone, container, false);
        } catch (Exception e) {
            Log.e("BeaconEsStatusFragment", "onCreateView", e);
            throw e;
        }

        return rootView;
    }

    @Override
    public void onStatusChanged(HashMap<String, String> values) {

        if (values == null) return;
        // Both parts show the not-available string unless the uid has at least 32 characters.
        String nameSpaceId = getString(R.string.statusNA);
        String instanceId = getString(R.string.statusNA);
        if (values.get("uid").length() >= 32) {
            // Characters 0 to 19 (20 hex digits, 10 bytes) form the namespace and 20 to 31 (12
            // digits, 6 bytes) the instance. Anything past 32 is ignored. Each part passes through
            // HexUtil.interleave with a space.
            nameSpaceId = HexUtil.interleave(values.get("uid").substring(0, 20), " ");
            instanceId = HexUtil.interleave(values.get("uid").substring(20, 32), " ");
        }
        ((TextView) rootView.findViewById(R.id.statusUidNameSpace)).setText(nameSpaceId);
        ((TextView) rootView.findViewById(R.id.statusUidInstance)).setText(instanceId);
        ((TextView) rootView.findViewById(R.id.statusUrl)).setText(values.get("url"));
    }
}
