/*
 * Holds a key, a result callback and a string-keyed payload map; the constructor creates the empty
 * results list and the map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class ScanTask {
	public interface TaskCallback {
		public abstract void onResult(HashMap<String, Object> packet);
	}

	public ScanTask() {
		results = new ArrayList<>();
		payloads = new HashMap<>();
	}

	public String key;
	public TaskCallback callback;
	private final ArrayList<HashMap> results;
	public final HashMap<String, byte[]> payloads;
}
