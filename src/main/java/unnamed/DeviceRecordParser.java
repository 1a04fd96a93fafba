package unnamed;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

public final class DeviceRecordParser {
	public interface ParseCallback {
		public abstract void onResult(HashMap<String, Object> hashmap);
	}

	public DeviceRecordParser() {
		results = new ArrayList<>();
		payloads = new HashMap<>();
	}

	/**
	 * Needs at least five bytes. Byte 4 is the status, and only 1 means active. RSSI last, min and
	 * max all start at i.
	 */
	public static HashMap parseDevice(String s, int i, byte abyte0[]) {
		HashMap hashmap = new HashMap();
		HashMap hashmap1 = new HashMap();
		DateTime timestamp = new DateTime();
		StringBuilder stringbuilder = new StringBuilder();
		// first four bytes hold the counter in little-endian order
		for(int j = 3; j >= 0; j--)
			stringbuilder.append(String.format("%02x", new Object[] {
				Byte.valueOf(abyte0[j])
			}));

		// Read as a long, so a counter of 0x80000000 or more stays unsigned.
		long k = Long.parseLong(stringbuilder.toString(), 16);
		String s1 = abyte0[4] != 1 ? "inactive" : "active";
		hashmap1.put("last", Integer.valueOf(i));
		hashmap1.put("min", Integer.valueOf(i));
		hashmap1.put("max", Integer.valueOf(i));
		hashmap.put("mac", s);
		hashmap.put("rssi", hashmap1);
		hashmap.put("activecounter", Long.valueOf(k));
		hashmap.put("activestatus", s1);
		hashmap.put("timestamp", timestamp.toString());
		return hashmap;
	}

	public String key;
	public ParseCallback callback;
	private final ArrayList<HashMap> results;
	public final HashMap<String, byte[]> payloads;
}
