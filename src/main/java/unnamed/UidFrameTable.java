/*
 * Keeps one UID record per device address, replacing it whenever a new frame arrives from the same
 * address.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class UidFrameTable {

    private final ArrayList<HashMap> uidFrames;
    
    
    public UidFrameTable() {
        uidFrames = new ArrayList<>();
    }
    
    
    /**
     * Matches mac ignoring case; the replacement keeps the stored mac, merges rssi via
     * mergeRssiStats and takes the newest uid, while an unknown address appends the given map
     * itself.
     */
    public final void updateUidFrame(HashMap frame) {
        for (HashMap f : uidFrames) {
            String m = (String) f.get("mac");
            if (m.equalsIgnoreCase((String) frame.get("mac"))) {
                HashMap mergedRssiStats = BeaconTracker.mergeRssiStats((HashMap) f.get("rssi"), (HashMap) frame.get("rssi"));
                HashMap mergedElement = new HashMap();
                mergedElement.put("mac", m);
                mergedElement.put("rssi", mergedRssiStats);
                mergedElement.put("uid", frame.get("uid"));
                uidFrames.set(uidFrames.indexOf(f), mergedElement);
                return;
            }
        }
        uidFrames.add(frame);
    }
}
