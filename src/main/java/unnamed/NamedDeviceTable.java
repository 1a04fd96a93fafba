/*
 * Keeps one record per device address for devices advertising the proprietary service, merging
 * signal statistics when the same address is seen again.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class NamedDeviceTable {

    private final ArrayList<HashMap<String, Object>> devices;
    
    
    public NamedDeviceTable() {
        devices = new ArrayList<>();
    }
    
    
    /**
     * On a match the stored name and mac spelling are kept and only rssi is merged, so a later
     * different name is not recorded; an unknown address appends the given map itself.
     */
    public final void updateDevice(HashMap<String, Object> device) {
        for (HashMap d : devices) {
            String m = (String) d.get("mac");
            String n = (String) d.get("device_name");
            if (m.equalsIgnoreCase((String) device.get("mac"))) {
                HashMap mergedRssiStats = BeaconTracker.mergeRssiStats((HashMap) d.get("rssi"), (HashMap) device.get("rssi"));
                HashMap mergedElement = new HashMap();
                mergedElement.put("mac", m);
                mergedElement.put("rssi", mergedRssiStats);
                mergedElement.put("device_name", n);
                devices.set(devices.indexOf(d), mergedElement);
                return;
            }
        }
        devices.add(device);
    }
}
