package unnamed;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

public final class DeviceRecordParser {
	public interface ParseCallback {
		public abstract void onResult(HashMap<String, Object> packet);
	}

	public DeviceRecordParser() {
		results = new ArrayList<>();
		payloads = new HashMap<>();
	}

	/**
	 * Needs at least five bytes. Byte 4 is the status, and only 1 means active. RSSI last, min and
	 * max all start at rssi.
	 */
	public static HashMap parseDevice(String address, int rssi, byte payload[]) {
		HashMap record = new HashMap();
		HashMap rssiStats = new HashMap();
		DateTime timestamp = new DateTime();
		StringBuilder counterHex = new StringBuilder();
		// first four bytes hold the counter in little-endian order
		for(int j = 3; j >= 0; j--)
			counterHex.append(String.format("%02x", payload[j]));

		// Read as a long, so a counter of 0x80000000 or more stays unsigned.
		long counter = Long.parseLong(counterHex.toString(), 16);
		String status = payload[4] != 1 ? "inactive" : "active";
		rssiStats.put("last", rssi);
		rssiStats.put("min", rssi);
		rssiStats.put("max", rssi);
		record.put("mac", address);
		record.put("rssi", rssiStats);
		record.put("activecounter", counter);
		record.put("activestatus", status);
		record.put("timestamp", timestamp.toString());
		return record;
	}

	public String key;
	public ParseCallback callback;
	private final ArrayList<HashMap> results;
	public final HashMap<String, byte[]> payloads;
}
