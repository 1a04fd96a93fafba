/*
 * Holds one beacon's decoded status values and its slot frames by key.
 */
package unnamed;

import java.util.HashMap;

final class DeviceReport {

    HashMap<String, String> properties;
    HashMap<String, String> slotConfigs;

    DeviceReport() {
    }
}
