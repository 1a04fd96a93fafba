/*
 * Receives Bluetooth LE scan results through BeaconScanCallback, decodes the service data by its
 * first byte and files each decoded frame into a per-kind table keyed by device address. The
 * constructor builds the scan controller and asks the user to enable Bluetooth if it is off;
 * startScan then starts a filtered scan whose results come back to onScanResult. Each result with
 * a scan record first notifies the ScanListeners whose address matches, and is then routed: first
 * bytes 0x00, 0x10, 0x20 and 0x30 go to the uid, url, telemetry and eid tables, 0x80 and 0x81 go
 * to the callbacks held by accelerometer and activityParser, and results without that service data
 * but advertising proprietaryServiceUuid go to namedDevices. Table records are HashMaps with
 * "mac", "rssi" (last, min, max) and frame-specific keys, merged per address through
 * mergeRssiStats.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class BeaconTracker implements BeaconScanCallback {

    /**
     * Only service data stored under this UUID is decoded in onScanResult; service data under any
     * other UUID is never read.
     */
    private static final ParcelUuid eddystoneServiceUuid = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    /**
     * Compared as a string, ignoring case, against each advertised service UUID, and only when
     * nothing usable was found under eddystoneServiceUuid.
     */
    private static final ParcelUuid proprietaryServiceUuid = ParcelUuid.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    private final BluetoothScanController scanController;
    private final EidFrameTable eidFrames;
    private final TelemetryTable telemetryFrames;
    private final UidFrameTable uidFrames;
    private final UrlFrameTable urlFrames;
    /**
     * Holds the last payload per address plus the callback and key that decide who receives 0x80
     * readings.
     */
    public final ScanTask accelerometer;
    /**
     * Same role as accelerometer, for 0x81 records.
     */
    public final DeviceRecordParser activityParser;
    private final NamedDeviceTable namedDevices;

    public BeaconTracker(Activity activity) {
        // Passing this makes onScanResult the receiver of the controller's scan results.
        scanController = new BluetoothScanController(activity, this);
        // ask the user to turn Bluetooth on if it is off
        if (scanController.bluetoothManager == null) {
            // Fetched only when the controller has none yet.
            scanController.bluetoothManager = (BluetoothManager) scanController.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (scanController.bluetoothManager != null) {
            if (scanController.bluetoothAdapter == null) {
                scanController.bluetoothAdapter = scanController.bluetoothManager.getAdapter();
            }
            // The result of the enable request returns to the activity's onActivityResult with
            // request code 42; construction does not wait for it, so Bluetooth may still be off
            // when startScan runs.
            if (scanController.bluetoothAdapter != null && !scanController.bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                scanController.activity.startActivityForResult(enableIntent, 42);
            }
        }
        eidFrames = new EidFrameTable();
        telemetryFrames = new TelemetryTable();
        uidFrames = new UidFrameTable();
        urlFrames = new UrlFrameTable();
        accelerometer = new ScanTask();
        activityParser = new DeviceRecordParser();
        namedDevices = new NamedDeviceTable();
        listeners = new ArrayList<>();
    }
    
    /**
     * Combines stored statistics with a fresh reading: min and max come from stats, widened by
     * update's "last", and "last" comes from update alone, so update's own min and max are
     * ignored. Both maps must hold Integer values under the keys read, or the unboxing cast
     * throws. Example: stats {max -50, min -80} with update last -45 gives {max -45, min -80, last
     * -45}; last -90 instead gives {max -50, min -90, last -90}. A new map is returned and neither
     * input is changed.
     */
    public static HashMap mergeRssiStats(HashMap stats, HashMap update) {
        HashMap mergedRssiStats = new HashMap();
        int max = (int) stats.get("max");
        int min = (int) stats.get("min");
        int last = (int) update.get("last");
        if (last > max) {
            mergedRssiStats.put("max", last);
        } else {
            mergedRssiStats.put("max", max);
        }
        if (last < min) {
            mergedRssiStats.put("min", last);
        } else {
            mergedRssiStats.put("min", min);
        }
        mergedRssiStats.put("last", last);
        return mergedRssiStats;
    }

    public final void startScan() {
        // Re-reads the adapter state on each call, so while Bluetooth is off nothing starts and
        // the call returns silently.
        BluetoothManager bluetoothManager = (BluetoothManager) scanController.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter != null && adapter.isEnabled()) {
            // Replaces any filter list from an earlier call, leaving a single filter on
            // BluetoothScanController.filterServiceUuid.
            scanController.scanFilters = new ArrayList<>();
            scanController.scanFilters.add(new ScanFilter.Builder().setServiceUuid(BluetoothScanController.filterServiceUuid).build());
            // The scanner comes from the adapter cached on the controller by the constructor, not
            // from the local adapter checked above.
            scanController.bluetoothAdapter.getBluetoothLeScanner().startScan(scanController.scanFilters, BluetoothScanController.scanSettings, scanController.scanCallback);
        }
    }
    
    
    @Override
    public final void onScanResult(BluetoothDevice device, int rssi, ScanResult scanResult) {
        // Results without a scan record are dropped before listeners are told, so listeners only
        // see results that carry a record.
        if (scanResult != null) {

            // read the service UUIDs and the Eddystone service data from the scan record
            if (scanResult.getScanRecord() != null) {
                List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
                byte[] serviceData = scanResult.getScanRecord().getServiceData(eddystoneServiceUuid);
                
                // call listeners if necessary
                String address = device.getAddress();
                // Epoch seconds in UTC, narrowed to int for onRssiUpdate.
                DateTime timestamp = new DateTime(DateTimeZone.forID("UTC"));
                int epoch = (int) (timestamp.getMillis() / 1000);
                // Listeners fire for each such result, whatever frame it carries and before any
                // parsing; null entries are skipped and addresses match ignoring case.
                for (ScanListener listener : listeners) {
                    if (listener != null && listener.getAddress().equalsIgnoreCase(address)) {
                        listener.onRssiUpdate(rssi, epoch);
                    }
                }
                
                // parse scan data
                if (serviceData != null && serviceData.length != 0) {
                    switch (serviceData[0]) {
                        case 0x00: {
                            // Bytes 2 to 17 are rendered as 32 lowercase hex digits; bytes 0 and 1
                            // are not used, and shorter data is dropped.
                            if (serviceData.length < 18) {
                                break;
                            }
                            StringBuilder uidBuffer = new StringBuilder();
                            for (int j = 2; j < 18; j++) {
                                uidBuffer.append(String.format("%02x", serviceData[j]));
                            }
                            String uid = uidBuffer.toString();
                            // Each new record starts with min, max and last equal to this rssi, so
                            // mergeRssiStats has a full baseline when the table already holds the
                            // address.
                            HashMap uidFrame = new HashMap();
                            HashMap<String, Integer> rssiStats = new HashMap<>();
                            rssiStats.put("last", rssi);
                            rssiStats.put("min", rssi);
                            rssiStats.put("max", rssi);
                            uidFrame.put("mac", address);
                            uidFrame.put("rssi", rssiStats);
                            uidFrame.put("uid", uid);
                            uidFrames.updateUidFrame(uidFrame);
                            break;
                        }
                        case 0x10: {
                            // The decoder receives the whole service data, type byte included; no
                            // length check is made here.
                            String url = UrlDecoder.decodeUrl(serviceData);
                            HashMap urlFrame = new HashMap();
                            HashMap<String, Integer> rssiStats = new HashMap<>();
                            rssiStats.put("last", rssi);
                            rssiStats.put("min", rssi);
                            rssiStats.put("max", rssi);
                            urlFrame.put("mac", address);
                            urlFrame.put("rssi", rssiStats);
                            urlFrame.put("url", url);
                            urlFrames.updateUrlFrame(urlFrame);
                            break;
                        }
                        case 0x20:
                            // The second byte selects plain (0x00) or encrypted (0x01) telemetry;
                            // any other value is ignored.
                            if (serviceData.length < 2) {
                                break;
                            }
                            switch (serviceData[1]) {
                                case 0x00: {
                                    // 14 bytes cover the two header bytes, a 2-byte voltage, 2
                                    // temperature bytes and two 4-byte counters, all read
                                    // big-endian, the ByteBuffer default.
                                    if (serviceData.length < 14) {
                                        break;
                                    }
                                    HashMap telemetry = new HashMap();
                                    HashMap<String, Integer> rssiStats = new HashMap<>();
                                    ByteBuffer buffer = ByteBuffer.wrap(serviceData);
                                    buffer.get(); // skip frame type
                                    buffer.get(); // skip identifier
                                    // Voltage is read as a signed short. In the temperature below
                                    // the first byte keeps its sign and the second is masked to
                                    // 0..255, so bytes 0x15 0x80 give 21 + 128/256 = 21.5 and 0xFF
                                    // 0x80 give -1 + 0.5 = -0.5.
                                    short batteryVoltage = buffer.getShort();
                                    // signed 8.8 fixed-point value
                                    float temperature = buffer.get() + (buffer.get() & 0xff) / 256.0F;
                                    int advCount = buffer.getInt();
                                    int secondCount = buffer.getInt();
                                    rssiStats.put("last", rssi);
                                    rssiStats.put("min", rssi);
                                    rssiStats.put("max", rssi);
                                    telemetry.put("mac", address);
                                    telemetry.put("rssi", rssiStats);
                                    telemetry.put("battery voltage", batteryVoltage);
                                    telemetry.put("temperature", temperature);
                                    telemetry.put("adv count", advCount);
                                    telemetry.put("second count", secondCount);
                                    telemetryFrames.updateTelemetry(telemetry);
                                    break;
                                }
                                case 0x01:
                                    // 18 bytes is what parseEncryptedTelemetry reads: two header
                                    // bytes, 12 data bytes, then two shorts.
                                    if (serviceData.length >= 18) {
                                        telemetryFrames.updateEncryptedTelemetry(TelemetryTable.parseEncryptedTelemetry(address, rssi, serviceData));
                                    }
                                    break;
                            }
                            break;
                        case 0x30:
                            // No length check here; parseEidFrame itself only rejects empty data.
                            eidFrames.parseEidFrame(address, rssi, serviceData);
                            break;
                        // The cast is needed because Java bytes are signed: 0x80 as a byte is
                        // -128, so the int literal 128 would never match; the same holds for 0x81.
                        case (byte) 0x80: {
                            // The reads below reach offset 13 of a payload that starts after the
                            // type byte, needing 15 payload bytes, so 16 in all.
                            if (serviceData.length < 16) {
                                break;
                            }
                            // skip payloads identical to the last one seen from this device
                            byte[] previous = accelerometer.payloads.get(address);
                            // The whole service data is compared, so a repeat from the same
                            // address is dropped before the callback check, and the stored payload
                            // is updated whatever key is set.
                            if (previous == null || !Arrays.equals(serviceData, previous)) {
                                accelerometer.payloads.put(address, serviceData);
                                byte[] payload = Arrays.copyOfRange(serviceData, 1, serviceData.length);
                                HashMap reading = new HashMap();
                                HashMap<String, Integer> rssiStats = new HashMap<>();
                                // Uses the default time zone, unlike the UTC epoch given to
                                // listeners; its text form goes under "timestamp".
                                DateTime now = new DateTime();
                                // Both counters come from the value read at offset 0: its low four
                                // bits and the next four. For a value of 0x0035, minMaxCounter is
                                // 5 and rmsCounter is 3.
                                short minMaxCounter = (short) (HexUtil.readShortLE(payload, 0) & 0xf);
                                short rmsCounter = (short) (HexUtil.readShortLE(payload, 0) >> 4 & 0xf);
                                short xMin = HexUtil.readShortLE(payload, 1);
                                short xMax = HexUtil.readShortLE(payload, 3);
                                short yMin = HexUtil.readShortLE(payload, 5);
                                short yMax = HexUtil.readShortLE(payload, 7);
                                short zMin = HexUtil.readShortLE(payload, 9);
                                short zMax = HexUtil.readShortLE(payload, 11);
                                // Cast to char so the 16 bits are kept as an unsigned 0..65535
                                // value rather than a signed short.
                                char rms = (char) HexUtil.readShortLE(payload, 13);
                                rssiStats.put("last", rssi);
                                rssiStats.put("min", rssi);
                                rssiStats.put("max", rssi);
                                reading.put("mac", address);
                                reading.put("rssi", rssiStats);
                                reading.put("rmscounter", rmsCounter);
                                reading.put("minmaxcounter", minMaxCounter);
                                reading.put("xmin", xMin);
                                reading.put("xmax", xMax);
                                reading.put("ymin", yMin);
                                reading.put("ymax", yMax);
                                reading.put("zmin", zMin);
                                reading.put("zmax", zMax);
                                reading.put("rms", rms);
                                reading.put("timestamp", now.toString());
                                // Only the address equal to key, ignoring case, reaches the
                                // callback; other readings are decoded and then discarded, and no
                                // table stores them.
                                if (accelerometer.callback != null && accelerometer.key.equalsIgnoreCase(address)) {
                                    accelerometer.callback.onResult(reading);
                                }
                            }
                            break;
                        }
                        case (byte) 0x81: {
                            // skip payloads identical to the last one seen from this device
                            byte[] previous = activityParser.payloads.get(address);
                            if (previous == null || !Arrays.equals(serviceData, previous)) {
                                activityParser.payloads.put(address, serviceData);
                                // The record is built from the data after the type byte; no length
                                // check is made before parsing.
                                HashMap record = DeviceRecordParser.parseDevice(address, rssi, Arrays.copyOfRange(serviceData, 1, serviceData.length));
                                String recordAddress = (String) record.get("mac");
                                // Matched on the "mac" the parser put into the record rather than
                                // on address.
                                if (activityParser.callback != null && activityParser.key.equalsIgnoreCase(recordAddress)) {
                                    activityParser.callback.onResult(record);
                                }
                            }
                            break;
                        }
                    }
                } else if (serviceUuids != null) {
                    // without Eddystone service data, look for the proprietary service uuid
                    for (ParcelUuid serviceUuid : serviceUuids) {
                        if (serviceUuid.toString().equalsIgnoreCase(proprietaryServiceUuid.toString())) {
                            HashMap<String, Object> namedDevice = new HashMap<>();
                            HashMap<String, Integer> rssiStats = new HashMap<>();
                            rssiStats.put("last", rssi);
                            rssiStats.put("min", rssi);
                            rssiStats.put("max", rssi);
                            namedDevice.put("mac", address);
                            // The name is read from the result's own device, not the device
                            // argument, and may be null.
                            namedDevice.put("device_name", scanResult.getDevice().getName());
                            namedDevice.put("rssi", rssiStats);
                            // One update per matching list entry; a repeated entry only merges
                            // into the same table record.
                            namedDevices.updateDevice(namedDevice);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Implemented by callers that want signal strength for one device; getAddress is called on
     * every result to select that device.
     */
    public interface ScanListener {
        void onRssiUpdate(int rssi, int timestamp);
        String getAddress();
    }
    
    public final ArrayList<ScanListener> listeners;
    /**
     * Nothing here removes listeners, and one added twice is notified twice per result.
     */
    public final void addListener(ScanListener sl) {
        listeners.add(sl); 
    }
}
