package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import beacon.SimulatedBeacon;

/** The rules the NFC jobs rest on: challenge response, slot frames, record parsing, URL coding, beacon data. */
@RunWith(RobolectricTestRunner.class)
public class NfcRulesTest {
	public static final String ID = "5A1E2B3C4D5E6F708192A3B4C5D6E7F8";
	public static final String KEY = "8F3C2A9D1E7B4C6A5D0E9F8B7A6C5D4E";
	public static final String UID = "E80300EC00EDD1EBEAC04E5DEFA017000000A1B2C30000000000000000000011";
	public static final String URL = slot("E80300EC10036578616D706C6500", "0A");
	public static final String STAT = slot("E80300EC800A0004003C002C01", "10");
	static final String ACT = slot("E80300EC81190004000105001E000800", "06");
	public static final String TLM = slot("E80300EC20", "FF");
	static final String EID = slot("E80300EC300A11111111", "00");
	static final String F = "F".repeat(64);
	static final String ZERO = "00000000000000000000000000000000";

	public static String slot(String head, String last) {
		return (head + "0".repeat(62)).substring(0, 62) + last;
	}

	static HashMap<String, String> map(String... keyValues) {
		HashMap<String, String> map = new HashMap<>();
		for(int i = 0; i < keyValues.length; i += 2)
			map.put(keyValues[i], keyValues[i + 1]);
		return map;
	}

	static String respond(String key, String challenge) {
		ChallengeBuilder builder = new ChallengeBuilder(null, null);
		builder.unlockKey = key;
		builder.challenge = challenge;
		builder.command = "01";
		return builder.buildCommand();
	}

	static String record(int hwRevision, String... slots) {
		return new SimulatedBeacon(ID, "A1B2C3D4E5F6", KEY, "01", SimulatedBeacon.frame(slots[0], slots[1], slots[2], slots[3], slots[4]),
			SimulatedBeacon.status(1, 2, 3, 1, 0, 0, hwRevision)).record();
	}

	static String fields(BeaconConfig c) {
		return String.join("|", c.beaconId, c.mac, c.uid, c.txPower, c.calibratedTxPower, c.advInterval, c.url, c.accRmsInterval,
			c.accMinMaxInterval, c.accOdr, c.accFullScale, c.activityThreshold, c.activityDebounce, c.activityKeepActive, c.alias, c.accelerometerHw);
	}

	@After
	public void freeClock() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	@Test
	public void challengeIsAnsweredWithAesOfChallengePlusOne() {
		// FIPS-197 C.1; the sum keeps its leading zero byte.
		assertEquals("1c050216" + "69C4E0D86A7B0430D8CDB78070B4C55A" + "000001" + "0000050216",
			respond("000102030405060708090a0b0c0d0e0f", "00112233445566778899aabbccddeefe"));
		// A sum with the top bit set loses its sign byte; all ff wraps to zero.
		assertEquals("1c050216" + "3AD78E726C1EC02B7EBFE92B23D9EC34" + "000001" + "0000050216", respond(ZERO, "7fffffffffffffffffffffffffffffff"));
		assertEquals("1c050216" + "66E94BD4EF8A2C3B884CFA59CA342B2E" + "000001" + "0000050216", respond(ZERO, "ffffffffffffffffffffffffffffffff"));
		assertEquals("Config parsing error", respond("0011", ZERO));
		assertEquals("Config parsing error", respond(KEY, "challenge that is not hex at all."));
	}

	@Test
	public void rewriteFramePlacesSlotsAndStepsCalibratedPower() {
		// Free slots take ACT, STAT, URL in that order; each used slot gets interval, tx power and
		// the calibrated power stepped by the tx power.
		assertEquals("A8010216" + "f401fce800" + UID.substring(10) + "f401fce4810a0004000105001e000800" + "F".repeat(30) + "06"
				+ "f401fce0800a0004003c002c01" + "F".repeat(36) + "10" + "f401fcdc10036578616d706c6500" + "F".repeat(34) + "0a" + F + "00010216",
			SlotFrameEditor.rewriteFrame(SimulatedBeacon.frame(UID, F, F, F, F), "500", "-4", "-20", map("url", "example.com/", "schemeprefix", "https://"),
				map("minmaxinterval", "300", "rmsinterval", "60"), map("odr", "10", "fullscale", "4"),
				map("threshold", "8", "debounce", "5", "keepactive", "30")));
		// A second URL slot and unwanted STAT and ACT slots are cleared; a TLM slot stores the
		// interval / 100; the calibrated power stops at -40.
		assertEquals("A8010216" + "e803f4e01003610462" + URL.substring(18, 62) + "05" + F + "0a00f4d820" + TLM.substring(10) + F + F + "00010216",
			SlotFrameEditor.rewriteFrame(SimulatedBeacon.frame(URL, URL, TLM, STAT, ACT), "1000", "-12", "-20", map("url", "a.info/b", "schemeprefix", "https://"),
				map("minmaxinterval", "0", "rmsinterval", "0"), map("odr", "1", "fullscale", "2"), map("threshold", "", "debounce", "", "keepactive", "")));
		// A URL longer than a slot holds is cut at 26 bytes; the other slots stay in place.
		String frame = SlotFrameEditor.rewriteFrame(SimulatedBeacon.frame(URL, F, F, F, TLM), "1000", "0", "0", map("url", "a-long-host-name.example/path/x", "schemeprefix", "https://"),
			map("minmaxinterval", "0", "rmsinterval", "0"), map("odr", "1", "fullscale", "2"), map("threshold", "", "debounce", "", "keepactive", ""));
		assertEquals(336, frame.length());
		assertEquals("https://a-long-host-name.example/", SlotFrameEditor.decodePayload(frame.substring(8, 72)));
		assertEquals(TLM.substring(8), frame.substring(264, 328).substring(8));
	}

	@Test
	public void beaconConfigIsParsedFromRecord() {
		BeaconConfig config = new BeaconConfig(record(3, UID, URL, STAT, ACT, F), "Dock");
		assertEquals(ID + "|A1:B2:C3:D4:E5:F6|EDD1EBEAC04E5DEFA017000000A1B2C3|0|-20|1000|https://example.com/|60|300|25|4|8|5|30|Dock|Yes", fields(config));
		assertEquals(SimulatedBeacon.frame(UID, URL, STAT, ACT, F), config.slotData);
		assertTrue(config.toJson().contains("\"UID instance\":\"00 00 00 A1 B2 C3\""));
		// Without a UID slot the URL slot gives tx power and interval; ACT alone gives no ODR.
		assertEquals(ID + "|A1:B2:C3:D4:E5:F6|N/A|0|N/A|1000|https://example.com/|N/A|N/A|N/A|N/A|8|5|30||No",
			fields(new BeaconConfig(record(2, URL, ACT, F, F, F), "")));
		// The hardware revision is a hex byte: 0B is odd.
		assertEquals("Yes", new BeaconConfig(record(0x0B, UID, F, F, F, F), "").accelerometerHw);
		// A record without its status block gives only ID, MAC and slots.
		assertEquals(ID + "|A1:B2:C3:D4:E5:F6|N/A|N/A|N/A|N/A|N/A|N/A|N/A|N/A|N/A|N/A|N/A|N/A||Yes",
			fields(new BeaconConfig(record(3, UID, URL, STAT, ACT, F).substring(0, 440), "")));
	}

	@Test
	public void urlIsEncodedWithSchemeAndExpansionCodes() {
		assertArrayEquals(new byte[]{0, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0}, UrlDecoder.encodeUrl("http://www.example.com/"));
		for(String url : new String[]{"https://a.info/b.gov", "http://example.org"}) {
			byte[] code = UrlDecoder.encodeUrl(url);
			byte[] frame = new byte[code.length + 2];
			frame[0] = 0x10;
			System.arraycopy(code, 0, frame, 2, code.length);
			assertEquals(url, UrlDecoder.decodeUrl(frame));
		}
		assertEquals("", UrlDecoder.decodeUrl(new byte[]{0x10, 0}));
		// Through a slot: the payload is read back behind the https:// scheme.
		String frame = SlotFrameEditor.rewriteFrame(SimulatedBeacon.frame(F, F, F, F, F), "1000", "0", "0", map("url", "a.info/b.gov", "schemeprefix", "https://"),
			map("minmaxinterval", "0", "rmsinterval", "0"), map("odr", "1", "fullscale", "2"), map("threshold", "", "debounce", "", "keepactive", ""));
		assertEquals("https://a.info/b.gov", SlotFrameEditor.decodePayload(frame.substring(8, 72)));
	}

	@Test
	public void rawDataIsLookedUpByBeaconIdAndLabelSerial() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		BeaconDataLookup lookup = new BeaconDataLookup(activity);
		assertEquals(KEY, lookup.findUnlockKey(ID, activity));
		assertEquals("unlock key not found", lookup.findUnlockKey("11112222333344445555666677778888", activity));
		assertEquals("10597059", lookup.findLabelId(ID, activity));
		assertEquals(ID, lookup.getRecordByLabelSerial("10597059").get("BeaconID"));
		assertTrue(lookup.getRecordByLabelSerial("5").isEmpty());
		assertEquals(SimulatedBeacon.frame(UID, F, F, F, F), new ConfigFrameBuilder().buildConfigFrame("10597059", lookup));
		assertEquals("Config not found", new ConfigFrameBuilder().buildConfigFrame("5", lookup));
	}

	@Test
	public void fileDataGivesHeaderAndDefaultFrameWithEidTimeStamp() throws Exception {
		// The class keeps the Documents folder of the test that loaded it first.
		Field field = BeaconDataLookup.class.getDeclaredField("documentsDir");
		field.setAccessible(true);
		File documents = (File) field.get(null);
		documents.mkdirs();
		File in = new File(documents, "beaconData.csv");
		File out = new File(documents, "beaconDataOut.csv");
		out.delete();
		String header = "BeaconID;UNLOCK_KEY;LabelSerial;SlotConfig0;SlotConfig1;SlotConfig2;SlotConfig3;SlotConfig4";
		Files.write(in.toPath(), (header + "\n" + ID + ";" + KEY + ";0000000000000010;" + UID + ";" + EID + ";" + EID + ";" + F + ";" + F + ";1599999000\n"
			+ "A;B;0000000000000011;" + EID + ";" + F + ";" + F + ";" + F + ";" + F + ";1600001000\n"
			+ "C;D;0000000000000012;" + EID + ";" + F + ";" + F + ";" + F + ";" + F + ";12345\n").getBytes());
		DateTimeUtils.setCurrentMillisFixed(1600000000000L);
		Context context = RuntimeEnvironment.getApplication();
		try {
			BeaconDataLookup lookup = new BeaconDataLookup();
			assertEquals(KEY, lookup.findUnlockKey(ID, context));
			assertEquals("16", lookup.findLabelId(ID, context));
			assertEquals("0123456789ABCDEF0123456789ABCDEF", lookup.findUnlockKey(ZERO, context));
			assertEquals(header + ";timeBase;Activation time (ISO 8601)\r\n", new String(Files.readAllBytes(out.toPath())));
			// Only the first EID slot gets the seconds since the time base, little-endian; a
			// time base ahead or shorter than 10 digits gives zero.
			String eid = EID.substring(0, 12);
			assertEquals(SimulatedBeacon.frame(UID, eid + "e8030000" + EID.substring(20), EID, F, F), new ConfigFrameBuilder().buildConfigFrame("16", lookup));
			assertEquals(SimulatedBeacon.frame(eid + "00000000" + EID.substring(20), F, F, F, F), new ConfigFrameBuilder().buildConfigFrame("17", lookup));
			assertEquals(SimulatedBeacon.frame(eid + "00000000" + EID.substring(20), F, F, F, F), new ConfigFrameBuilder().buildConfigFrame("18", lookup));
		} finally {
			in.delete();
			out.delete();
		}
	}
}
