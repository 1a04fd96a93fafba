/*
 * Drives a BeaconTracker with synthetic BLE scan results and reads back what it stored or handed
 * on. The helpers build raw advertisement bytes: eddystone wraps a frame in service data, result
 * adds the flags structure and length bytes and parses them into a ScanRecord, and hear passes
 * that result to onScanResult together with its device and RSSI. Stored rows are read through
 * reflection on private fields, so renaming those fields breaks these tests. Each test starts with
 * a fresh tracker from setUp, so tables and callbacks never carry over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The rules scan results rest on: frame decoding into the tables, the RSSI merge, the repeat filter. */
@RunWith(RobolectricTestRunner.class)
public class BeaconFramesTest {
	/**
	 * Frames meant to be stored come from this address; frames that must be ignored come from a
	 * second one, so any row they added would show in the size checks.
	 */
	public static final String MAC = "C4:7C:8D:01:02:03";

	/** An advertisement as the radio hears it: flags, then the AD structures given as {type, data...}. */
	public static ScanResult result(String mac, int rssi, int[]... ads) {
		// Three bytes for the flags structure, then one length byte plus the ints of each
		// structure; e.g. one eddystone(0x10, 0xEE) of 5 ints gives n = 3 + 5 + 1 = 9.
		int n = 3;
		for (int[] ad : ads)
			n += ad.length + 1;
		byte[] bytes = new byte[n];
		// The flags structure's length byte of 2 counts its type byte and the one value byte after
		// it.
		bytes[0] = 2; bytes[1] = 1; bytes[2] = 6;
		int i = 3;
		for (int[] ad : ads) {
			// The length covers every int of the array, because the AD type is its first element.
			bytes[i++] = (byte) ad.length;
			for (int b : ad)
				bytes[i++] = (byte) b;
		}
		// The parsed record is what the tracker later reads the service data from.
		ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, bytes));
		return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), record, rssi, 0L);
	}

	/** Eddystone service data (AD type 0x16, UUID 0xFEAA) carrying the frame. */
	public static int[] eddystone(int... frame) {
		int[] ad = new int[frame.length + 3];
		// The 16-bit UUID is written low byte first, as AD fields store it; e.g. eddystone(0x10)
		// gives {0x16, 0xAA, 0xFE, 0x10}.
		ad[0] = 0x16; ad[1] = 0xAA; ad[2] = 0xFE;
		System.arraycopy(frame, 0, ad, 3, frame.length);
		return ad;
	}

	public static int[] frame(int type, int length) {
		// Zero-filled apart from the type byte, so a frame of an exact length can be built for the
		// length checks.
		int[] f = new int[length];
		f[0] = type;
		return f;
	}

	private BeaconTracker tracker;

	@Before
	public void setUp() {
		tracker = new BeaconTracker(Robolectric.buildActivity(Activity.class).get());
	}

	private void hear(int rssi, String mac, int[]... ads) {
		ScanResult r = result(mac, rssi, ads);
		// The RSSI goes in both inside the result and as its own argument.
		tracker.onScanResult(r.getDevice(), rssi, r);
	}

	private List<HashMap> table(String field, String list) {
		// Two reflective reads: first the object in the tracker's field, then the list inside it,
		// e.g. table("telemetryFrames", "telemetryList").
		return ReflectionHelpers.getField(ReflectionHelpers.getField(tracker, field), list);
	}

	@Test
	public void framesAreDecodedIntoTheirTablesAndShortOnesSkipped() {
		hear(-70, MAC, eddystone(0x00, 0xEE, 0x0A, 0xAB, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x7F, 0, 0));
		hear(-70, MAC, eddystone(0x10, 0xEE, 0x01, 'a', 'b', 0x07));
		hear(-70, MAC, eddystone(0x20, 0x00, 0x0B, 0xB8, 0xFE, 0x80, 0, 0, 0x01, 0, 0, 0, 0, 0x0A));
		hear(-70, MAC, eddystone(0x20, 0x01, 0xAB, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0xCD, 0x12, 0x34, 0xAB, 0xCD));
		hear(-70, MAC, eddystone(0x30, 0xEE, 0xF1, 2, 3, 4, 5, 6, 7, 8));
		// A raw AD structure rather than Eddystone service data; it lands in the named-device
		// table.
		int[] props = {0x07, 0x95, 0xE2, 0xED, 0xEB, 0x1B, 0xA0, 0x39, 0x8A, 0xDF, 0x4B, 0xD3, 0x8E, 0x00, 0x75, 0xC8, 0xA3};
		// The name is set on the shadow device before the advertisement is heard, so the tracker
		// can read it for that row.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("Tag");
		hear(-70, MAC, props);
		// too short for their decoders: nothing is stored and nothing throws
		String other = "C4:7C:8D:0F:0F:0F";
		// frame(0x00, 17) is one byte shorter than the 18-byte UID frame the repeat test stores,
		// and the 0x80 frame below is one byte shorter than the 16-byte accelerometer frame.
		hear(-70, other, eddystone(frame(0x00, 17)));
		hear(-70, other, eddystone(0x20));
		hear(-70, other, eddystone(frame(0x20, 13)));
		// Seventeen bytes, one fewer than the encrypted telemetry frame that is stored above.
		hear(-70, other, eddystone(0x20, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		hear(-70, other, eddystone(frame(0x80, 15)));

		HashMap uid = table("uidFrames", "uidFrames").get(0);
		assertEquals("0aab000000000000000000000000007f", uid.get("uid"));
		assertEquals("https://www.ab.com", table("urlFrames", "urlFrames").get(0).get("url"));
		HashMap tlm = table("telemetryFrames", "telemetryList").get(0);
		assertEquals((short) 3000, tlm.get("battery voltage"));
		assertEquals(-1.5F, tlm.get("temperature"));
		assertEquals(256, tlm.get("adv count"));
		assertEquals(10, tlm.get("second count"));
		HashMap etlm = table("telemetryFrames", "encryptedTelemetryList").get(0);
		assertEquals("ab0102030405060708090acd", etlm.get("etlm"));
		assertEquals("1234", etlm.get("salt"));
		assertEquals("abcd", etlm.get("mic"));
		assertEquals("f102030405060708", table("eidFrames", "eidFrames").get(0).get("eid"));
		HashMap named = table("namedDevices", "devices").get(0);
		assertEquals(MAC, named.get("mac"));
		assertEquals("Tag", named.get("device_name"));
		// Sizes of one show that none of the short frames from the other address added a row.
		assertEquals(1, table("uidFrames", "uidFrames").size());
		assertEquals(1, table("telemetryFrames", "telemetryList").size());
		assertEquals(1, table("telemetryFrames", "encryptedTelemetryList").size());
		assertTrue(tracker.accelerometer.payloads.isEmpty());
	}

	@Test
	public void repeatsFromOneMacMergeRssiStats() {
		int[] uid = frame(0x00, 18);
		hear(-60, MAC, eddystone(uid));
		// eddystone copies the frame, so this change affects only the hearings after it.
		uid[17] = 1;
		hear(-80, MAC, eddystone(uid));
		hear(-55, MAC, eddystone(uid));
		// The same MAC keeps one row whose content becomes the latest frame, while RSSI is merged:
		// over -60, -80 and -55 that gives min -80, max -55 and last -55.
		List<HashMap> uids = table("uidFrames", "uidFrames");
		assertEquals(1, uids.size());
		assertTrue(((String) uids.get(0).get("uid")).endsWith("01"));
		HashMap rssi = (HashMap) uids.get(0).get("rssi");
		assertEquals(-80, rssi.get("min"));
		assertEquals(-55, rssi.get("max"));
		assertEquals(-55, rssi.get("last"));
	}

	@Test
	public void accelerometerFrameIsDecodedAndHandedOnceToItsMac() {
		final ArrayList<HashMap<String, Object>> got = new ArrayList<>();
		// The key is the lower-case form of the upper-case MAC the scans use.
		tracker.accelerometer.key = MAC.toLowerCase();
		tracker.accelerometer.callback = new ScanTask.TaskCallback() {
			@Override
			public void onResult(HashMap<String, Object> reading) {
				got.add(reading);
			}
		};
		int[] acc = {0x80, 0x52, 0x9C, 0xFF, 0xC8, 0x00, 0xFF, 0xFF, 0x01, 0x00, 0x18, 0xFC, 0xE8, 0x03, 0x40, 0x9C};
		hear(-65, MAC, eddystone(acc));
		// The same frame again, only with a weaker RSSI, is filtered as a repeat, so the reading
		// keeps -65 as its last RSSI.
		hear(-66, MAC, eddystone(acc));
		hear(-65, "C4:7C:8D:0F:0F:0F", eddystone(0x80, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		assertEquals(1, got.size());
		HashMap r = got.get(0);
		assertEquals(MAC, r.get("mac"));
		assertEquals((short) 2, r.get("minmaxcounter"));
		assertEquals((short) 5, r.get("rmscounter"));
		assertEquals((short) -100, r.get("xmin"));
		assertEquals((short) 200, r.get("xmax"));
		assertEquals((short) -1, r.get("ymin"));
		assertEquals((short) 1, r.get("ymax"));
		assertEquals((short) -1000, r.get("zmin"));
		assertEquals((short) 1000, r.get("zmax"));
		assertEquals((char) 40000, r.get("rms"));
		assertEquals(-65, ((HashMap) r.get("rssi")).get("last"));
		// Changing byte 1 makes the frame differ, so it passes the repeat filter and the counter
		// reads 3.
		acc[1] = 0x63;
		hear(-65, MAC, eddystone(acc));
		assertEquals(2, got.size());
		assertEquals((short) 3, got.get(1).get("minmaxcounter"));
	}

	@Test
	public void activityFrameIsDecodedAndHandedOnceToItsMac() {
		final ArrayList<HashMap<String, Object>> got = new ArrayList<>();
		tracker.activityParser.key = MAC.toLowerCase();
		tracker.activityParser.callback = new DeviceRecordParser.ParseCallback() {
			@Override
			public void onResult(HashMap<String, Object> record) {
				got.add(record);
			}
		};
		hear(-65, MAC, eddystone(0x81, 0x45, 0x23, 0x01, 0x00, 0x01));
		// Of these four hearings the repeat and the other address give nothing, which leaves two
		// records.
		hear(-65, MAC, eddystone(0x81, 0x45, 0x23, 0x01, 0x00, 0x01));
		hear(-65, "C4:7C:8D:0F:0F:0F", eddystone(0x81, 0x01, 0, 0, 0, 0x01));
		hear(-65, MAC, eddystone(0x81, 0x46, 0x23, 0x01, 0x00, 0x02));
		assertEquals(2, got.size());
		assertEquals(0x12345L, got.get(0).get("activecounter"));
		assertEquals("active", got.get(0).get("activestatus"));
		assertEquals(0x12346L, got.get(1).get("activecounter"));
		assertEquals("inactive", got.get(1).get("activestatus"));
	}
}
