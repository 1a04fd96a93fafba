/*
 * Decodes encrypted telemetry service data and stores plain and encrypted telemetry in two
 * separate lists, each holding one record per device address. Both update methods scan their list
 * for the same mac ignoring case, replace a match with a new map carrying merged rssi and the
 * newest values, and otherwise append the given map.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public final class TelemetryTable {

    private final ArrayList<HashMap> telemetryList;
    private final ArrayList<HashMap> encryptedTelemetryList;
    
    
    public TelemetryTable() {
        telemetryList = new ArrayList<>();
        encryptedTelemetryList = new ArrayList<>();
    }
    
    
    /**
     * Needs at least 18 bytes; shorter data makes ByteBuffer throw BufferUnderflowException. Bytes
     * 2 to 13 become 24 hex digits under "etlm".
     */
    public static HashMap parseEncryptedTelemetry(String address, int rssi, byte[] advPayload) {
        HashMap telemetry = new HashMap();
        HashMap<String, Integer> rssiStats = new HashMap<>();
        StringBuilder etlm = new StringBuilder();
        ByteBuffer buffer = ByteBuffer.wrap(advPayload);
        buffer.get(); // skip frame type
        buffer.get(); // skip identifier
        for (int i = 0; i < 12; i++) {
            etlm.append(String.format("%02x",buffer.get()));
        }
        // A short formatted with %02x takes two to four hex digits, so 0x0001 gives "01" and
        // 0x1234 gives "1234"; negative shorts print as their unsigned 16-bit form.
        String st = String.format("%02x", buffer.getShort()); // salt
        String mc = String.format("%02x", buffer.getShort()); // mic
        rssiStats.put("last", rssi);
        rssiStats.put("min", rssi);
        rssiStats.put("max", rssi);
        telemetry.put("mac", address);
        telemetry.put("rssi", rssiStats);
        telemetry.put("etlm", etlm.toString());
        telemetry.put("salt", st);
        telemetry.put("mic", mc);
        return telemetry;
    }
    
    
    /**
     * Only merged rssi and the four newest telemetry values go into the replacement, which keeps
     * the stored mac spelling.
     */
    public final void updateTelemetry(HashMap telemetry) {
        for (HashMap t : telemetryList) {
            String m = (String) t.get("mac");
            if (m.equalsIgnoreCase((String) telemetry.get("mac"))) {
                HashMap mergedRssiStats = BeaconTracker.mergeRssiStats((HashMap) t.get("rssi"), (HashMap) telemetry.get("rssi"));
                HashMap mergedElement = new HashMap();
                mergedElement.put("mac", m);
                mergedElement.put("rssi", mergedRssiStats);
                mergedElement.put("battery voltage", telemetry.get("battery voltage"));
                mergedElement.put("temperature", telemetry.get("temperature"));
                mergedElement.put("adv count", telemetry.get("adv count"));
                mergedElement.put("second count", telemetry.get("second count"));
                telemetryList.set(telemetryList.indexOf(t), mergedElement);
                return;
            }
        }
        telemetryList.add(telemetry);
    }
    
    
    /**
     * Same merge as updateTelemetry, over the encrypted list, with etlm, salt and mic taken from
     * the newest frame.
     */
    public final void updateEncryptedTelemetry(HashMap telemetry) {
        for (HashMap t : encryptedTelemetryList) {
            String m = (String) t.get("mac");
            if (m.equalsIgnoreCase((String) telemetry.get("mac"))) {
                HashMap mergedRssiStats = BeaconTracker.mergeRssiStats((HashMap) t.get("rssi"), (HashMap) telemetry.get("rssi"));
                HashMap mergedElement = new HashMap();
                mergedElement.put("mac", m);
                mergedElement.put("rssi", mergedRssiStats);
                mergedElement.put("etlm", telemetry.get("etlm"));
                mergedElement.put("salt", telemetry.get("salt"));
                mergedElement.put("mic", telemetry.get("mic"));
                encryptedTelemetryList.set(encryptedTelemetryList.indexOf(t), mergedElement);
                return;
            }
        }
        encryptedTelemetryList.add(telemetry);
    }
}
