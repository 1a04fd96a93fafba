/*
 * Callbacks for beacon status attributes, scan start and stop, and connection changes.
 */
package unnamed;

import java.util.HashMap;

public interface BeaconStatusListener {
    void showStatus(HashMap<String, String> attributes);

    void onScanStart();

    void onScanStop();

    void onConnected();

    void onDisconnected();
}
