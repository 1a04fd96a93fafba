/*
 * Joins MainActivity's screens end to end: Read status taps of one provisioned beacon store a row,
 * scan results for its MAC mark it as seen, and the tests then check the configured devices list,
 * the status buttons, the toolbar icons, the version popup and the details screen with its tabs.
 * Rows the NFC jobs cannot make, such as a second beacon or an alias, are written with SQL through
 * BeaconRepository. The list is looked up again after each change, because its rows are built on
 * demand from the stored data and the clock. Joda's clock is fixed in one test and set back to
 * system time after every test.
 */
package com.syvivik.cfx_viking_mobileconfigureapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.NfcRulesTest.TLM;
import static unnamed.NfcRulesTest.URL;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beacon.BeaconTags;
import beacon.ShadowBasicTagTechnology;
import beacon.ShadowNdef;
import beacon.SimulatedBeacon;
import unnamed.BeaconDetailsFragment;
import unnamed.BeaconRepository;

/** The screens as MainActivity joins them, fed by Read status taps of the beacon and by scan results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBasicTagTechnology.class, ShadowNdef.class})
public class ScreensTest {
	// The MAC of the beacon that read() taps and scan() reports, so stored rows and scan results
	// share one address.
	static final String MAC = "A1:B2:C3:D4:E5:F6";
	static final String FREE = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	// 36 zero hex digits used as filler inside the STAT and ACT slot payloads.
	static final String ZEROS = "000000000000000000000000000000000000";
	/** interval 1000, tx 0 (UID_TX_4: -4), calibrated -20 */
	static final String UID = "E80300EC00EDD1EBEAC04E5DEFA017000000A1B2C30000000000000000000011";
	static final String UID_TX_4 = "E803FCEC00EDD1EBEAC04E5DEFA017000000A1B2C30000000000000000000011";
	/** rms interval 60, min/max interval 30 */
	static final String STAT = "E80300EC800A0002003C001E00" + ZEROS + "10";
	/** threshold 32 */
	static final String ACT = "E80300EC810A00020001030005002000" + ZEROS.substring(6) + "06";
	// Rebuilt before each test with permissions granted and Bluetooth on.
	MainActivity activity;
	BluetoothAdapter bluetooth;

	@Before
	public void start() {
		MainActivityStartTest.enableNfc();
		// Both permissions granted and the adapter on, so setup starts the LE scan whose callbacks
		// scan() calls.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH);
		bluetooth = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(bluetooth).setEnabled(true);
		// AsyncTasks run inline, so a tap's exchange is over by the time idle() runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void systemClock() {
		// Restores the system clock so a fixed time from the row colour test does not leak into
		// later tests.
		DateTimeUtils.setCurrentMillisSystem();
	}

	/** A Read status tap of the provisioned beacon; an odd hardware revision has an accelerometer. */
	void read(String slot0, String slot1, String slot2, int hwRevision) {
		// Always the same ID, MAC and key, so repeated reads update the one stored row instead of
		// adding rows.
		SimulatedBeacon beacon = new SimulatedBeacon("5A1E2B3C4D5E6F708192A3B4C5D6E7F8", "A1B2C3D4E5F6", "8F3C2A9D1E7B4C6A5D0E9F8B7A6C5D4E", "01",
			SimulatedBeacon.frame(slot0, slot1, slot2, FREE, FREE), SimulatedBeacon.status(1, 2, 3, 1, 0, 0, hwRevision));
		activity.onNewIntent(BeaconTags.tapIntent(BeaconTags.tagFor(beacon)));
		idle();
	}

	void scan(int rssi) {
		// The record is one AD structure: length 3, type 3 (complete list of 16-bit service
		// UUIDs), then AA FE, which is 0xFEAA in little-endian order; it is passed to every
		// registered scan callback.
		ScanResult result = new ScanResult(bluetooth.getRemoteDevice(MAC), ScanRecord.parseFromBytes(new byte[]{3, 3, (byte) 0xAA, (byte) 0xFE}), rssi, 0);
		for(ScanCallback callback : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks())
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListView list() {
		return activity.findViewById(R.id.configuredDevicesList);
	}

	View row(int position) {
		// A null convertView makes the adapter build a fresh row from the current data and clock,
		// so colours and texts are read as of now.
		return list().getAdapter().getView(position, null, list());
	}

	void tapRow(int position) {
		shadowOf(list()).performItemClick(position);
		idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	int icon(int index) {
		// The drawable resource the toolbar item's icon was created from, used to tell selected
		// from not-selected icons.
		return shadowOf(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(index).getIcon()).getCreatedFromResId();
	}

	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The details screen over the main screen, or null. */
	Fragment details() {
		// The details fragment is added to android.R.id.content, above the main layout, so null
		// means it is closed.
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	String detailsMac() {
		assertTrue(details() instanceof BeaconDetailsFragment);
		return details().getArguments().getString("mac");
	}

	// A tap on the details toolbar must remove the fragment.
	void closeDetails() {
		click(R.id.beacon_details_toolbar);
		assertNull(details());
	}

	List<String> tabs() {
		PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.detailsPager)).getAdapter();
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < adapter.getCount(); i++)
			titles.add(adapter.getPageTitle(i).toString());
		return titles;
	}

	/** Changes the stored beacons where the NFC jobs cannot: one provisioned beacon, no alias on Read status. */
	void sql(String statement, Object... args) {
		// Uses the same helper and database file as the app, and closes the handle after each
		// statement.
		SQLiteDatabase database = new BeaconRepository(activity).getWritableDatabase();
		database.execSQL(statement, args);
		database.close();
	}

	/** Stores a copy of the stored beacon under another MAC. */
	void storeCopy(String mac) {
		// Duplicates every row; with exactly one stored row beforehand, the copy gets rowid 2,
		// which the UPDATE then targets.
		sql("INSERT INTO devices SELECT * FROM devices");
		sql("UPDATE devices SET mac = ? WHERE rowid = 2", mac);
	}

	@Test
	public void listAndHomeIconsShowTheirPagesAndSwapSelectedIcons() {
		read(UID, FREE, FREE, 3);
		ViewPager pager = activity.findViewById(R.id.pager);
		// The list icon shows page 1 with one row for the stored beacon and swaps to its selected
		// icon while the home icon turns to not selected.
		click(R.id.action_configured_devices);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.ic_list_selected, icon(2));
		assertEquals(R.drawable.ic_home_not_selected, icon(1));
		assertEquals(1, list().getCount());
		click(R.id.action_params_and_status);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.ic_list_not_selected, icon(2));
		assertEquals(R.drawable.ic_home_selected, icon(1));
	}

	@Test
	public void logoShowsVersionNameInPopupThatATouchDismisses() throws Exception {
		click(R.id.beacon_logo);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, text(popup.getContentView(), R.id.versionPopUpVersion));
		// A touch on the popup's content dismisses it.
		popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(popup.isShowing());
	}

	@Test
	public void statusButtonsCopyConfigurationAndOpenDetailsOfMatchedBeacon() {
		// The buttons start hidden; after two reads the second read finds the beacon the first one
		// stored, and the buttons show.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.statusTableButtons).getVisibility());
		read(UID, FREE, FREE, 3);
		read(UID, FREE, FREE, 3);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.statusTableButtons).getVisibility());
		click(R.id.statusExportStatus);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The export button copies the stored row's JSON to the clipboard and confirms with a
		// toast.
		assertEquals(new BeaconRepository(activity).getAll().get(0).toJson(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Data copied to clipboard", ShadowToast.getTextOfLatestToast());
		click(R.id.statusGoToDetails);
		assertEquals(MAC, detailsMac());
		assertEquals(MAC, text(R.id.infoMac));

		// A beacon that matches no stored one takes the buttons away again.
		closeDetails();
		// A tap of a beacon with another ID and MAC shows that MAC but hides the buttons again.
		activity.onNewIntent(BeaconTags.tapIntent(BeaconTags.tagFor(new SimulatedBeacon("0".repeat(32), "0A0B0C0D0E0F", "0123456789ABCDEF0123456789ABCDEF", "01",
			SimulatedBeacon.frame(UID, FREE, FREE, FREE, FREE), SimulatedBeacon.status(1, 2, 3, 1, 0, 0, 3)))));
		idle();
		assertEquals("0A:0B:0C:0D:0E:0F", text(R.id.statusMac));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.statusTableButtons).getVisibility());
	}

	@Test
	public void configuredDevicesListRowsOpenDetailsAndGoToLast() {
		// With no stored beacons, Go to last only shows a toast and opens no details.
		click(R.id.action_configured_devices);
		click(R.id.configuredDevicesGoToLast);
		assertEquals("No items in list", ShadowToast.getTextOfLatestToast());
		assertNull(details());

		read(UID, FREE, FREE, 3);
		storeCopy("11:22:33:44:55:66");
		click(R.id.action_params_and_status);
		click(R.id.action_configured_devices);
		// Only MAC has just been seen: its row is green with RSSI -60, while the copy, never seen,
		// stays red.
		scan(-60);
		View row = row(0);
		assertEquals("ED D1 EB EA C0 4E 5D EF A0 17", text(row, R.id.configuredDevicesUidNameSpace));
		assertEquals("00 00 00 A1 B2 C3", text(row, R.id.configuredDevicesUidInstance));
		assertEquals("0", text(row, R.id.configuredDevicesTxPower));
		assertEquals("-20", text(row, R.id.configuredDevicesCalibratedTxPower));
		assertEquals("-60", text(row, R.id.configuredDevicesRssi));
		assertEquals("", text(row, R.id.configuredDevicesAlias));
		assertEquals(MAC, text(row, R.id.configuredDevicesMac));
		assertEquals(R.drawable.rectangle_translucent_green, background(row));
		assertEquals(R.drawable.rectangle_translucent_red, background(row(1)));

		// Go to last opens the beacon most recently opened: first MAC, then, after row 1 was
		// tapped, the copy.
		click(R.id.configuredDevicesGoToLast);
		assertEquals(MAC, detailsMac());
		closeDetails();
		tapRow(1);
		assertEquals("11:22:33:44:55:66", detailsMac());
		closeDetails();
		click(R.id.configuredDevicesGoToLast);
		assertEquals("11:22:33:44:55:66", detailsMac());
	}

	@Test
	public void detailsShowTabsAndStoredValuesTitledByAliasOrMacAndCloseOnToolbarTap() {
		read(UID, STAT, ACT, 3);
		click(R.id.action_configured_devices);
		tapRow(0);
		assertEquals(Arrays.asList("Info", "RSSI", "Acceleration", "Activity"), tabs());
		assertEquals(MAC, text(R.id.infoMac));
		assertEquals("0", text(R.id.infoTxPower));
		assertEquals("1000", text(R.id.infoAdvInterval));
		assertEquals("60", text(R.id.infoAccRms));
		assertEquals("32", text(R.id.infoActivityThs));
		Toolbar toolbar = activity.findViewById(R.id.beacon_details_toolbar);
		assertEquals(MAC, ((TextView) toolbar.getChildAt(0)).getText().toString());
		closeDetails();

		// With an alias set, the details toolbar title shows the alias instead of the MAC.
		sql("UPDATE devices SET alias = 'Door'");
		tapRow(0);
		toolbar = activity.findViewById(R.id.beacon_details_toolbar);
		assertEquals("Door", ((TextView) toolbar.getChildAt(0)).getText().toString());
	}

	@Test
	public void detailsOfBeaconWithoutUidSlotShowNotAvailableNamespaceAndInstance() {
		// With no UID slot, namespace and instance show "N/A" while the URL slot still fills the
		// URL.
		read(URL, TLM, FREE, 3);
		click(R.id.action_configured_devices);
		tapRow(0);
		assertEquals("N/A", text(R.id.infoUidNameSpace));
		assertEquals("N/A", text(R.id.infoUidInstance));
		assertEquals("https://example.com/", text(R.id.infoUrl));
	}

	@Test
	public void listPageUpdatesKnownMacsInPlaceAndAppendsNewOnes() {
		read(UID, FREE, FREE, 3);
		click(R.id.action_configured_devices);
		assertEquals("0", text(row(0), R.id.configuredDevicesTxPower));
		// A second read with another tx power changes the same row; after reopening the list, row
		// 0 keeps its place with "-4" and the copy is added as row 1.
		read(UID_TX_4, FREE, FREE, 3);
		storeCopy("11:22:33:44:55:66");
		click(R.id.action_params_and_status);
		click(R.id.action_configured_devices);
		assertEquals(2, list().getCount());
		assertEquals(MAC, text(row(0), R.id.configuredDevicesMac));
		assertEquals("-4", text(row(0), R.id.configuredDevicesTxPower));
		assertEquals("11:22:33:44:55:66", text(row(1), R.id.configuredDevicesMac));
	}

	@Test
	public void rowIsGreenUpToFiveSecondsAfterLastSeenAndRedBeforeOrLater() {
		// Time fixed at 1000000000 ms: the row is red before any scan, green 5999 ms after the
		// scan and red at 6000 ms, which fits a limit of five whole seconds.
		DateTimeUtils.setCurrentMillisFixed(1000000000L);
		read(UID, FREE, FREE, 3);
		click(R.id.action_configured_devices);
		assertEquals(R.drawable.rectangle_translucent_red, background(row(0)));
		scan(-70);
		DateTimeUtils.setCurrentMillisFixed(1000005999L);
		assertEquals(R.drawable.rectangle_translucent_green, background(row(0)));
		DateTimeUtils.setCurrentMillisFixed(1000006000L);
		assertEquals(R.drawable.rectangle_translucent_red, background(row(0)));
	}

	List<String> tabsFor(String slot1, String slot2, int hwRevision) {
		// Each call reads again into the same row, opens its details, collects the tab titles and
		// closes details, so the next call starts from the main screen.
		read(UID, slot1, slot2, hwRevision);
		click(R.id.action_configured_devices);
		tapRow(0);
		List<String> tabs = tabs();
		closeDetails();
		return tabs;
	}

	@Test
	public void accelerationAndActivityTabsNeedAccelerometerAndAKnownIntervalOrThreshold() {
		// Hardware revision 2 gives only Info and RSSI even with STAT and ACT slots; with revision
		// 3 a STAT slot adds Acceleration and an ACT slot adds Activity.
		assertEquals(Arrays.asList("Info", "RSSI"), tabsFor(STAT, ACT, 2));
		assertEquals(Arrays.asList("Info", "RSSI", "Acceleration"), tabsFor(STAT, FREE, 3));
		assertEquals(Arrays.asList("Info", "RSSI", "Activity"), tabsFor(ACT, FREE, 3));
	}
}
