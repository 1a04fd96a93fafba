package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * Receives each BLE scan result from BluetoothScanController, with its device and RSSI.
 */
public interface BeaconScanCallback {
    void onScanResult(BluetoothDevice device, int rssi, ScanResult scanResult);
}
