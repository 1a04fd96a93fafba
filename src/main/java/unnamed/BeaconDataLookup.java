package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.SparseArray;

import com.opencsv.CSVReader;
import com.syvivik.cfx_viking_mobileconfigureapp.R;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
*A class for looking up beacon data rows from a semicolon-separated CSV, by beacon ID or label serial.
*/
public final class BeaconDataLookup {
    private static final File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    private final String beaconDataFileName = "beaconData.csv";
    private final String documentsPath = String.valueOf(documentsDir);
    private final String outputFileName = "beaconDataOut.csv";

	/**
	 * Static and overwritten by parseHeader, so the last loaded file's header applies to every
	 * instance. getRecordByLabelSerial splits it on ';' to get map keys.
	 */
	private static String csvHeader =
    "Product #;" +
    "LabelSerial;" +
    "IK;" +
    "Scaler;" +
    "BeaconID;" +
    "SlotConfig0;" +
    "SlotConfig1;" +
    "SlotConfig2;" +
    "SlotConfig3;" +
    "SlotConfig4;" +
    "ECDH_PRIV;" +
    "ECDH_PUB;" +
    "UNLOCK_KEY;" +
    "PowerMode;" +
    "First EID;" +
    "Tag UID;" +
    "Program time;" +
    "Activation time (UNIX time);" +
    "Activation time (ISO 8601)";

	/**
	 * Defaults match the positions in the default csvHeader. They are used unchanged when the
	 * loaded header lacks a column name.
	 */
	private int labelSerialIndex = 1;
	private int beaconIdIndex = 4;
    private int slotConfig0Index = 5;
    private int slotConfig1Index = 6;
    private int slotConfig2Index = 7;
    private int slotConfig3Index = 8;
    private int slotConfig4Index = 9;
    private int ecdhPrivIndex = 10;
    private int ecdhPubIndex = 11;
	private int unlockKeyIndex = 12;
	private int powerModeIndex = 13;

	private String[] currentRow;
	private CSVReader reader;
	private SparseArray<String[]> rows;
	private int columnCount = 0;
	private int rowCount = 0;

    /**
    * Instantiates a new BeaconDataLookup, using a raw resource
    * file to get the beacon data from.
    * @param activity The activity whose application context
    * provides the resources
    */
	public BeaconDataLookup(Activity activity) {
		// writeHeader runs only if loading and header parsing both succeeded.
		if(loadResourceData(activity) && parseHeader()) {
			writeHeader();
		}
	}

	public BeaconDataLookup() {
		// try to load data from file, then parse its header row
		if(loadFileData() && parseHeader())
			writeHeader();
	}

	public static String getSlotConfig0Column() {
		return "SlotConfig0";
	}

	public static String getSlotConfig1Column() {
		return "SlotConfig1";
	}

	public static String getSlotConfig2Column() {
		return "SlotConfig2";
	}

	public static String getSlotConfig3Column() {
		return "SlotConfig3";
	}

	public static String getSlotConfig4Column() {
		return "SlotConfig4";
	}

	public static String getTimeBaseColumn() {
		return "timeBase";
	}

    private void writeHeader() {
        // mkdir creates only the last directory level. If that fails, no output file is written.
        if (!documentsDir.exists()) {
            if (!documentsDir.mkdir()) return;
        }
        File f = new File(documentsPath + "/" + outputFileName);
        // An existing output file is left untouched, so its old header line stays even if the
        // loaded header differs.
        if(!f.exists()) {
            try {
                if(f.createNewFile()) {
                    FileWriter fileWriter = new FileWriter(f, true);
                    fileWriter.append(csvHeader).append("\r\n");
                    fileWriter.close();
                }
            } catch(IOException ignored) {}
        }
    }

	private boolean parseHeader() {
    	try {
            // Row 0 is taken as the header. It also stays in rows and is scanned by every lookup.
            currentRow = rows.get(0);
            if(currentRow != null) {
                columnCount = currentRow.length;
                for(int i = 0; i < currentRow.length; ++i) {
                    // Matching ignores case. If a name appears twice, the later column wins.
                    if(currentRow[i].equalsIgnoreCase("BeaconID"))
                        beaconIdIndex = i;
                    if(currentRow[i].equalsIgnoreCase("LabelSerial"))
                        labelSerialIndex = i;
                    if(currentRow[i].equalsIgnoreCase("SlotConfig0"))
                        slotConfig0Index = i;
                    if(currentRow[i].equalsIgnoreCase("SlotConfig1"))
                        slotConfig1Index = i;
                    if(currentRow[i].equalsIgnoreCase("SlotConfig2"))
                        slotConfig2Index = i;
                    if(currentRow[i].equalsIgnoreCase("SlotConfig3"))
                        slotConfig3Index = i;
                    if(currentRow[i].equalsIgnoreCase("SlotConfig4"))
                        slotConfig4Index = i;
                    if(currentRow[i].equalsIgnoreCase("ECDH_PRIV"))
                        ecdhPrivIndex = i;
                    if(currentRow[i].equalsIgnoreCase("ECDH_PUB"))
                        ecdhPubIndex = i;
                    if(currentRow[i].equalsIgnoreCase("UNLOCK_KEY"))
                        unlockKeyIndex = i;
                    if(currentRow[i].equalsIgnoreCase("PowerMode"))
                        powerModeIndex = i;
                }
                StringBuilder tempBuilder = new StringBuilder();
                for(String t : currentRow)
                    tempBuilder.append(t).append(";");
                // The header is the loaded columns plus timeBase and the ISO activation time. For
                // example, a 3-column file gives 5 header fields.
                tempBuilder.append(getTimeBaseColumn()).append(";").append("Activation time (ISO 8601)");
                csvHeader = tempBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // False here stops writeHeader from running, but the loaded rows are kept.
            return false;
        }
        return true;
	}

    private boolean loadFileData() {
        try {
            reader = new CSVReader(new FileReader(documentsPath + "/" + beaconDataFileName), ';');
            readRows();
            // Lookups read rows, not reader. A non-null reader, closed once read, only marks that
            // loading succeeded.
            reader.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

	private boolean loadResourceData(Activity activity) {
    	try {
			Resources resources = activity.getApplicationContext().getResources();
			InputStreamReader streamReader = new InputStreamReader(resources.openRawResource(R.raw.beacon_data));
			reader = new CSVReader(streamReader, ';');
			readRows();
			reader.close();
			return true;
		} catch (Exception e) {
    		e.printStackTrace();
		}
		return false;
	}

	private void readRows() {
		rows = new SparseArray<>();
		int i = 0;
        try {
            // A read error ends the loop. Rows read so far are kept, with keys 0 to rowCount-1 and
            // no gaps.
            while ((currentRow = reader.readNext()) != null) {
                rows.append(i, currentRow);
                ++i;
                ++rowCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
    * Retrieves the unlock key of the first record in the CSV that matches
    * the given Beacon ID.
    * @param beaconId The Beacon ID to look up the unlock key for
    * @param c A context object to use to access resources
    * @return The unlock key for the given beacon
    */
	public final String findUnlockKey(String beaconId, Context c) {
		String retString = "unlock key not found";
		// The configured empty beacon ID never reaches the table and gets the key from resources.
		if(beaconId.equalsIgnoreCase(c.getString(R.string.configEmptyBeaconID)))
			return c.getString(R.string.configEmptyBeaconUnlockKey);
		if(reader != null) {
			try {
				for(int j = 0; j < rowCount; ++j) {
					String[] csvRow = rows.get(j);
					if(csvRow.length > beaconIdIndex && csvRow[beaconIdIndex] != null && csvRow[beaconIdIndex].equalsIgnoreCase(beaconId)) {
						// A row too short for unlockKeyIndex throws. That is caught, and the
						// not-found text is returned.
						retString = csvRow[unlockKeyIndex];
						break;
					}
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
		return retString;
	}

	/**
	* Looks up the label serial of the first record matching the given Beacon ID
	* and returns it converted from hexadecimal to a decimal string.
	*/
	public final String findLabelId(String beaconId, Context c) {
		String retVal = "Label Id not found";
		if(beaconId.equalsIgnoreCase(c.getString(R.string.configEmptyBeaconID)))
			return Long.valueOf(Long.parseLong(c.getString(R.string.configEmptyBeaconLabelId), 16)).toString();
		if(reader != null) {
			try {
				for(int j = 0; j < rowCount; ++j) {
					String[] csvRow = rows.get(j);
					if(csvRow.length > beaconIdIndex && csvRow[beaconIdIndex] != null && csvRow[beaconIdIndex].equalsIgnoreCase(beaconId)) {
						retVal = csvRow[labelSerialIndex];
						// Label serials are stored as hex. For example, "1F" becomes "31". If
						// parsing fails, retVal keeps the raw hex cell.
						retVal = Long.valueOf(Long.parseLong(retVal, 16)).toString();
						break;
					}
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Searches the loaded rows for a record with the given label serial.
	 * @param labelSerial The label ID serial number to look up, in decimal
	 * @return Hashmap representation of all columns for the first matching record
	 * in the beacon data table
	 */
	public final HashMap<String, String> getRecordByLabelSerial(String labelSerial) {
		HashMap<String, String> data = new HashMap<>();
		if(labelSerial == null){
    	    throw new IllegalArgumentException();
        }
        // Decimal input becomes hex, so "31" turns into "1f" before padding. Non-numeric input
        // throws NumberFormatException to the caller.
        String s = StringUtils.leftPad(Long.toHexString(Long.parseLong(labelSerial)), 16, '0');
		// Lookups before a successful load are rejected rather than returning an empty map.
		if(reader == null) {
		    throw new IllegalStateException();
        }
    	int i, j = 0;
		try {
			for(i = 0; i < rowCount; ++i) {
				String[] csvRow = rows.get(i);
				if(csvRow.length > labelSerialIndex && csvRow[labelSerialIndex] != null && csvRow[labelSerialIndex].equalsIgnoreCase(s)) {
					String[] column = csvHeader.split(";");
					// Keys come from csvHeader by position. A row with more cells than the header
					// throws here, and the partly filled map is returned.
					for(; j < csvRow.length; ++j) {
						String key = column[j];
						String value = "Not found";
						if(column[j] != null && csvRow[j] != null) {
							value = csvRow[j];
						}
						data.put(key, value);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The map is empty when no row matches.
		return data;
	}
}
