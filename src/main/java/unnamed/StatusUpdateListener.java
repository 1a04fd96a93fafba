/*
 * Receives each status update as a map; every status fragment reads only the keys it needs.
 */
package unnamed;

import java.util.HashMap;

public interface StatusUpdateListener {
    void onStatusChanged(HashMap<String, String> values);
}
