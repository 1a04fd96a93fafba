/*
 * Turns a raw beacon record into display strings, or stores ready-made values through the second
 * constructor. The raw record is read at fixed character offsets: the id and MAC come from the
 * header, the slot section from offset 104 onward, and an activity section at 440–552. Five
 * two-character codes in that section say which slot frame type each slot holds. For each of the
 * UID, URL, STAT and ACT types, the first slot with that type picks a "SlotConfigN" entry from the
 * parsed slot map, and SlotFrameEditor decodes that entry into fields. All fields are final, and
 * toJson flattens them into labelled JSON.
 */
package unnamed;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Holds the state and configuration of a beacon
 */
public final class BeaconConfig {
    /**
     * Only the first 336 characters of the slot section, not the whole section.
     */
    public final String slotData;
    public final String beaconId;
    /**
     * Either N/A or 32 characters from the UID slot; toJson and the device list split it into a
     * 20-character namespace and a 12-character instance.
     */
    public final String uid;
    public final String url;
    public final String txPower;
    public final String advInterval;
    public final String mac;
    public final String accRmsInterval;
    public final String accMinMaxInterval;
    public final String accFullScale;
    public final String accOdr;
    public final String activityThreshold;
    public final String activityDebounce;
    public final String activityKeepActive;
    public final String alias;
    public final String accelerometerHw;
    public final String calibratedTxPower;

    /**
     * @param data Raw data string of the beacon
     * @param name Configured alias for beacon
     */
    public BeaconConfig(String data, String name) {
        // Every derived field starts as "N/A" so that a short record or a missing frame type still
        // gives a displayable value. Only beaconId, mac and slotData are always read from fixed
        // offsets.
        String accmeterodr = "N/A";
        // Unlike the other defaults, the hardware flag starts as "Yes", so a record shorter than
        // 552 characters reports the accelerometer as present.
        String accelerometerHw = "Yes";
        String accmeterfs = "N/A";
        String accRmsInterval = "N/A";
        String accMinMaxInterval = "N/A";
        String uid = "N/A";
        String txPower = "N/A";
        String advInterval = "N/A";
        String url = "N/A";
        String activityths = "N/A";
        String activitydebounce = "N/A";
        String activitykeepactive = "N/A";
        // The id is the 32 characters at 8–40; the MAC is the next 12 characters, which HexUtil
        // joins with colons.
        String beaconId = data.substring(8, 40);
        String mac = HexUtil.interleave(data.substring(40, 52), ":");
        String calibratedTxPower = "N/A";

        // The record must be at least 440 characters long (104 + 336), or one of these two
        // substring calls throws.
        String slotrawdata = data.substring(104, data.length());
        String advdata = slotrawdata.substring(0, 336);

        // The blocks below look entries up by the keys SlotConfig0 to SlotConfig4.
        HashMap<String, String> data_map = SlotFrameEditor.parseSlotMap(slotrawdata);

        // The activity section is the 112 characters at 440–552; a shorter record skips all slot
        // decoding and keeps the defaults.
        if (data.length() >= 552) {
            String activitydata = data.substring(440, 552);
            // Characters 56–58 of the activity section are characters 496–498 of the raw record.
            String slotsenabled = activitydata.substring(56, 58);
            // The two characters are parsed as a hex byte. Bit 0 decides the flag: "01" gives 1
            // (Yes), "0A" gives 10 (No).
            int slotsEnabledBytes = Integer.parseInt(slotsenabled, 16);
            if ((slotsEnabledBytes & 0x0001) == 0)
                accelerometerHw = "No";

            String config = "N/A";

            // Characters 8–18 hold five two-character slot type codes, one per slot. The first
            // slot whose label is UID wins: if slots 1 and 3 both are UID, SlotConfig1 is used.
            if (SlotFrameEditor.typeLabel(activitydata.substring(8, 10)).equalsIgnoreCase("UID")) {
                config = "SlotConfig0";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(10, 12)).equalsIgnoreCase("UID")) {
                config = "SlotConfig1";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(12, 14)).equalsIgnoreCase("UID")) {
                config = "SlotConfig2";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(14, 16)).equalsIgnoreCase("UID")) {
                config = "SlotConfig3";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(16, 18)).equalsIgnoreCase("UID")) {
                config = "SlotConfig4";
            }

            // If no slot matched, config is still "N/A", and the fields change only when the map
            // has an entry for that key.
            if (data_map.get(config) != null) {
                txPower = SlotFrameEditor.decodeByteAt4(data_map.get(config));
                advInterval = SlotFrameEditor.decodeWordAt0(data_map.get(config));
                // The UID slot's entry must be at least 42 characters long for this substring.
                uid = data_map.get(config).substring(10, 42);
                calibratedTxPower = SlotFrameEditor.decodeByteAt6(data_map.get(config));
            }

            // The key is cleared, so a URL search with no match cannot reuse the UID slot's key.
            config = "";

            if (SlotFrameEditor.typeLabel(activitydata.substring(8, 10)).equalsIgnoreCase("URL")) {
                config = "SlotConfig0";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(10, 12)).equalsIgnoreCase("URL")) {
                config = "SlotConfig1";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(12, 14)).equalsIgnoreCase("URL")) {
                config = "SlotConfig2";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(14, 16)).equalsIgnoreCase("URL")) {
                config = "SlotConfig3";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(16, 18)).equalsIgnoreCase("URL")) {
                config = "SlotConfig4";
            }

            if (data_map.get(config) != null) {
                url = SlotFrameEditor.decodePayload(data_map.get(config));

                // The URL slot fills TX power and the advertising interval only when no UID slot
                // set the uid. Calibrated TX power comes only from a UID slot.
                if (uid.equalsIgnoreCase("N/A")) {
                    txPower = SlotFrameEditor.decodeByteAt4(data_map.get(config));
                    advInterval = SlotFrameEditor.decodeWordAt0(data_map.get(config));
                }
            }

            config = "";

            if (SlotFrameEditor.typeLabel(activitydata.substring(8, 10)).equalsIgnoreCase("STAT")) {
                config = "SlotConfig0";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(10, 12)).equalsIgnoreCase("STAT")) {
                config = "SlotConfig1";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(12, 14)).equalsIgnoreCase("STAT")) {
                config = "SlotConfig2";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(14, 16)).equalsIgnoreCase("STAT")) {
                config = "SlotConfig3";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(16, 18)).equalsIgnoreCase("STAT")) {
                config = "SlotConfig4";
            }

            if (data_map.get(config) != null) {
                // The STAT slot supplies both the accelerometer intervals and the ODR and
                // full-scale settings.
                HashMap<String, String> interval_map = SlotFrameEditor.parseIntervals(data_map.get(config));
                accRmsInterval = interval_map.get("rmsinterval");
                accMinMaxInterval = interval_map.get("minmaxinterval");

                HashMap<String, String> acc_map = SlotFrameEditor.parseAccelerometer(data_map.get(config));
                accmeterodr = acc_map.get("accodr");
                accmeterfs = acc_map.get("accfs");
            }

            config = "";

            if (SlotFrameEditor.typeLabel(activitydata.substring(8, 10)).equalsIgnoreCase("ACT")) {
                config = "SlotConfig0";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(10, 12)).equalsIgnoreCase("ACT")) {
                config = "SlotConfig1";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(12, 14)).equalsIgnoreCase("ACT")) {
                config = "SlotConfig2";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(14, 16)).equalsIgnoreCase("ACT")) {
                config = "SlotConfig3";
            } else if (SlotFrameEditor.typeLabel(activitydata.substring(16, 18)).equalsIgnoreCase("ACT")) {
                config = "SlotConfig4";
            }

            if (data_map.get(config) != null) {
                HashMap<String, String> interval_map1 = SlotFrameEditor.parseActivity(data_map.get(config));
                activityths = interval_map1.get("activityths");
                activitydebounce = interval_map1.get("activitydebounce");
                activitykeepactive = interval_map1.get("activitykeepactive");

                // When the STAT slot has already set either accelerometer value, this slot's ODR
                // and full-scale values replace both of them.
                if (!accmeterfs.equalsIgnoreCase("N/A") || !accmeterodr.equalsIgnoreCase("N/A")) {
                    HashMap<String, String> acc_map = SlotFrameEditor.parseAccelerometer(data_map.get(config));
                    accmeterodr = acc_map.get("accodr");
                    accmeterfs = acc_map.get("accfs");
                }
            }
        }

        this.slotData = advdata;
        this.beaconId = beaconId;
        this.uid = uid;
        this.url = url;
        this.txPower = txPower;
        this.advInterval = advInterval;
        this.mac = mac;
        this.accRmsInterval = accRmsInterval;
        this.accMinMaxInterval = accMinMaxInterval;
        this.accFullScale = accmeterfs;
        this.accOdr = accmeterodr;
        this.activityThreshold = activityths;
        this.activityDebounce = activitydebounce;
        this.activityKeepActive = activitykeepactive;
        this.alias = name;
        this.accelerometerHw = accelerometerHw;
        this.calibratedTxPower = calibratedTxPower;
    }

    /**
     * Stores the values unchanged. Parameter order differs from field order: beaconId comes before
     * slotData, and accodr before acffs.
     */
    public BeaconConfig(
            String beaconId,
            String slotData,
            String uid,
            String advInterval,
            String txPower,
            String url,
            String mac,
            String accMs,
            String accMinMs,
            String accodr,
            String acffs,
            String activityths,
            String activitydebounce,
            String activitykeepactive,
            String name,
            String accelerometerHw,
            String calibratedTxPower
    ) {

        this.slotData = slotData;
        this.beaconId = beaconId;
        this.uid = uid;
        this.url = url;
        this.txPower = txPower;
        this.advInterval = advInterval;
        this.mac = mac;
        this.accRmsInterval = accMs;
        this.accMinMaxInterval = accMinMs;
        this.accFullScale = acffs;
        this.accOdr = accodr;
        this.activityThreshold = activityths;
        this.activityDebounce = activitydebounce;
        this.activityKeepActive = activitykeepactive;
        this.alias = name;
        this.accelerometerHw = accelerometerHw;
        this.calibratedTxPower = calibratedTxPower;
    }

    /**
     * Maps each display label to its field and serialises the map with Gson; the map is a HashMap,
     * so key order in the JSON is not fixed.
     */
    public final String toJson() {
        HashMap<String, String> configuration = new HashMap<String, String>();

        String uidnamespace = "N/A";
        String uidinstance = "N/A";

        // A uid shorter than 32 characters, such as "N/A", leaves both parts as N/A. Otherwise
        // characters 0–20 form the namespace and 20–32 the instance, each spaced by HexUtil.
        if (uid.length() >= 32) {
            uidnamespace = HexUtil.interleave(uid.substring(0, 20), " ");
            uidinstance = HexUtil.interleave(uid.substring(20, 32), " ");
        }

        configuration.put("UID namespace", uidnamespace);
        configuration.put("UID instance", uidinstance);
        configuration.put("Alias", alias);
        configuration.put("URL", url);
        configuration.put("TX power", txPower);
        configuration.put("Calibrated TX power", calibratedTxPower);
        configuration.put("Adv interval", advInterval);
        configuration.put("Mac", mac);
        configuration.put("Acc Rms Interval", accRmsInterval);
        configuration.put("Acc Min Max Interval", accMinMaxInterval);
        configuration.put("Acc meter ODR", accOdr);
        configuration.put("Acc meter full scale", accFullScale);
        configuration.put("Activity threshold", activityThreshold);
        configuration.put("Activity debounce", activityDebounce);
        configuration.put("Activity keep active", activityKeepActive);
        configuration.put("Accelerometer HW", accelerometerHw);

        return new Gson().toJson(configuration);
    }

}
