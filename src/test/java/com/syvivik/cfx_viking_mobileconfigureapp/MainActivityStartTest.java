/*
 * Builds MainActivity through Robolectric's full setup and checks the first screen: a three-item
 * toolbar menu, a two-page pager holding HomeFragment then ConfiguredDevicesFragment, the status
 * and params views with Read status selected and the params pager hidden, and NFC foreground
 * dispatch switched on for the activity and off again when it pauses. A second case has no NFC
 * hardware, so the default adapter is null, and only requires that startup and pause finish.
 * enableNfc is also called by the other test classes and must run before the activity is built.
 */
package com.syvivik.cfx_viking_mobileconfigureapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import unnamed.ConfiguredDevicesFragment;
import unnamed.HomeFragment;

/** The start: Robolectric creates MainActivity as a launcher would (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	/** Turns on the NFC hardware that MainActivity asks the adapter of. */
	public static void enableNfc() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	@Test
	public void startShowsToolbarCommandsStatusAndDeviceList() {
		enableNfc();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertNotNull(toolbar.getNavigationIcon());
		Menu menu = toolbar.getMenu();
		// Menu order is logo, then params and status, then configured devices; ScreensTest reads
		// the icons at indexes 1 and 2 by this order.
		assertEquals(3, menu.size());
		assertEquals(R.id.beacon_logo, menu.getItem(0).getItemId());
		assertEquals(R.id.action_params_and_status, menu.getItem(1).getItemId());
		assertEquals(R.id.action_configured_devices, menu.getItem(2).getItemId());

		ViewPager pager = activity.findViewById(R.id.pager);
		// Page 0 is the params and status screen, page 1 the configured devices list; the toolbar
		// icons switch between them.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof HomeFragment);
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof ConfiguredDevicesFragment);
		assertTrue(((ToggleButton) activity.findViewById(R.id.paramsReadStatusToggle)).isChecked());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.paramsPager).getVisibility());
		assertNotNull(activity.findViewById(R.id.paramsPowerModeOn));
		assertNotNull(activity.findViewById(R.id.paramsPowerModeOff));
		assertNotNull(activity.findViewById(R.id.paramsConfigureToggle));
		assertNotNull(activity.findViewById(R.id.statusPager));

		pager.setCurrentItem(1);
		// Idling the main looper runs the pending pager and fragment work, so the list view exists
		// before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.configuredDevicesList));

		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		// Foreground dispatch is enabled for this activity with ACTION_TECH_DISCOVERED as the
		// first filter, and pausing disables it for the same activity.
		assertEquals(activity, nfc.getEnabledActivity());
		assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, nfc.getFilters()[0].getAction(0));
		controller.pause();
		assertEquals(activity, nfc.getDisabledActivity());
	}

	@Test
	public void startsAndPausesWithoutNfcHardware() {
		// Without hardware the default adapter is null; the test passes as long as setup and pause
		// throw nothing and the status pager is built.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(NfcAdapter.getDefaultAdapter(controller.get()));
		assertNotNull(controller.get().findViewById(R.id.statusPager));
		controller.pause();
	}
}
