/*
 * Fills the info page with the stored settings of the beacon whose mac matches, ignoring case, the
 * parent fragment's "mac" argument. It also writes the beacon's alias, or its MAC when the alias
 * is empty or "N/A", into the first TextView inside the details toolbar. Beacons come from
 * BeaconRepository and the loop stops at the first match. If none matches, the layout is returned
 * with its default texts.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.Iterator;
import java.util.Set;

public class BeaconInfoFragment extends Fragment {
    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.beacon_details_info_fragment, container, false);

        // This needs a parent fragment that has arguments; BeaconDetailsFragment provides both.
        Bundle arguments = getParentFragment().getArguments();
        BeaconRepository repository = new BeaconRepository(getContext().getApplicationContext());
        Set<BeaconConfig> beacons = repository.getBeacons();
        Iterator<BeaconConfig> iterator = beacons.iterator();
        String macAddress;

        while(iterator.hasNext()){
            BeaconConfig current = iterator.next();

            if(current.mac.equalsIgnoreCase(arguments.getString("mac"))) {

                // A uid other than "N/A" has at least 32 characters: the first 20 form the
                // namespace and the next 12 the instance.
                String uidNameSpace = "N/A";
                String uidInstance = "N/A";
                if (!current.uid.equalsIgnoreCase("N/A")) {
                    // A uid shorter than 32 characters throws StringIndexOutOfBoundsException
                    // here. Each part is passed to HexUtil.interleave with a single space as the
                    // second argument.
                    uidNameSpace = HexUtil.interleave(current.uid.substring(0, 20), " ");
                    uidInstance = HexUtil.interleave(current.uid.substring(20, 32), " ");
                }

                ((TextView) rootView.findViewById(R.id.infoMac)).setText(current.mac);
                ((TextView) rootView.findViewById(R.id.infoAlias)).setText(current.alias);
                ((TextView) rootView.findViewById(R.id.infoUidNameSpace)).setText(uidNameSpace);
                ((TextView) rootView.findViewById(R.id.infoUidInstance)).setText(uidInstance);
                ((TextView) rootView.findViewById(R.id.infoTxPower)).setText(current.txPower);
                ((TextView) rootView.findViewById(R.id.infoAdvInterval)).setText(current.advInterval);
                ((TextView) rootView.findViewById(R.id.infoUrl)).setText(current.url);
                ((TextView) rootView.findViewById(R.id.infoAccRms)).setText(current.accRmsInterval);
                ((TextView) rootView.findViewById(R.id.infoAccMinMax)).setText(current.accMinMaxInterval);
                ((TextView) rootView.findViewById(R.id.infoAccOdr)).setText(current.accOdr);
                ((TextView) rootView.findViewById(R.id.infoAccFs)).setText(current.accFullScale);
                ((TextView) rootView.findViewById(R.id.infoActivityThs)).setText(current.activityThreshold);
                ((TextView) rootView.findViewById(R.id.infoActivityDebounce)).setText(current.activityDebounce);
                ((TextView) rootView.findViewById(R.id.infoActivityKeepActive)).setText(current.activityKeepActive);
                ((TextView) rootView.findViewById(R.id.infoAccHw)).setText(current.accelerometerHw);

                // An alias of "N/A" or "" shows the MAC instead; any other alias is shown as it
                // is.
                macAddress = current.alias.equalsIgnoreCase("N/A") || current.alias.length() == 0 ? current.mac : current.alias;

                // The toolbar is in BeaconDetailsFragment's layout, so it is found through the
                // activity. Only its first TextView child is renamed, and a marquee repeat limit
                // of -1 makes the text scroll without end.
                Toolbar toolbar = getActivity().findViewById(R.id.beacon_details_toolbar);
                for(int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);

                    if(child instanceof TextView) {
                        ((TextView)child).setText(macAddress);
                        ((TextView)child).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        ((TextView)child).setMarqueeRepeatLimit(-1);
                        break;
                    }
                }

                // Later beacons with the same MAC are ignored.
                break;
            }
        }

        return rootView;
    }
}
