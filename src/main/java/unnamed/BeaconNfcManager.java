/*
 * Runs one NFC exchange with a beacon tag. It reads a text record that carries a hex status frame,
 * answers the frame's challenge with a command frame, writes that back, then reads again and
 * reports what the beacon returns. NfcTask reads the tag in doInBackground and does the rest in
 * onPostExecute. It takes the command and settings from the outer request and builds the reply
 * frame with a ChallengeBuilder. The outer class and its tasks share the Ndef handle and the busy
 * flag. After a good read-back, the decoded values go to the session listener and the beacon's row
 * in the devices table is inserted or updated.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.syvivik.cfx_viking_mobileconfigureapp.R;

import java.util.Arrays;
import java.util.HashMap;

public final class BeaconNfcManager {

    final Context context;
    /**
     * Set from the scanned tag by each task's doInBackground, then reused in onPostExecute for the
     * write and the read-back, so both phases work on the same handle.
     */
    Ndef ndef = null;
    BeaconDataLookup configStore = null;
    /**
     * Cleared to false on each normal way a task ends; the code here never sets it to true.
     */
    public boolean busy = false;
    public BeaconStatusListener session = null;
    /**
     * NfcTask reads the command name and settings from this field, so it must be set before a
     * task's onPostExecute runs; the task's refresh calls go to the task's own request field
     * instead.
     */
    public BeaconStatusSource request = null;

    public BeaconNfcManager(Context context, BeaconDataLookup configStore) {
        this.configStore = configStore;
        this.context = context;
    }

    /**
     * One scan per instance: the tag is read off the main thread, then the reply is built, written
     * and read back in onPostExecute. Each tag needs a new instance, since an AsyncTask instance
     * can be executed only once.
     */
    @SuppressLint("StaticFieldLeak")
    public final class NfcTask extends AsyncTask {

        private BeaconStatusListener session = null;
        private BeaconStatusSource request = null;
        /**
         * Created per task, so the challenge, key, label id and written slot frame from one scan
         * do not carry into the next.
         */
        final ChallengeBuilder responder = new ChallengeBuilder(configStore, context);
        private Tag tag = null;
        /**
         * Empty unless a configuration write sets it from the request; a non-empty value is added
         * to the report and stored with the beacon.
         */
        private String alias = "";

        /**
         * Tells the session it disconnected and then connected as soon as the task is built,
         * before any tag I/O.
         */
        public NfcTask(BeaconStatusListener session, BeaconStatusSource request) {
            this.session = session;
            this.session.onDisconnected();
            this.session.onConnected();
            this.request = request;
        }

        /**
         * Returns the text of the first well-known Text record in the tag's message, or null when
         * connect or read throws, the tag holds no message, or no record matches.
         */
        private String readNdefText() {
            try {
                // The connection is closed again before parsing, also when the read fails, so a
                // later write must reconnect.
                ndef.connect();
                NdefMessage ndefMessage;
                try {
                    ndefMessage = ndef.getNdefMessage();
                } finally {
                    ndef.close();
                }
                if (ndefMessage != null) {
                    for (NdefRecord record : ndefMessage.getRecords()) {
                        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                            byte[] payload = record.getPayload();
                            // Bit 7 of the status byte selects the encoding and bits 0-5 give the
                            // language code length: with status byte 0x02 the text is UTF-8 and
                            // starts at payload offset 3, after the two language bytes.
                            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                            int languageCodeLength = payload[0] & 0x3F;
                            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each null result also ends the scan here, stopping it on the session and clearing
            // busy; this holds for the read-back after a write as well.
            session.onScanStop();
            busy = false;
            return null;
        }

        /**
         * Maps the outer request's command name, compared without case against string resources,
         * to the code placed in the frame. Status reads and configuration writes share "00", and
         * an unknown name gives an empty code.
         */
        private String commandCode() {
            if (BeaconNfcManager.this.request.getCommand().equalsIgnoreCase(context.getString(R.string.paramsTurnBeaconOn))) {
                return "01";
            } else if (BeaconNfcManager.this.request.getCommand().equalsIgnoreCase(context.getString(R.string.paramsTurnBeaconOff))) {
                return "04";
            } else if (BeaconNfcManager.this.request.getCommand().equalsIgnoreCase(context.getString(R.string.paramsReadStatus))) {
                return "00";
            } else if (BeaconNfcManager.this.request.getCommand().equalsIgnoreCase(context.getString(R.string.paramsWriteConfiguration))) {
                return "00";
            } else {
                return "";
            }
        }

        /**
         * The params array must itself be a Tag[] with the tag at index 0, since the whole array
         * is cast. A null result, including for a tag without NDEF support, lands in
         * onPostExecute's stop path.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            tag = ((Tag[]) objects)[0];
            ndef = Ndef.get(tag);
            if (ndef == null) {
                Log.d("BeaconNFCManager", "ndef == null");
                return null;
            }
            Log.d("BeaconNFCManager", "Read first NDEF message");
            return readNdefText();
        }

        /**
         * Runs on the main thread, so the write, the 500 ms pause and the read-back below all
         * block it. A null text ends the scan at once; otherwise a reply frame is built, written
         * and checked.
         */
        @Override
        protected final void onPostExecute(Object result) {
            String ndefMessageText = (String) result;
            if (ndefMessageText != null) {
                String responseString;
                // Configuration write: the reply is the challenge response followed by the stored
                // slot frame rewritten with the requested settings.
                if (BeaconNfcManager.this.request.getCommand().equalsIgnoreCase(context.getString(R.string.paramsWriteConfiguration))) {
                    String txPower = BeaconNfcManager.this.request.getTxPower();
                    String calibratedTxPower = BeaconNfcManager.this.request.getCalibratedTxPower();
                    String advInterval = BeaconNfcManager.this.request.getAdvInterval();
                    HashMap<String, String> urlValues = BeaconNfcManager.this.request.getUrlValues();
                    HashMap<String, String> intervalValues = BeaconNfcManager.this.request.getIntervalValues();
                    HashMap<String, String> accelerometerValues = BeaconNfcManager.this.request.getAccelerometerValues();
                    HashMap<String, String> activityValues = BeaconNfcManager.this.request.getActivityValues();
                    alias = BeaconNfcManager.this.request.getAlias();
                    String command = commandCode();
                    // A status frame needs at least 104 hex characters to hold the beacon id
                    // (8-40) and the challenge (64-96) read below. A shorter one yields the error
                    // text, which is still written to the tag.
                    if (ndefMessageText == null || ndefMessageText.length() < 104) {
                        responseString = "Config parsing error";
                    } else {
                        String beaconId = ndefMessageText.substring(8, 40);
                        BeaconRepository beaconRepository = new BeaconRepository(responder.context);
                        // Both lookups go by beacon id; the key lookup signals a missing key with
                        // the text checked below.
                        responder.unlockKey = responder.configStore.findUnlockKey(beaconId, responder.context);
                        responder.labelId = responder.configStore.findLabelId(beaconId, responder.context);
                        BeaconConfig storedConfig = beaconRepository.findBeacon(beaconId);
                        // Takes the slot frame from the stored record when it has one, otherwise
                        // builds a default frame from the label id. findBeacon must return a
                        // record here even for an id not yet stored, because its fields are read
                        // directly.
                        String slotConfig = storedConfig.slotData == null
                                ? responder.frameBuilder.buildConfigFrame(responder.labelId, responder.configStore)
                                : storedConfig.slotData;
                        if (responder.unlockKey.equalsIgnoreCase("unlock key not found")) {
                            responseString = "unlock key not found";
                        } else {
                            // Beacons without accelerometer hardware cannot take accelerometer settings
                            if (storedConfig.accelerometerHw.equalsIgnoreCase("No")) {
                                if (!intervalValues.get("minmaxinterval").equalsIgnoreCase("0")
                                        || !intervalValues.get("rmsinterval").equalsIgnoreCase("0")
                                        || activityValues.get("threshold").length() != 0) {
                                    Toast.makeText(responder.context, "Acc params removed from config", Toast.LENGTH_LONG).show();
                                }
                                // The three values are reset whether or not any was set; the toast
                                // shows only when at least one was.
                                intervalValues.put("minmaxinterval", "0");
                                intervalValues.put("rmsinterval", "0");
                                activityValues.put("threshold", "");
                            }
                            // The 32 hex characters at 64-96 are the challenge that
                            // ChallengeBuilder increments and encrypts.
                            responder.challenge = ndefMessageText.substring(64, 96);
                            responder.command = command;
                            responder.flags = "00";
                            responder.labelId = responder.configStore.findLabelId(beaconId, responder.context);
                            // The assignment inside the concatenation keeps the rewritten slot
                            // frame in responder.readSlots, which the read-back check later
                            // compares with what the beacon reports.
                            responseString = responder.buildCommand() + (responder.readSlots = SlotFrameEditor.rewriteFrame(
                                    slotConfig, advInterval, txPower, calibratedTxPower,
                                    urlValues, intervalValues, accelerometerValues, activityValues));
                        }
                    }
                    Log.d("xxxx", "Response: " + String.valueOf(responseString));
                    if (responseString == null) {
                        session.onScanStop();
                        busy = false;
                        return;
                    }
                } else {
                    // Other commands send the bare command frame. The unlock key is looked up
                    // before the label id, so a missing key skips the label lookup.
                    String command = commandCode();
                    if (ndefMessageText == null || ndefMessageText.length() < 104) {
                        responseString = "Config parsing error";
                    } else {
                        String beaconId = ndefMessageText.substring(8, 40);
                        responder.challenge = ndefMessageText.substring(64, 96);
                        responder.command = command;
                        responder.flags = "00";
                        responder.unlockKey = responder.configStore.findUnlockKey(beaconId, responder.context);
                        if (responder.unlockKey.equalsIgnoreCase("unlock key not found")) {
                            responseString = "unlock key not found";
                        } else {
                            responder.labelId = responder.configStore.findLabelId(beaconId, responder.context);
                            responseString = responder.buildCommand();
                        }
                    }
                    if (responseString == null) {
                        session.onScanStop();
                        busy = false;
                        return;
                    }
                }
                // Wraps the reply as a Text record: status byte 2 (bit 7 clear, so UTF-8 by the
                // read rule above), the language bytes "en", then the text. A 56-character command
                // frame gives a 59-byte payload.
                if (responseString != null) {
                    try {
                        byte[] dataBytes = responseString.getBytes();
                        byte[] languageBytes = "en".getBytes("US-ASCII");
                        byte languageLength = (byte)languageBytes.length;
                        int recordLength = dataBytes.length;
                        byte[] payload = new byte[1 + languageBytes.length + recordLength];
                        payload[0] = languageLength;
                        System.arraycopy(languageBytes, 0, payload, 1, languageBytes.length);
                        System.arraycopy(dataBytes, 0, payload, languageBytes.length + 1, dataBytes.length);
                        NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
                        NdefMessage message = new NdefMessage(record);
                        // readNdefText closed the connection, so the write must connect again.
                        ndef.connect();
                        ndef.writeNdefMessage(message);
                        ndef.close();
                    } catch (Exception e) {
                        // A failed write stops the scan and clears busy but does not return, so
                        // the pause and read-back below still run.
                        e.printStackTrace();
                        session.onScanStop();
                        busy = false;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    String ndefRecordRead = readNdefText();

                    // Only a read-back that starts with "34040216" and is longer than 104
                    // characters counts as a reply; any other non-null text just clears busy
                    // below.
                    if (ndefRecordRead != null && ndefRecordRead.startsWith("34040216")) {
                        if (ndefRecordRead.substring(0, 8).equalsIgnoreCase("34040216") && ndefRecordRead.length() > 104) {
                            if (BeaconNfcManager.this.request.getCommand().equalsIgnoreCase(context.getString(R.string.paramsWriteConfiguration))) {
                                // Compare the slot configuration read back with the one written
                                boolean writeVerified;
                                // At 552 characters or more, the slot area from 104 has at least
                                // 448 characters, so the fixed cuts below stay in range. The first
                                // 336 of them are the slots compared with the ones written.
                                if (ndefRecordRead == null || ndefRecordRead.length() < 552) {
                                    writeVerified = false;
                                } else {
                                    String slotsHex = ndefRecordRead.substring(104, ndefRecordRead.length());
                                    String readBeaconId = ndefRecordRead.substring(8, 40);
                                    ConfigFrameBuilder frameBuilder = responder.frameBuilder;
                                    String writtenSlots = responder.readSlots;
                                    String readTail = slotsHex.substring(448, slotsHex.length());
                                    String readSlots = slotsHex.substring(0, 336);
                                    // Only a slot area longer than 552 characters is also checked
                                    // against the frame builder's beacon id, taken from
                                    // beaconIdFrame without its first and last 8 characters, and
                                    // against its config tail. A mismatch fails the check without
                                    // comparing slots.
                                    if (slotsHex.length() > 552 && (!readBeaconId.equalsIgnoreCase(frameBuilder.beaconIdFrame.substring(8,
                                            frameBuilder.beaconIdFrame.length() - 8)) || !readTail.equalsIgnoreCase(frameBuilder.configTail))) {
                                        writeVerified = false;
                                    } else {
                                        Log.d("Configmanager", "Written slots: " + readSlots + " Slots read back: " + writtenSlots);
                                        writeVerified = readSlots.equalsIgnoreCase(writtenSlots);
                                    }
                                }
                                // Both outcomes refresh the request and clear busy; only the
                                // session callback tells success (onScanStart) from failure
                                // (onScanStop).
                                if (writeVerified) {
                                    session.onScanStart();
                                    request.refresh();
                                    busy = false;
                                } else {
                                    session.onScanStop();
                                    request.refresh();
                                    busy = false;
                                }
                            } else {
                                // Other commands count as successful once a valid reply is read
                                // back.
                                session.onScanStart();
                                request.refresh();
                                busy = false;
                            }

                            // Builds the report from the read-back frame; the decoded status
                            // fields are added only when the frame reaches 552 characters.
                            DeviceReport deviceReport = new DeviceReport();
                            deviceReport.properties = new HashMap<>();
                            if (ndefRecordRead != null) {
                                // Slot frames start at character 104; the lookups below use the
                                // keys SlotConfig0 to SlotConfig4.
                                deviceReport.slotConfigs = SlotFrameEditor.parseSlotMap(ndefRecordRead.substring(104, ndefRecordRead.length()));
                                // Power mode uses the codes that commandCode sends: "04" reads as
                                // Off, "01" as On, and any other as Unknown.
                                String powerModeCode = ndefRecordRead.substring(60, 62);
                                deviceReport.properties.put("labelid", responder.labelId);
                                deviceReport.properties.put("powermode",
                                        powerModeCode.equalsIgnoreCase("04") ? "Off" : powerModeCode.equalsIgnoreCase("01") ? "On" : "Unknown");
                                // Characters 40-52 hold six bytes shown colon-separated, so
                                // "a1b2c3d4e5f6" becomes a1:b2:c3:d4:e5:f6.
                                String mac = ndefRecordRead.substring(40, 42) + ":" + ndefRecordRead.substring(42, 44) + ":"
                                        + ndefRecordRead.substring(44, 46) + ":" + ndefRecordRead.substring(46, 48) + ":"
                                        + ndefRecordRead.substring(48, 50) + ":" + ndefRecordRead.substring(50, 52);
                                deviceReport.properties.put("mac", mac);
                                // The record's Scaler field is parsed as hex and used as a
                                // power-of-two divisor for the EID counter; a missing field leaves
                                // the rotation as N/A.
                                String scaler = (String) responder.configStore.getRecordByLabelSerial(responder.labelId).get("Scaler");
                                int scalerExponent;
                                if (scaler != null) {
                                    scalerExponent = Integer.parseInt(scaler, 16);
                                } else {
                                    scalerExponent = 0;
                                }
                                String currentEidRotation = "N/A";
                                if (ndefRecordRead.length() >= 552) {
                                    // Characters 440-552 form a 112-character status block; the
                                    // offsets below are relative to it.
                                    String statusHex = ndefRecordRead.substring(440, 552);
                                    // Three bytes give a dotted decimal version, so "010203"
                                    // becomes 1.2.3.
                                    String fwVersion = Integer.toString(Integer.parseInt(statusHex.substring(48, 50), 16)) + "."
                                            + Integer.toString(Integer.parseInt(statusHex.substring(50, 52), 16)) + "."
                                            + Integer.toString(Integer.parseInt(statusHex.substring(52, 54), 16));
                                    String hwRevision = statusHex.substring(56, 58);
                                    // Counters are 8 hex digits parsed as int, so any value above
                                    // 7FFFFFFF makes parseInt throw NumberFormatException.
                                    String eidCounter = Integer.toString(Integer.parseInt(statusHex.substring(40, 48), 16));
                                    String packetCount = Integer.toString(Integer.parseInt(statusHex.substring(32, 40), 16));
                                    String uptime = Integer.toString(Integer.parseInt(statusHex.substring(24, 32), 16));
                                    if (scalerExponent != 0) {
                                        // Integer division by 2 to the power of the scaler:
                                        // counter 0x00000C00 (3072) with Scaler "0A" (10) gives
                                        // 3072 / 1024 = 3.
                                        currentEidRotation = Integer.toString(Integer.parseInt(statusHex.substring(40, 48), 16)
                                                / (int) Math.pow(2.0, scalerExponent));
                                    }
                                    // The slot type bytes sit at 8-18, one per slot, and types
                                    // whose label is N/A are left out. Slots 1 and 3 set to UID
                                    // and URL give "1: UID 3: URL".
                                    StringBuilder activeSlots = new StringBuilder();
                                    if (!SlotFrameEditor.typeLabel(statusHex.substring(8, 10)).equalsIgnoreCase("N/A")) {
                                        activeSlots.append("1: ");
                                        activeSlots.append(SlotFrameEditor.typeLabel(statusHex.substring(8, 10)));
                                    }
                                    if (!SlotFrameEditor.typeLabel(statusHex.substring(10, 12)).equalsIgnoreCase("N/A")) {
                                        activeSlots.append(" 2: ");
                                        activeSlots.append(SlotFrameEditor.typeLabel(statusHex.substring(10, 12)));
                                    }
                                    if (!SlotFrameEditor.typeLabel(statusHex.substring(12, 14)).equalsIgnoreCase("N/A")) {
                                        activeSlots.append(" 3: ");
                                        activeSlots.append(SlotFrameEditor.typeLabel(statusHex.substring(12, 14)));
                                    }
                                    if (!SlotFrameEditor.typeLabel(statusHex.substring(14, 16)).equalsIgnoreCase("N/A")) {
                                        activeSlots.append(" 4: ");
                                        activeSlots.append(SlotFrameEditor.typeLabel(statusHex.substring(14, 16)));
                                    }
                                    if (!SlotFrameEditor.typeLabel(statusHex.substring(16, 18)).equalsIgnoreCase("N/A")) {
                                        activeSlots.append(" 5: ");
                                        activeSlots.append(SlotFrameEditor.typeLabel(statusHex.substring(16, 18)));
                                    }
                                    deviceReport.properties.put("activeslots", activeSlots.toString());
                                    // The first slot whose type label is UID supplies tx power,
                                    // calibrated tx power, advertising interval and the
                                    // 32-character uid at 10-42; uidSlot stays empty when no slot
                                    // has that type.
                                    String uidSlot = "";
                                    if (SlotFrameEditor.typeLabel(statusHex.substring(8, 10)).equalsIgnoreCase("UID")) {
                                        uidSlot = "SlotConfig0";
                                    } else if (SlotFrameEditor.typeLabel(statusHex.substring(10, 12)).equalsIgnoreCase("UID")) {
                                        uidSlot = "SlotConfig1";
                                    } else if (SlotFrameEditor.typeLabel(statusHex.substring(12, 14)).equalsIgnoreCase("UID")) {
                                        uidSlot = "SlotConfig2";
                                    } else if (SlotFrameEditor.typeLabel(statusHex.substring(14, 16)).equalsIgnoreCase("UID")) {
                                        uidSlot = "SlotConfig3";
                                    } else if (SlotFrameEditor.typeLabel(statusHex.substring(16, 18)).equalsIgnoreCase("UID")) {
                                        uidSlot = "SlotConfig4";
                                    }
                                    if (deviceReport.slotConfigs.get(uidSlot) != null) {
                                        deviceReport.properties.put("txpower", SlotFrameEditor.decodeByteAt4(deviceReport.slotConfigs.get(uidSlot)));
                                        deviceReport.properties.put("calibratedtxpower", SlotFrameEditor.decodeByteAt6(deviceReport.slotConfigs.get(uidSlot)));
                                        deviceReport.properties.put("advinterval", SlotFrameEditor.decodeWordAt0(deviceReport.slotConfigs.get(uidSlot)));
                                        deviceReport.properties.put("uid", deviceReport.slotConfigs.get(uidSlot).substring(10, 42));
                                    } else {
                                        // Without a UID slot, calibratedtxpower is left out of the
                                        // report rather than set to N/A.
                                        deviceReport.properties.put("uid", "N/A");
                                        deviceReport.properties.put("txpower", "N/A");
                                        deviceReport.properties.put("advinterval", "N/A");
                                    }
                                    String urlSlot = "";
                                    if (SlotFrameEditor.typeLabel(statusHex.substring(8, 10)).equalsIgnoreCase("URL")) {
                                        urlSlot = "SlotConfig0";
                                    } else if (SlotFrameEditor.typeLabel(statusHex.substring(10, 12)).equalsIgnoreCase("URL")) {
                                        urlSlot = "SlotConfig1";
                                    } else if (SlotFrameEditor.typeLabel(statusHex.substring(12, 14)).equalsIgnoreCase("URL")) {
                                        urlSlot = "SlotConfig2";
                                    } else if (SlotFrameEditor.typeLabel(statusHex.substring(14, 16)).equalsIgnoreCase("URL")) {
                                        urlSlot = "SlotConfig3";
                                    } else if (SlotFrameEditor.typeLabel(statusHex.substring(16, 18)).equalsIgnoreCase("URL")) {
                                        urlSlot = "SlotConfig4";
                                    }
                                    // Both branches above set uid, so this get cannot return null.
                                    // A URL slot supplies tx power and interval only when there
                                    // was no UID slot.
                                    if (deviceReport.slotConfigs.get(urlSlot) != null) {
                                        deviceReport.properties.put("url", SlotFrameEditor.decodePayload(deviceReport.slotConfigs.get(urlSlot)));
                                        if (deviceReport.properties.get("uid").equalsIgnoreCase("N/A")) {
                                            deviceReport.properties.put("txpower", SlotFrameEditor.decodeByteAt4(deviceReport.slotConfigs.get(urlSlot)));
                                            deviceReport.properties.put("advinterval", SlotFrameEditor.decodeWordAt0(deviceReport.slotConfigs.get(urlSlot)));
                                        }
                                    } else {
                                        deviceReport.properties.put("url", "N/A");
                                    }
                                    // The lowest bit of the hardware revision, read as a hex
                                    // byte, marks accelerometer hardware: "03" gives Yes, "02"
                                    // gives No.
                                    String accelerometerHw = (Integer.parseInt(hwRevision, 16) & 1) == 0 ? "No" : "Yes";
                                    deviceReport.properties.put("fwversion", fwVersion);
                                    deviceReport.properties.put("hwrevision", hwRevision);
                                    deviceReport.properties.put("accelerometerhw", accelerometerHw);
                                    deviceReport.properties.put("eidcounter", eidCounter);
                                    deviceReport.properties.put("packetcount", packetCount);
                                    deviceReport.properties.put("uptime", uptime);
                                    deviceReport.properties.put("currenteidrotation", currentEidRotation);
                                }
                            }
                            // When the frame was shorter than 552 characters, properties holds
                            // only labelid, powermode and mac, plus any alias.
                            HashMap<String, String> properties = deviceReport.properties;
                            if (alias.length() > 0) {
                                properties.put("alias", alias);
                            }

                            // The listener receives the same map object that the report holds.
                            session.showStatus(properties);

                            // A beacon id equal to the configEmptyBeaconID resource is shown but
                            // not stored.
                            if (!ndefRecordRead.substring(8, 40).equalsIgnoreCase(context.getString(R.string.configEmptyBeaconID))) {
                                BeaconRepository beaconRepository = new BeaconRepository(context);
                                BeaconConfig beaconConfig = new BeaconConfig(ndefRecordRead, alias);
                                // A stored record with a non-null uid counts as an existing row
                                // and is updated; otherwise a new row is inserted. An empty alias
                                // from this scan keeps the stored alias.
                                if (beaconRepository.findBeacon(ndefRecordRead.substring(8, 40)).uid != null) {
                                    if (beaconRepository.findBeacon(ndefRecordRead.substring(8, 40)).alias.length() > 0 && alias.length() == 0) {
                                        beaconConfig = new BeaconConfig(ndefRecordRead, beaconRepository.findBeacon(ndefRecordRead.substring(8, 40)).alias);
                                    }
                                    SQLiteDatabase db = beaconRepository.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("beacon_id", beaconConfig.beaconId);
                                    values.put("slotconfig", beaconConfig.slotData);
                                    values.put("uid", beaconConfig.uid);
                                    values.put("adv_interval", beaconConfig.advInterval);
                                    values.put("tx_power", beaconConfig.txPower);
                                    values.put("url", beaconConfig.url);
                                    values.put("mac", beaconConfig.mac);
                                    values.put("accrms", beaconConfig.accRmsInterval);
                                    values.put("accminmax", beaconConfig.accMinMaxInterval);
                                    values.put("accodr", beaconConfig.accOdr);
                                    values.put("accfs", beaconConfig.accFullScale);
                                    values.put("activityths", beaconConfig.activityThreshold);
                                    values.put("activitydebounce", beaconConfig.activityDebounce);
                                    values.put("activitykeepactive", beaconConfig.activityKeepActive);
                                    values.put("alias", beaconConfig.alias);
                                    values.put("accelerometerhw", beaconConfig.accelerometerHw);
                                    values.put("calibratedtxpower", beaconConfig.calibratedTxPower);

                                    // The row is keyed by beacon_id, which holds
                                    // beaconConfig.beaconId.
                                    db.update(
                                            "devices",
                                            values,
                                            "beacon_id = ?",
                                            new String[]{beaconConfig.beaconId});
                                    db.close();
                                } else {
                                    // The insert writes the same columns as the update above.
                                    SQLiteDatabase db = beaconRepository.getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    values.put("beacon_id", beaconConfig.beaconId);
                                    values.put("slotconfig", beaconConfig.slotData);
                                    values.put("uid", beaconConfig.uid);
                                    values.put("adv_interval", beaconConfig.advInterval);
                                    values.put("tx_power", beaconConfig.txPower);
                                    values.put("url", beaconConfig.url);
                                    values.put("mac", beaconConfig.mac);
                                    values.put("accrms", beaconConfig.accRmsInterval);
                                    values.put("accminmax", beaconConfig.accMinMaxInterval);
                                    values.put("accodr", beaconConfig.accOdr);
                                    values.put("accfs", beaconConfig.accFullScale);
                                    values.put("activityths", beaconConfig.activityThreshold);
                                    values.put("activitydebounce", beaconConfig.activityDebounce);
                                    values.put("activitykeepactive", beaconConfig.activityKeepActive);
                                    values.put("alias", beaconConfig.alias);
                                    values.put("accelerometerhw", beaconConfig.accelerometerHw);
                                    values.put("calibratedtxpower", beaconConfig.calibratedTxPower);

                                    db.insert("devices", null, values);
                                    db.close();
                                }
                            }
                            // busy was already cleared in the branch above.
                            return;
                        }
                    }
                    // Reached when the read-back is null, lacks the prefix, or is 104 characters
                    // or fewer; no status is shown.
                    busy = false;
                    return;

                }
            } else {
                // A failed first read, or a tag without NDEF, ends the scan; readNdefText has
                // already done the same when it returned null.
                session.onScanStop();
                busy = false;
            }
        }
    }
}
