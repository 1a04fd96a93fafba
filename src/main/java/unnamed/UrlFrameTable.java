/*
 * Keeps one URL record per device address, replacing it whenever a new frame arrives from the same
 * address.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class UrlFrameTable {

    private final ArrayList<HashMap> urlFrames;
    
    
    public UrlFrameTable() {
        urlFrames = new ArrayList<>();
    }
    
    
    /**
     * Matches mac ignoring case; the replacement keeps the stored mac, merges rssi via
     * mergeRssiStats and takes the newest url, while an unknown address appends the given map
     * itself.
     */
    public final void updateUrlFrame(HashMap frame) {
        for (HashMap f : urlFrames) {
            String m = (String) f.get("mac");
            if (m.equalsIgnoreCase((String) frame.get("mac"))) {
                HashMap mergedRssiStats = BeaconTracker.mergeRssiStats((HashMap) f.get("rssi"), (HashMap) frame.get("rssi"));
                HashMap mergedElement = new HashMap();
                mergedElement.put("mac", m);
                mergedElement.put("rssi", mergedRssiStats);
                mergedElement.put("url", frame.get("url"));
                urlFrames.set(urlFrames.indexOf(f), mergedElement);
                return;
            }
        }
        urlFrames.add(frame);
    }
}
