/*
 * Keeps the latest EID frame per device address, decoding raw service data into a record of "mac",
 * "rssi" and hex text under "eid". parseEidFrame builds the record, and updateEidFrame either
 * merges it into the entry with the same address, compared ignoring case, or appends it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class EidFrameTable {

    private final ArrayList<HashMap> eidFrames;
    

    public EidFrameTable() {
        eidFrames = new ArrayList<>();
    }
    
    
    /**
     * Linear scan; a match is replaced by a new map holding the stored mac spelling, merged signal
     * statistics and the newest eid. Returning right after set ends the loop over the list it just
     * changed.
     */
    private void updateEidFrame(HashMap frame) {
        for (HashMap f : eidFrames) {
            String m = (String) f.get("mac");
            if (m.equalsIgnoreCase((String) frame.get("mac"))) {
                HashMap mergedRssiStats = BeaconTracker.mergeRssiStats((HashMap) f.get("rssi"), (HashMap) frame.get("rssi"));
                HashMap mergedElement = new HashMap();
                mergedElement.put("mac", m);
                mergedElement.put("rssi", mergedRssiStats);
                mergedElement.put("eid", frame.get("eid"));
                eidFrames.set(eidFrames.indexOf(f), mergedElement);
                return;
            }
        }
        eidFrames.add(frame);
    }
    
    
    /**
     * Hex starts at byte 2, so three bytes [0x30, x, 0xAB] give eid "ab"; data of one or two bytes
     * gives an empty eid, since only empty data is rejected.
     */
    public final void parseEidFrame(String address, int rssi, byte[] advPayload) {
        if (advPayload.length == 0) {
            return;
        } else {
            StringBuilder eidBuffer = new StringBuilder();
            for (int j = 2; j < advPayload.length; j++) {
                eidBuffer.append(String.format("%02x", advPayload[j]));
            }
            String eid = eidBuffer.toString();
            HashMap eidFrame = new HashMap();
            HashMap<String, Integer> rssiStats = new HashMap<>();
            rssiStats.put("last", rssi);
            rssiStats.put("min", rssi);
            rssiStats.put("max", rssi);
            eidFrame.put("mac", address);
            eidFrame.put("rssi", rssiStats);
            eidFrame.put("eid", eid);
            updateEidFrame(eidFrame);
        }
    }
}
