/*
 * Starts MainActivity under Robolectric with the location and Bluetooth permissions and the
 * adapter state chosen per test, then reads the shadow LE scanner's active scans to see whether a
 * scan started and which filter it carries. A denied permission and a disabled adapter are moved
 * forward by calling onRequestPermissionsResult and by delivering an activity result by hand. The
 * last test calls the registered scan callback directly with a built result and records what
 * BeaconTracker listeners receive. The frame and result helpers come from BeaconFramesTest.
 */
package com.syvivik.cfx_viking_mobileconfigureapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.BeaconFramesTest.MAC;
import static unnamed.BeaconFramesTest.eddystone;
import static unnamed.BeaconFramesTest.frame;
import static unnamed.BeaconFramesTest.result;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BeaconTracker;

/** Bluetooth LE: the scan starts from MainActivity, and its results reach the listeners. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {
	/**
	 * The two permissions the activity asks for together; the same array is granted and compared
	 * with the request, so its order must match the request's order for the Arrays.asList equality
	 * to hold.
	 */
	private static final String[] BOTH = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH};
	/**
	 * Short names for grant results, so each int array reads as one result per entry of BOTH in
	 * the same order.
	 */
	private static final int Y = PackageManager.PERMISSION_GRANTED;
	private static final int N = PackageManager.PERMISSION_DENIED;

	/**
	 * NFC, permissions and adapter state are all set before setup(), because the first test finds
	 * a scan already running right after setup with no further calls.
	 */
	private static MainActivity start(boolean granted, boolean bluetoothOn) {
		MainActivityStartTest.enableNfc();
		if (granted)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * The scans started and not yet stopped on the default adapter's LE scanner; an empty list
	 * means no scan is running.
	 */
	private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
	}

	@Test
	public void withPermissionsAndBluetoothTheScanFiltersOnEddystone() {
		start(true, true);
		// Exactly one scan with exactly one filter, on the 0xFEAA service UUID; the lower-case
		// string here equals BluetoothScanController's upper-case constant because ParcelUuid
		// compares UUID values, not text.
		assertEquals(1, scans().size());
		List<ScanFilter> filters = scans().get(0).scanFilters();
		assertEquals(1, filters.size());
		assertEquals(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"), filters.get(0).getServiceUuid());
	}

	@Test
	public void withoutPermissionsTheScanWaitsForBothToBeGranted() {
		// The request uses code 1337; a result with one denial ({Y, N}) must leave no scan, and
		// only the all-granted result starts one.
		MainActivity activity = start(false, true);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1337, request.requestCode);
		assertEquals(Arrays.asList(BOTH), Arrays.asList(request.requestedPermissions));
		assertTrue(scans().isEmpty());
		activity.onRequestPermissionsResult(1337, BOTH, new int[]{Y, N});
		assertTrue(scans().isEmpty());
		activity.onRequestPermissionsResult(1337, BOTH, new int[]{Y, Y});
		assertEquals(1, scans().size());
	}

	@Test
	public void withBluetoothOffEnablingIsRequestedAndOkStartsTheScan() {
		// With the adapter off, the activity asks for ACTION_REQUEST_ENABLE with request code 42
		// and does not scan yet; the adapter is switched on before RESULT_OK arrives, matching the
		// state the system leaves after the user accepts.
		MainActivity activity = start(true, false);
		ShadowActivity.IntentForResult enable = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		assertEquals(42, enable.requestCode);
		assertTrue(scans().isEmpty());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
		assertEquals(1, scans().size());
	}

	@Test
	public void scanResultsReachTheListenersOfTheirMac() {
		MainActivity activity = start(true, true);
		final List<int[]> heard = new ArrayList<>();
		// Two listeners share one list: one for the result's MAC in lower case and one for another
		// address. Exactly one entry afterwards means only one listener was called, and its
		// address was written in lower case.
		activity.beaconScanner.addListener(listener(MAC.toLowerCase(), heard));
		activity.beaconScanner.addListener(listener("C4:7C:8D:0F:0F:0F", heard));
		// A result for MAC at RSSI -67 whose record lists the 16-bit service UUID FEAA (bytes 03
		// AA FE) and carries an Eddystone frame.
		ScanResult result = result(MAC, -67, new int[]{0x03, 0xAA, 0xFE}, eddystone(frame(0x00, 20)));
		ShadowBluetoothLeScanner.ScanParams scan = scans().get(0);
		// Calling the scan callback directly skips the scanner's own filtering, so the filter is
		// checked against the result first.
		assertTrue(scan.scanFilters().get(0).matches(result));
		// The listener timestamp is in whole seconds; taking a seconds reading before and after
		// the call lets the check pass even when the second changes during the call.
		long before = System.currentTimeMillis() / 1000;
		scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		long after = System.currentTimeMillis() / 1000;
		assertEquals(1, heard.size());
		assertEquals(-67, heard.get(0)[0]);
		assertTrue(before <= heard.get(0)[1] && heard.get(0)[1] <= after);
	}

	/**
	 * Appends {rssi, timestamp} to the shared list on each update; getAddress gives the address
	 * the tracker compares with the result's device.
	 */
	private static BeaconTracker.ScanListener listener(final String address, final List<int[]> heard) {
		return new BeaconTracker.ScanListener() {
			@Override
			public void onRssiUpdate(int rssi, int timestamp) {
				heard.add(new int[]{rssi, timestamp});
			}

			@Override
			public String getAddress() {
				return address;
			}
		};
	}
}
