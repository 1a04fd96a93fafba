/*
 * Hosts a two-page pager of home and configured-devices fragments, starts the beacon scan once
 * location and Bluetooth permissions are granted, and passes NFC tags to the beacon NFC manager.
 * onCreate builds the foreground-dispatch objects that onResume enables and onPause disables. Tags
 * then arrive through onNewIntent, which starts an NfcTask only for Ndef-capable tags while the
 * manager is not busy. Toolbar items and page swipes keep the pager position and the menu's
 * selected icons in step, and the logo item shows a popup with the installed version name.
 */
package com.syvivik.cfx_viking_mobileconfigureapp;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.BeaconConfig;
import unnamed.BeaconDataLookup;
import unnamed.BeaconNfcManager;
import unnamed.BeaconTracker;
import unnamed.ConfiguredDevicesFragment;
import unnamed.FragmentListPagerAdapter;
import unnamed.HomeFragment;

public class MainActivity extends AppCompatActivity {
	public BeaconTracker beaconScanner;
	public BeaconNfcManager nfcManager;
	private Menu optionsMenu;
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	private ViewPager viewPager;
	private FragmentListPagerAdapter pagerAdapter;

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent){
		// Only request code 42 is handled, and it restarts scanning only when the launched
		// activity returns RESULT_OK; any other code or result does nothing.
		switch (requestCode){
			case 42: {
				//TODO Add a waiting spinner
				if(responseCode == RESULT_OK){
					beaconScanner.startScan();
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// FLAG_ACTIVITY_SINGLE_TOP makes dispatched tag intents reach this running instance
		// through onNewIntent rather than starting a new activity.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// Only TECH_DISCOVERED is filtered here; together with techLists in onResume, dispatch
		// covers NfcA tags.
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		intentFilters = new IntentFilter[]{filter};

		BeaconDataLookup lookup = new BeaconDataLookup(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		getDelegate().setSupportActionBar(toolbar);
		ActionBar bar = getDelegate().getSupportActionBar();
		if(bar!=null) {
			bar.setDisplayShowTitleEnabled(false);
			toolbar.setNavigationIcon(R.mipmap.ic_syvivik_logo);
		}

		nfcManager = new BeaconNfcManager(this, lookup);

		// Page order matters: index 0 is the home fragment and index 1 the configured-devices
		// list, which onOptionsItemSelected relies on when calling setCurrentItem.
		List<Fragment> fragments = new Vector<>();
		fragments.add(Fragment.instantiate(this, HomeFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, ConfiguredDevicesFragment.class.getName()));
		pagerAdapter = new FragmentListPagerAdapter(super.getSupportFragmentManager(), fragments);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		// The tracker must exist before the permission check below, because startScan may be
		// called immediately.
		beaconScanner = new BeaconTracker(this);

		//Check for permissions
		int permissionFineLocation;
		int permissionBluetooth;

		//Check if MainActivity has all permissions granted
		permissionFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		permissionBluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);

		// Scanning starts only if both checks pass. Otherwise both permissions are requested with
		// permissionRequestCode, and the scan is started from onRequestPermissionsResult. Those
		// fields are declared further down, but instance initializers run before onCreate, so they
		// are already set.
		if ((permissionFineLocation == PackageManager.PERMISSION_GRANTED) && (permissionBluetooth == PackageManager.PERMISSION_GRANTED)) {
			//No extra permissions necessary
			//Start scanning
			beaconScanner.startScan();
		} else {
			//Propt user to grant permissions
			ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
		}

		//Add listener for view pager which updates ConfDevices list when swiped there and changes nav icons
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				// The adapter's fragment at the selected position decides which branch runs; other
				// fragment types change nothing.
				Fragment front = pagerAdapter.getItem(position);
				if(front instanceof ConfiguredDevicesFragment){
					ConfiguredDevicesFragment confFrag = (ConfiguredDevicesFragment) front;
					// Merges the stored devices into the list adapter by MAC. Unknown MACs are
					// appended, and known ones replace every matching row. Example: if the adapter
					// holds A and B and the store returns B and C, then C is appended, B's row is
					// replaced by the stored B, and A stays.
					confFrag.devices = confFrag.store.getAll();

					ArrayList<String> deviceListMacs = new ArrayList<>();
					for(int i=0; i<confFrag.adapter.getCount(); i++){
						deviceListMacs.add(((BeaconConfig) confFrag.adapter.getItem(i)).mac);
					}

					for (BeaconConfig conf : confFrag.devices) {
						if(!deviceListMacs.contains(conf.mac)){
							confFrag.adapter.addDevice(conf);
						}else{
							//TODO UPDATE OTHER PROPERTIES
							for(int i=0; i<confFrag.adapter.getCount(); i++) {
								if(((BeaconConfig) confFrag.adapter.getItem(i)).mac.equalsIgnoreCase(conf.mac)){
									confFrag.adapter.setDevice(conf, i);
								}
							}
						}
					}

					((ListView) confFrag.rootView.findViewById(R.id.configuredDevicesList)).setAdapter(confFrag.adapter);
					// Menu indices 2 and 1 hold the list and home icons, in the order given by
					// R.menu.toolbar. optionsMenu is only set once onCreateOptionsMenu has run.
					optionsMenu.getItem(2).setIcon(R.drawable.ic_list_selected);
					optionsMenu.getItem(1).setIcon(R.drawable.ic_home_not_selected);
				}else if(front instanceof HomeFragment){
					optionsMenu.getItem(2).setIcon(R.drawable.ic_list_not_selected);
					optionsMenu.getItem(1).setIcon(R.drawable.ic_home_selected);
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.toolbar, menu);
		// Kept so the page listener and item handler can swap icons later.
		optionsMenu = menu;
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();

		boolean supportedTech = false;
		// NDEF_DISCOVERED is accepted outright. TECH_DISCOVERED is accepted only if the tag's tech
		// list contains the Ndef class name, and any other action is ignored.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			supportedTech = true;
		}
		else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String[] techList = tag.getTechList();

			String desiredClass = Ndef.class.getName();
			for (String s: techList) {
				if (desiredClass.equals(s)) {
					supportedTech = true;
					break;
				}
			}
		}

		if (supportedTech) {
			// While the manager is busy, a new tag is only logged and dropped, so two NFC tasks
			// never start from here at once.
			if(nfcManager.busy){
				Log.d("BeaconNFCManager", "Wrong IO state");
			}
			else{
				nfcManager.busy = true;
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// NfcTask is an inner class of the manager, so it is created through the manager
				// instance and given its current session and request.
				BeaconNfcManager.NfcTask nfcTask = nfcManager.new NfcTask(nfcManager.session, nfcManager.request);
				nfcTask.execute(new Tag[]{tag});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// The navigation logo is consumed without any action.
			return true;
		}else if(id == R.id.action_configured_devices){
			//Change the CurrentItem in the pager so it moves to and shows the right fragment
			viewPager.setCurrentItem(1);
			//Change icons accordingly
			optionsMenu.getItem(2).setIcon(R.drawable.ic_list_selected);
			optionsMenu.getItem(1).setIcon(R.drawable.ic_home_not_selected);
			return true;
		}else if(id == R.id.action_params_and_status){
			//Change the CurrentItem in the pager so it moves to and shows the right fragment
			viewPager.setCurrentItem(0);
			//Change icons accordingly
			optionsMenu.getItem(2).setIcon(R.drawable.ic_list_not_selected);
			optionsMenu.getItem(1).setIcon(R.drawable.ic_home_selected);
			return true;
		}else if (id == R.id.beacon_logo) {
			final Context context = getApplicationContext();
			final PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			// Stays "N/A" if the package lookup throws.
			String versionName = "N/A";
			try {
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				versionName = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			//popup with version name
			LinearLayout viewGroup = (LinearLayout) findViewById(R.id.activity_main);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			if(layoutInflater != null) {
				// The root view supplies layout parameters, but attachToRoot is false because the
				// PopupWindow owns the inflated view.
				View popupView = layoutInflater.inflate(R.layout.version_popup, (ViewGroup) viewGroup.getRootView(), false);
				// create the popup window
				final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
				TextView versionTextView = (TextView) popupWindow.getContentView().findViewById(R.id.versionPopUpVersion);
				versionTextView.setText(versionName);
				popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
				// show the popup window
				popupWindow.showAtLocation(viewGroup, Gravity.CENTER, 0, 0);

				// dismiss the popup window when touched
				popupView.setOnTouchListener(new PopupTouchListener(this, popupView, popupWindow));
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause(){
		super.onPause();
		// Paired with enableForegroundDispatch in onResume; dispatch is only active while the
		// activity is in the foreground. A device without NFC has no adapter.
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}


	/**
	 * Must match the code passed to requestPermissions in onCreate.
	 */
	private final int permissionRequestCode = 1337;
	private final String[] requiredPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH};

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
		if (requestCode == permissionRequestCode) {
			// permissions and grantResults are parallel arrays, and each flag becomes 1 only when
			// its permission is reported granted. Example: [COARSE_LOCATION, BLUETOOTH] with
			// [GRANTED, DENIED] leaves reqBluetooth at 0, so no scan starts. Empty arrays leave
			// both flags at 0.
			int reqFineLocation = 0;
			int reqBluetooth = 0;

			for(int i=0; i < permissions.length; i++){
				if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i]==PackageManager.PERMISSION_GRANTED) {
					reqFineLocation = 1;
				}
				if(permissions[i].equalsIgnoreCase(Manifest.permission.BLUETOOTH) && grantResults[i]==PackageManager.PERMISSION_GRANTED){
					reqBluetooth = 1;
				}
			}
			if(reqFineLocation!=0 && reqBluetooth!=0){
				beaconScanner.startScan();
			}
		}
		// The superclass is called for every request code, not only this one.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Tech list for foreground dispatch: a tag qualifies when it offers NfcA.
	 */
	private final String[][] techLists = new String[][]{ new String[]{ NfcA.class.getName() }};
	@Override
	public void onResume(){
		super.onResume();
		// Devices without NFC have a null adapter and skip dispatch, matching the guard in
		// onPause.
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
		}
	}
}
