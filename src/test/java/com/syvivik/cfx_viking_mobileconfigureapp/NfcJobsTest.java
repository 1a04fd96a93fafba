/*
 * Drives MainActivity's NFC commands against simulated beacons: each tap hands a tag intent to
 * onNewIntent, the BasicTagTechnology and Ndef shadows let a SimulatedBeacon answer, and
 * AsyncTasks run inline so the exchange ends within the call. A test picks a command with the
 * params toggles, fills the configuration pages, taps, then checks the status views, the session
 * fragment's background, the beacon's changed fields and the stored BeaconRepository row. Green
 * marks a verified exchange and red a failed one, and a command that was not marked active falls
 * back to Read status afterwards. Slot payloads, the beacon ID and the unlock key come from
 * NfcRulesTest.
 */
package com.syvivik.cfx_viking_mobileconfigureapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.NfcRulesTest.ID;
import static unnamed.NfcRulesTest.KEY;
import static unnamed.NfcRulesTest.STAT;
import static unnamed.NfcRulesTest.TLM;
import static unnamed.NfcRulesTest.UID;
import static unnamed.NfcRulesTest.URL;
import static unnamed.NfcRulesTest.slot;

import android.nfc.Tag;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import beacon.BeaconTags;
import beacon.ShadowBasicTagTechnology;
import beacon.ShadowNdef;
import beacon.SimulatedBeacon;
import unnamed.BeaconConfig;
import unnamed.BeaconRepository;

/** The NFC jobs, run from MainActivity on a tapped beacon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBasicTagTechnology.class, ShadowNdef.class})
public class NfcJobsTest {
	// A slot payload wrapped by NfcRulesTest.slot; placed fourth in a frame it reads back as "4:
	// ACT".
	static final String ACT = slot("E80300EC810A0004000105001E000800", "06");
	// A slot of 64 F hex digits; such slots are left out of the active slot list, so UID, TLM and
	// three FREE slots show as "1: UID 2: TLM".
	static final String FREE = "F".repeat(64);
	// The session fragment's background after a verified exchange (GREEN) or a failed or refused
	// one (RED).
	static final int GREEN = R.drawable.rectangle_translucent_green_gradient;
	static final int RED = R.drawable.rectangle_translucent_red_gradient;
	MainActivity activity;

	// Every beacon from this helper has NfcRulesTest.ID and MAC A1B2C3D4E5F6, so all writes hit
	// one stored row; hardware revision 2 reads back as accelerometer "No", while 3 and 0x0B read
	// back as "Yes".
	static SimulatedBeacon beacon(String key, String power, int hwRevision, String... slots) {
		return new SimulatedBeacon(ID, "A1B2C3D4E5F6", key, power, SimulatedBeacon.frame(slots[0], slots[1], slots[2], slots[3], slots[4]),
			SimulatedBeacon.status(100, 200, 1024, 1, 2, 10, hwRevision));
	}

	@Before
	public void start() {
		MainActivityStartTest.enableNfc();
		// AsyncTasks run on the calling thread, so a tap's background work is done before idle()
		// runs the UI updates it posts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The looper is idled after onNewIntent so status views, toasts and the background are updated
	// before any assertion.
	void tap(Tag tag) {
		activity.onNewIntent(BeaconTags.tapIntent(tag));
		idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	// Selects the item that equals value; if none matches, the selection stays as it was without
	// failing, and idling lets the selection listeners run.
	void pick(int id, String value) {
		Spinner spinner = activity.findViewById(id);
		for(int i = 0; i < spinner.getCount(); i++)
			if(spinner.getItemAtPosition(i).equals(value))
				spinner.setSelection(i);
		idle();
	}

	// Switching without smooth scroll moves to the page at once, so its views can be set or read
	// right after idle().
	void page(int pager, int position) {
		((ViewPager) activity.findViewById(pager)).setCurrentItem(position, false);
		idle();
	}

	// Joins the view texts with "|" and no leading separator, so views showing "8", "5" and "30"
	// give "8|5|30".
	String texts(int... ids) {
		StringBuilder s = new StringBuilder();
		for(int id : ids)
			s.append(s.length() > 0 ? "|" : "").append(((TextView) activity.findViewById(id)).getText());
		return s.toString();
	}

	// Fixed order: power mode, MAC, tx power, calibrated tx power, advertising interval, active
	// slots, alias, accelerometer hardware.
	String general() {
		return texts(R.id.statusPowerModeText, R.id.statusMac, R.id.statusTxPower, R.id.statusCalibratedTxPower,
			R.id.statusAdvInterval, R.id.statusActiveSlots, R.id.statusAlias, R.id.statusAccHw);
	}

	int background() {
		// The session is a Fragment; the resource its root view's background was built from tells
		// GREEN from RED.
		return shadowOf(((Fragment) activity.nfcManager.session).getView().getBackground()).getCreatedFromResId();
	}

	String command() {
		return activity.nfcManager.request.getCommand();
	}

	// Requiring exactly one row first keeps findBeacon from passing on the default config it
	// returns for a missing row.
	BeaconConfig stored() {
		assertEquals(1, new BeaconRepository(activity).getAll().size());
		return new BeaconRepository(activity).findBeacon(ID);
	}

	@Test
	public void readStatusShowsAndStoresBeacon() {
		// This beacon has an all-zero ID and another key: its MAC shows on the status page, yet no
		// row is stored.
		tap(BeaconTags.tagFor(new SimulatedBeacon("00000000000000000000000000000000", "0A0B0C0D0E0F", "0123456789ABCDEF0123456789ABCDEF",
			"01", SimulatedBeacon.frame(UID, FREE, FREE, FREE, FREE), SimulatedBeacon.status(1, 1, 1, 1, 0, 0, 3))));
		assertEquals("0A:0B:0C:0D:0E:0F", texts(R.id.statusMac));
		assertTrue(new BeaconRepository(activity).getAll().isEmpty());

		// Firmware patch 10 and hardware revision 11 are sent as the hex bytes 0A and 0B.
		tap(BeaconTags.tagFor(beacon(KEY, "01", 0x0B, UID, URL, STAT, ACT, FREE)));
		assertEquals(GREEN, background());
		// UID slot first gives tx 0 and calibrated -20; four active slots, no alias yet ("N/A")
		// and an accelerometer ("Yes").
		assertEquals("On|A1:B2:C3:D4:E5:F6|0|-20|1000|1: UID 2: URL 3: STAT 4: ACT|N/A|Yes", general());
		assertEquals("ED D1 EB EA C0 4E 5D EF A0 17|00 00 00 A1 B2 C3|https://example.com/",
			texts(R.id.statusUidNameSpace, R.id.statusUidInstance, R.id.statusUrl));
		assertEquals("A1:B2:C3:D4:E5:F6", stored().mac);
		// Status page 2 shows the acceleration values and page 3 the activity values read from the
		// tapped beacon's slots.
		page(R.id.statusPager, 2);
		assertEquals("60|300|4|10", texts(R.id.statusAccRmsInterval, R.id.statusAccMinMaxInterval, R.id.statusAccFs, R.id.statusAccOdr));
		page(R.id.statusPager, 3);
		assertEquals("8|5|30", texts(R.id.statusActivityThs, R.id.statusActivityDebounce, R.id.statusActivityKeepActive));
	}

	@Test
	public void powerCommandsSwitchBeacon() {
		// Starts in power mode "04"; a Power on tap sets "01" and the command falls back to Read
		// status, and Power off sets "04" again.
		SimulatedBeacon b = beacon(KEY, "04", 3, UID, FREE, FREE, FREE, FREE);
		click(R.id.paramsPowerModeOn);
		tap(BeaconTags.tagFor(b));
		assertEquals("01", b.powerMode);
		assertEquals("On", texts(R.id.statusPowerModeText));
		assertEquals("Read status", command());
		click(R.id.paramsPowerModeOff);
		tap(BeaconTags.tagFor(b));
		assertEquals("04", b.powerMode);
		assertEquals("Off", texts(R.id.statusPowerModeText));
	}

	@Test
	public void writeConfigurationWritesVerifiedFrame() {
		// Never stored: the label's default frame (a UID slot) is the base, not the beacon's TLM slot.
		SimulatedBeacon b = beacon(KEY, "01", 3, UID, FREE, FREE, FREE, TLM);
		// Configure opens the params pager; pages 2 (acceleration), 3 (activity) and 0 (general)
		// are filled before the tap that performs the write.
		click(R.id.paramsConfigureToggle);
		page(R.id.paramsPager, 2);
		pick(R.id.paramsAccRmsIntervalSpinner, "60");
		pick(R.id.paramsAccMinMaxIntervalSpinner, "300");
		pick(R.id.paramsAccMeterOdrSpinner, "10");
		pick(R.id.paramsAccMeterFullScaleSpinner, "4");
		page(R.id.paramsPager, 3);
		type(R.id.paramsSetActivityThreshold, "8");
		page(R.id.paramsPager, 0);
		pick(R.id.paramsTxPowerSpinner, "-4");
		pick(R.id.paramsCalibratedTxPowerSpinner, "-20");
		pick(R.id.paramsAdvIntervalSpinner, "500");
		pick(R.id.paramsUrlSchemePrefixSpinner, "https://");
		type(R.id.paramsUrl, "example.com/");
		type(R.id.paramsAlias, "Dock 3");
		tap(BeaconTags.tagFor(b));

		assertEquals(GREEN, background());
		assertEquals("On|A1:B2:C3:D4:E5:F6|-4|-24|500|1: UID 2: ACT 3: STAT 4: URL|Dock 3|Yes", general());
		assertEquals("https://example.com/", texts(R.id.statusUrl));
		// Compares hex characters 72 through 103 of the frame the beacon now holds against the
		// expected written slot.
		assertEquals("f401fce4810a00040001000000000800", b.slotFrame.substring(72, 104));
		assertEquals("Read status", command());
		// The alias field is emptied after a write, while the alias itself is stored, as the next
		// tap shows.
		assertEquals("", texts(R.id.paramsAlias));
		assertEquals("60", stored().accRmsInterval);

		// A later read updates the row and keeps the stored alias.
		tap(BeaconTags.tagFor(beacon(KEY, "01", 3, UID, FREE, FREE, FREE, FREE)));
		// The new read has no URL slot, so the row's url becomes "N/A", while the alias written
		// earlier is kept.
		assertEquals("N/A", stored().url);
		assertEquals("Dock 3", stored().alias);
		assertEquals("Dock 3", texts(R.id.statusAlias));

		// The acceleration choices come back when the page is built again.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A freshly built activity shows the stored acceleration choices, in the order RMS
		// interval, min/max interval, ODR, full scale.
		click(R.id.paramsConfigureToggle);
		page(R.id.paramsPager, 2);
		StringBuilder chosen = new StringBuilder();
		for(int id : new int[]{R.id.paramsAccRmsIntervalSpinner, R.id.paramsAccMinMaxIntervalSpinner, R.id.paramsAccMeterOdrSpinner, R.id.paramsAccMeterFullScaleSpinner})
			chosen.append(((Spinner) activity.findViewById(id)).getSelectedItem()).append(" ");
		assertEquals("60 300 10 4 ", chosen.toString());
	}

	@Test
	public void writeToBeaconWithoutAccelerometerDropsAccValues() {
		// Revision 2 means no accelerometer; the first tap reads and stores this beacon, so the
		// write uses its stored frame as the base.
		SimulatedBeacon b = beacon(KEY, "01", 2, UID, TLM, FREE, FREE, FREE);
		tap(BeaconTags.tagFor(b));
		click(R.id.paramsConfigureToggle);
		page(R.id.paramsPager, 2);
		pick(R.id.paramsAccRmsIntervalSpinner, "60");
		page(R.id.paramsPager, 3);
		type(R.id.paramsSetActivityThreshold, "8");
		tap(BeaconTags.tagFor(b));
		// The write still goes ahead, with the acceleration and activity values dropped and a
		// toast saying so.
		assertEquals("Acc params removed from config", ShadowToast.getTextOfLatestToast());
		// The stored frame is the base: its TLM slot stays, no STAT or ACT slot is added.
		assertEquals("1: UID 2: TLM", texts(R.id.statusActiveSlots));
		assertEquals(GREEN, background());
	}

	@Test
	public void writeNotVerifiedWhenBeaconRefusesResponse() {
		// A key the beacon does not accept: its frame stays unchanged, the background turns red,
		// and the command falls back to Read status.
		SimulatedBeacon b = beacon("00112233445566778899AABBCCDDEEFF", "01", 3, UID, FREE, FREE, FREE, FREE);
		String frame = b.slotFrame;
		click(R.id.paramsConfigureToggle);
		tap(BeaconTags.tagFor(b));
		assertEquals(frame, b.slotFrame);
		assertEquals(RED, background());
		assertEquals("Read status", command());
	}

	@Test
	public void statusReportFromUrlSlotWithoutAccelerometer() {
		// Power mode "02" shows "Unknown"; with no UID slot the calibrated tx power is blank, and
		// STAT and ACT slots on hardware without an accelerometer each raise a warning toast.
		tap(BeaconTags.tagFor(beacon(KEY, "02", 2, URL, STAT, ACT, FREE, FREE)));
		assertEquals("Unknown|A1:B2:C3:D4:E5:F6|0||1000|1: URL 2: STAT 3: ACT|N/A|No", general());
		assertEquals("N/A|N/A|https://example.com/", texts(R.id.statusUidNameSpace, R.id.statusUidInstance, R.id.statusUrl));
		assertTrue(ShadowToast.showedToast("Warning! Activity configured for beacon with no accelerometer"));
		assertTrue(ShadowToast.showedToast("Warning! Acc statistics configured for beacon with no accelerometer"));
		assertEquals("No", stored().accelerometerHw);
	}

	@Test
	public void unknownBeaconAndShortTextAreAnsweredNotStored() {
		// An ID with no known key is answered "unlock key not found"; a second tap of the same tag
		// is answered "Config parsing error", and neither stores a row.
		SimulatedBeacon b = new SimulatedBeacon("11112222333344445555666677778888", "A1B2C3D4E5F6", KEY, "01",
			SimulatedBeacon.frame(UID, FREE, FREE, FREE, FREE), SimulatedBeacon.status(1, 1, 1, 1, 0, 0, 3));
		Tag tag = BeaconTags.tagFor(b);
		tap(tag);
		assertEquals("unlock key not found", b.record());
		tap(tag);
		assertEquals("Config parsing error", b.record());
		assertTrue(new BeaconRepository(activity).getAll().isEmpty());
	}

	@Test
	public void shortRepliesEndTheExchange() {
		// Two texts too short to be a full status each end their exchange; the third tap must
		// still read the real beacon normally.
		tap(BeaconTags.textTag("hi"));
		tap(BeaconTags.textTag("34040216" + ID + "0A0B0C0D0E0F" + "0".repeat(52)));
		tap(BeaconTags.tagFor(beacon(KEY, "01", 3, UID, FREE, FREE, FREE, FREE)));
		assertEquals("A1:B2:C3:D4:E5:F6", texts(R.id.statusMac));
	}

	@Test
	public void tagWithoutTextStopsScanAndTagDuringExchangeIsDropped() {
		// A tag without text ends with RED. The first power tap is not idled, so the second tap
		// arrives during its exchange and is dropped: only the first beacon is switched to "01".
		tap(BeaconTags.noTextTag());
		assertEquals(RED, background());
		click(R.id.paramsPowerModeOn);
		SimulatedBeacon first = beacon(KEY, "04", 3, UID, FREE, FREE, FREE, FREE);
		SimulatedBeacon second = new SimulatedBeacon("00000000000000000000000000000000", "0A0B0C0D0E0F", "0123456789ABCDEF0123456789ABCDEF",
			"04", SimulatedBeacon.frame(UID, FREE, FREE, FREE, FREE), SimulatedBeacon.status(1, 1, 1, 1, 0, 0, 3));
		activity.onNewIntent(BeaconTags.tapIntent(BeaconTags.tagFor(first)));
		tap(BeaconTags.tagFor(second));
		assertEquals("01", first.powerMode);
		assertEquals("04", second.powerMode);
	}

	@Test
	public void commandTogglesSelectOneCommand() {
		// The command toggles select one at a time: Configure shows the params pager and unchecks
		// the others, and any power toggle hides it again.
		ToggleButton on = activity.findViewById(R.id.paramsPowerModeOn);
		ToggleButton off = activity.findViewById(R.id.paramsPowerModeOff);
		ToggleButton configure = activity.findViewById(R.id.paramsConfigureToggle);
		View pager = activity.findViewById(R.id.paramsPager);
		click(R.id.paramsPowerModeOn);
		assertEquals("Turn beacon on", command());
		assertFalse(((ToggleButton) activity.findViewById(R.id.paramsReadStatusToggle)).isChecked());
		click(R.id.paramsConfigureToggle);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertFalse(on.isChecked());
		click(R.id.paramsPowerModeOff);
		assertEquals(View.INVISIBLE, pager.getVisibility());
		assertFalse(configure.isChecked());

		// A second tap marks the command active: it stays selected after an exchange.
		click(R.id.paramsPowerModeOff);
		// The second click checks the toggle, which keeps "Turn beacon off" selected after the
		// exchange; one more click goes back to Read status.
		assertTrue(off.isChecked());
		tap(BeaconTags.tagFor(beacon(KEY, "01", 3, UID, FREE, FREE, FREE, FREE)));
		assertEquals("Turn beacon off", command());
		click(R.id.paramsPowerModeOff);
		assertEquals("Read status", command());
	}
}
