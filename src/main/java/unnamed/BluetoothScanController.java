package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;

/**
 * Holds what a BLE scan needs: the activity, the Bluetooth manager and adapter, the filters and
 * the ScanCallback that hands each result on to a BeaconScanCallback.
 */
public final class BluetoothScanController {

    /**
     * The Eddystone 16-bit service UUID 0xFEAA on the Bluetooth base UUID.
     */
    public static final ParcelUuid filterServiceUuid = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    public static final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    public final Activity activity;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public ArrayList<ScanFilter> scanFilters;
    public final ScanCallback scanCallback;

    public BluetoothScanController(Activity activity, final BeaconScanCallback callback) {
        this.activity = activity;
        scanFilters = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                callback.onScanResult(result.getDevice(), result.getRssi(), result);
            }
        };
    }
}
