/*
 * Drives the whole MainActivity under Robolectric: a simulated NFC tap stores a beacon, the device
 * list opens its details pager, and hand-built scan results are pushed to every registered LE scan
 * callback. Each test then checks one view: the RSSI chart, the acceleration charts, the activity
 * list backed by ActivityLogDatabase, or the device list's timer. The Joda clock and default zone
 * are pinned before each test and restored after, and tests move the fixed clock to age a sighting
 * or to stamp a later save. Anything that posts to the main looper only shows after idle runs it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.syvivik.cfx_viking_mobileconfigureapp.MainActivity;
import com.syvivik.cfx_viking_mobileconfigureapp.MainActivityStartTest;
import com.syvivik.cfx_viking_mobileconfigureapp.R;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Timer;
import java.util.TimerTask;

import beacon.BeaconTags;
import beacon.ShadowBasicTagTechnology;
import beacon.ShadowNdef;
import beacon.SimulatedBeacon;

/** The live views of a beacon stored by a Read status tap, fed by scan results: the details screen's tabs and the device list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBasicTagTechnology.class, ShadowNdef.class})
public class LiveDetailsTest {
	static final String MAC = "A1:B2:C3:D4:E5:F6";
	static final String OTHER = "11:22:33:44:55:66";
	static final long NOW = 1700000000000L; // 14.11.2023 22:13:20 UTC
	// Set only by tests that build the activity; freeClock tears it down when it is not null.
	ActivityController<MainActivity> controller;
	MainActivity activity;
	DateTimeZone zone;

	@Before
	public void fixClock() {
		// The previous default zone is saved so freeClock can put it back for later tests.
		zone = DateTimeZone.getDefault();
		DateTimeZone.setDefault(DateTimeZone.UTC);
		DateTimeUtils.setCurrentMillisFixed(NOW);
	}

	@After
	public void freeClock() {
		// Destroying the activity here ends its timers and scan listeners before the clock is
		// released.
		if(controller != null)
			controller.pause().stop().destroy();
		DateTimeUtils.setCurrentMillisSystem();
		DateTimeZone.setDefault(zone);
	}

	static void idle() {
		// Runs the tasks queued on the main looper; UI updates posted by timers and tab changes
		// stay pending until this is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a beacon with accelerometer, STAT and ACT slots by a Read status tap and opens its row of the list. */
	ViewPager openDetails() {
		MainActivityStartTest.enableNfc();
		// Location and Bluetooth permissions plus an enabled adapter let the activity register its
		// LE scan callbacks, which scan feeds.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Background tasks run at once on the calling thread, so the tap's read finishes before
		// the next step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		String free = "F".repeat(64);
		SimulatedBeacon beacon = new SimulatedBeacon("5A1E2B3C4D5E6F708192A3B4C5D6E7F8", "A1B2C3D4E5F6", "8F3C2A9D1E7B4C6A5D0E9F8B7A6C5D4E", "01",
			SimulatedBeacon.frame("e803fcf800" + "0".repeat(54), "e80300008064000200" + "0a000a00" + "0".repeat(36) + "10",
				"e80300008164000200" + "01010001000500" + "0".repeat(30) + "06", free, free),
			SimulatedBeacon.status(100, 200, 0, 1, 2, 3, 1));
		activity.onNewIntent(BeaconTags.tapIntent(BeaconTags.tagFor(beacon)));
		idle();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		((ListView) activity.findViewById(R.id.configuredDevicesList)).performItemClick(null, 0, 0);
		idle();
		return activity.findViewById(R.id.detailsPager);
	}

	/** An Eddystone advertisement of the given service data, as the scan reports it. */
	void scan(String mac, byte... serviceData) {
		// An 11-byte header ahead of the service data; e.g. 18 bytes of data give a 29-byte
		// record.
		byte[] record = new byte[11 + serviceData.length];
		// Flags, the UUID list with 0xFEAA, then the service-data header whose length counts the
		// type byte, the two UUID bytes and the data, 21 for 18 bytes.
		System.arraycopy(new byte[]{2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, (byte) (3 + serviceData.length), 0x16, (byte) 0xAA, (byte) 0xFE}, 0, record, 0, 11);
		System.arraycopy(serviceData, 0, record, 11, serviceData.length);
		BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
		// The RSSI is always -61, the value the chart tests expect.
		ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -61, 0);
		// Each registered callback receives the result, so each listener of the scanner sees it.
		for(ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
			callback.onScanResult(1, result);
	}

	/** A 0x80 frame: the counters byte, then x, y, z min/max and RMS as little-endian shorts. */
	static byte[] acc(int... v) {
		byte[] frame = new byte[16];
		frame[0] = (byte) 0x80;
		// The counters byte is fixed, so two calls with equal values build identical frames, which
		// the repeat filter drops.
		frame[1] = 0x11;
		for(int i = 0; i < 7; i++) {
			// Each value is written low byte first; e.g. -300 gives 0xD4 then 0xFE. Fewer than
			// seven values throws ArrayIndexOutOfBoundsException.
			frame[2 + 2 * i] = (byte) v[i];
			frame[3 + 2 * i] = (byte) (v[i] >> 8);
		}
		return frame;
	}

	@Test
	public void rssiTabPlotsTheLastRssiEachSecondWhileFreshAndStopsWhenLeft() throws Exception {
		ViewPager details = openDetails();
		// leaving the app and coming back keeps the tab plotting
		controller.pause().stop().restart().resume();
		idle();
		// Counted after the resume, so the later check shows that leaving the tab removes exactly
		// one listener.
		int listeners = activity.beaconScanner.listeners.size();
		LineData data = ((LineChart) activity.findViewById(R.id.details_rssi_chart)).getData();
		scan(MAC, new byte[18]);
		// Waits past one tick of the chart timer.
		Thread.sleep(1100);
		// the timer only posts: the chart changes on the main thread
		assertEquals(0, data.getEntryCount());
		// Polls for at most about three seconds, idling so the posted update can run.
		for(int i = 0; i < 150 && data.getEntryCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(-61f, data.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
		// two seconds after the last sighting the beacon is no longer plotted
		DateTimeUtils.setCurrentMillisFixed(NOW + 2000);
		idle();
		int plotted = data.getEntryCount();
		Thread.sleep(1100);
		idle();
		assertEquals(plotted, data.getEntryCount());

		details.setCurrentItem(3, false);
		idle();
		assertEquals(listeners - 1, activity.beaconScanner.listeners.size());
		// Fresh again, yet nothing is plotted, because the listener was removed when the tab was
		// left.
		DateTimeUtils.setCurrentMillisFixed(NOW);
		Thread.sleep(1100);
		idle();
		assertEquals(plotted, data.getEntryCount());
	}

	@Test
	public void deviceListRedrawTimerEndsWithTheList() {
		activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		// The timer of the list adapter on page 1 of the main pager.
		Timer timer = ((ConfiguredDevicesFragment) ((FragmentListPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(1)).adapter.timer;
		controller.pause().stop().destroy();
		// Cleared so freeClock does not destroy the activity a second time.
		controller = null;
		// A java.util.Timer that has been cancelled throws IllegalStateException on schedule,
		// which shows the list's teardown cancelled it.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	@Test
	public void accelerationTabAddsEachNewFrameOfThisBeaconToTheSixMinMaxSetsAndRms() {
		ViewPager details = openDetails();
		details.setCurrentItem(2, false);
		idle();
		LineData minMax = ((LineChart) activity.findViewById(R.id.acceleration_min_max_chart)).getData();
		LineData rms = ((LineChart) activity.findViewById(R.id.acceleration_rms_chart)).getData();
		scan(MAC, acc(-300, 300, -200, 200, -100, 100, 500));
		// An identical repeat, and a frame from another address, each add nothing, which the
		// counts of six and one below confirm.
		scan(MAC, acc(-300, 300, -200, 200, -100, 100, 500));
		scan(OTHER, acc(1, 2, 3, 4, 5, 6, 7));
		assertEquals(6, minMax.getDataSetCount());
		float[] values = new float[6];
		for(int i = 0; i < 6; i++)
			values[i] = minMax.getDataSetByIndex(i).getEntryForIndex(0).getY();
		assertArrayEquals(new float[]{-300, 300, -200, 200, -100, 100}, values, 0f);
		assertEquals(6, minMax.getEntryCount());
		assertEquals(500f, rms.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
		assertEquals(1, rms.getEntryCount());
		scan(MAC, acc(-1, 1, -2, 2, -3, 3, 4));
		// A frame with new values adds one entry to each of the six sets; the x of the new entries
		// is their index, 1.
		assertEquals(12, minMax.getEntryCount());
		assertEquals(1f, minMax.getDataSetByIndex(5).getEntryForIndex(1).getX(), 0f);
		assertEquals(2, rms.getDataSetByIndex(0).getEntryCount());
	}

	/** Counter, delta and time as the list shows row i. */
	static String row(ListView list, int i) {
		// A fresh view is built each time, so the text reflects the adapter's current data.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.detailsActivityCounter)).getText() + " "
			+ ((TextView) row.findViewById(R.id.detailsActivityDelta)).getText() + " "
			+ ((TextView) row.findViewById(R.id.detailsActivityTimestamp)).getText();
	}

	static int startColour(View tab) {
		// The first colour of the gradient behind the list, which follows the beacon's activity
		// state.
		return ((GradientDrawable) tab.getBackground()).getColors()[0];
	}

	@Test
	public void activityTabShowsTheStateAndSaveLogsTheLastCounter() {
		ViewPager details = openDetails();
		details.setCurrentItem(3, false);
		idle();
		ListView list = activity.findViewById(R.id.detailsActivityList);
		View save = activity.findViewById(R.id.beaconActivitySave);
		// Saving before any reading has been heard logs nothing.
		save.performClick();
		assertEquals(0, list.getAdapter().getCount());

		scan(MAC, new byte[]{(byte) 0x81, 100, 0, 0, 0, 1});
		assertEquals(0x8066BB6A, startColour((View) list.getParent()));
		save.performClick();
		scan(MAC, new byte[]{(byte) 0x81, (byte) 130, 0, 0, 0, 0});
		assertEquals(0x8081D4FA, startColour((View) list.getParent()));
		// One hour later, so the two rows are stamped 22:13 and 23:13 UTC.
		DateTimeUtils.setCurrentMillisFixed(NOW + 3600000);
		save.performClick();
		assertEquals(2, list.getAdapter().getCount());
		// Newest first; the delta is 130 - 100 = 30, and the oldest row has no earlier counter, so
		// it shows N/A.
		assertEquals("130 30 14.11.2023 23:13", row(list, 0));
		assertEquals("100 N/A 14.11.2023 22:13", row(list, 1));
		// the counter is unsigned: 0x80000000 and up is logged as it is
		scan(MAC, new byte[]{(byte) 0x81, 0, 0, 0, (byte) 0x80, 1});
		save.performClick();
		assertEquals("2147483648 2147483518 14.11.2023 23:13", row(list, 0));

		details.setCurrentItem(0, false);
		idle();
		// Leaving the tab clears the callback this tab installed.
		assertNull(activity.beaconScanner.activityParser.callback);
	}

	@Test
	public void storedRowsListNewestFirstWithDeltasAndClearDeletesOnlyThisMac() {
		// Rows are written straight into the entries table before the activity opens, so the tab
		// must load them from storage.
		SQLiteDatabase db = new ActivityLogDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
		String[][] rows = {{MAC, "1709629530", "100"}, {OTHER, "1709674800", "7"}, {MAC, "1709674800", "130"}, {MAC, "1709712059", "125"}};
		for(String[] r : rows) {
			ContentValues values = new ContentValues();
			values.put("mac", r[0]);
			values.put("timestamp", r[1]);
			values.put("counter", r[2]);
			db.insert("entries", null, values);
		}
		// Closed before openDetails so the activity's own helper opens the database by itself.
		db.close();
		ViewPager details = openDetails();
		details.setCurrentItem(3, false);
		idle();
		ListView list = activity.findViewById(R.id.detailsActivityList);
		assertEquals(3, list.getAdapter().getCount());
		// A falling counter gives a negative delta, 125 - 130 = -5, with no wraparound; the row
		// from the other address is not listed.
		assertEquals("125 -5 06.03.2024 08:00", row(list, 0));
		assertEquals("130 30 05.03.2024 21:40", row(list, 1));
		assertEquals("100 N/A 05.03.2024 09:05", row(list, 2));

		activity.findViewById(R.id.beaconActivityClear).performClick();
		assertEquals(0, list.getAdapter().getCount());
		ActivityLogDatabase log = new ActivityLogDatabase(activity);
		assertTrue(log.getEntriesForMac(MAC).isEmpty());
		// Clear removed only this MAC's three rows; the other address keeps its one.
		assertEquals(1, log.getEntriesForMac(OTHER).size());

		// a callback another tab has taken over stays when this tab is left
		DeviceRecordParser.ParseCallback taken = packet -> { };
		// Installed after the tab set its own, so leaving the tab must not clear it.
		activity.beaconScanner.activityParser.callback = taken;
		details.setCurrentItem(0, false);
		idle();
		assertSame(taken, activity.beaconScanner.activityParser.callback);
	}
}
