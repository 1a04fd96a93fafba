/*
 * Builds a hex configuration frame for one label. buildConfigFrame fetches the label's record from
 * a BeaconDataLookup and copies it into configMap. It then calls buildFrame, which writes an
 * elapsed-seconds count into the first slot typed "30" and joins five slot strings between fixed
 * leading and trailing groups. The result is kept in frame and returned. An empty record or a
 * failed lookup returns "Config not found" instead.
 */
package unnamed;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.HashMap;

public final class ConfigFrameBuilder {
	public static final int offsetsDb[] = {
		4, 3, 0, -4, -8, -12, -16, -20, -40
	};
	public static final int intervalsMs[] = {
		250, 500, 750, 1000, 1250, 1500, 1750, 2000, 2250, 2500, 
		2750, 3000
	};
	public static final String urlPrefixes[] = {
		"http://www.", "https://www.", "http://", "https://"
	};
	public static final int rmsIntervals[] = {
		0, 1, 5, 10, 30, 60, 300, 600
	};
	public static final int minmaxIntervals[] = {
		0, 1, 5, 10, 30, 60, 300, 600
	};
	public static final int odrValues[] = {
		1, 10, 25, 100, 200, 400, 1344
	};
	public static final int fullscaleValues[] = {
		2, 4, 6, 8, 16
	};
	private final String prefixA = "58020216";
	private final String prefixB = "00020216";
	private final String prefixC = "18060216";
	private final String prefixD = "00060216";
	private static final String slotNames[] = {
		"SlotConfig0", "SlotConfig1", "SlotConfig2", "SlotConfig3", "SlotConfig4"
	};
	/**
	 * A copy of the looked-up record, so the slot that buildFrame rewrites changes only this map.
	 */
	private HashMap<String, String> configMap;
	private String pending;
	String beaconIdFrame;
	String configTail;
	private String frame;

	public ConfigFrameBuilder() {
		pending = "";
		beaconIdFrame = "";
		configTail = "";
		frame = "";
	}

	private void buildFrame() {
		int k = 0;
		// Each slot name must map to a string of at least 10 characters; a missing key throws
		// NullPointerException.
		while(k < slotNames.length) {
			String slotName = slotNames[k];
			// only the first EID slot gets the seconds elapsed since the stored time base
			if(!configMap.get(slotName).substring(8, 10).equals("30")) {
				k++;
				continue;
			}
			StringBuilder slot = new StringBuilder(configMap.get(slotName));
			String elapsedHex;
			// Without a time base of at least 10 characters the count is zero. A value past int
			// range makes parseInt throw, and this happens outside buildConfigFrame's try block.
			if(configMap.get(BeaconDataLookup.getTimeBaseColumn()) != null && configMap.get(BeaconDataLookup.getTimeBaseColumn()).length() >= 10) {
				String timeBase = configMap.get(BeaconDataLookup.getTimeBaseColumn());
				int elapsed = (int)(new DateTime(DateTimeZone.forID("UTC")).getMillis() / 1000L - Integer.parseInt(timeBase));
				// Seconds since the time base, floored at 0, as eight hex digits in little-endian
				// byte order: 100 is 0x64, reversed to 0x64000000, giving "64000000".
				elapsedHex = String.format("%08x", Integer.reverseBytes(elapsed <= 0 ? 0 : elapsed));
			} else {
				elapsedHex = "00000000";
			}
			slot.replace(12, 20, elapsedHex);
			configMap.put(slotName, slot.toString());
			break;
		}
		frame = "A8010216" + configMap.get(BeaconDataLookup.getSlotConfig0Column()) + configMap.get(BeaconDataLookup.getSlotConfig1Column())
			+ configMap.get(BeaconDataLookup.getSlotConfig2Column()) + configMap.get(BeaconDataLookup.getSlotConfig3Column())
			+ configMap.get(BeaconDataLookup.getSlotConfig4Column()) + "00010216";
	}

	public final String buildConfigFrame(String labelId, BeaconDataLookup lookup) {
		try {
			HashMap record = lookup.getRecordByLabelSerial(labelId);
			if(record.isEmpty())
				return "Config not found";
			configMap = new HashMap(record);
		} catch(Exception exception) {
			exception.printStackTrace();
			return "Config not found";
		}
		buildFrame();
		return frame;
	}
}
