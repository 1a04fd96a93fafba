// Stand-in for the beacon device, used by tests: makes the tags (and tap intents) the beacon shows.
package beacon;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A tag made by tagFor is answered by its simulated beacon (through ShadowNdef); any other tag
 * keeps the message it was made with and ignores writes.
 */
public final class BeaconTags {
	private static final HashMap<String, SimulatedBeacon> beacons = new HashMap<>();
	private static int nextId = 1;

	/**
	 * A tag answered by the given beacon, which shows its status record again.
	 */
	public static synchronized Tag tagFor(SimulatedBeacon beacon) {
		beacon.foreignText = null;
		Tag tag = ndefTag(new NdefMessage(NdefRecord.createTextRecord("en", beacon.record())));
		beacons.put(Arrays.toString(tag.getId()), beacon);
		return tag;
	}

	/**
	 * A tag whose only NDEF record is a Text record holding text.
	 */
	public static Tag textTag(String text) {
		return ndefTag(new NdefMessage(NdefRecord.createTextRecord("en", text)));
	}

	/**
	 * A tag whose NDEF message holds no Text record.
	 */
	public static Tag noTextTag() {
		return ndefTag(new NdefMessage(NdefRecord.createUri("http://example.com")));
	}

	/**
	 * The intent MainActivity gets when the tag is tapped.
	 */
	public static Intent tapIntent(Tag tag) {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	private static synchronized Tag ndefTag(NdefMessage message) {
		Bundle extras = new Bundle();
		extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
		extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
		extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		byte[] id = {0x04, 0, 0, 0, 0, 0, (byte) nextId++};
		return Tag.createMockTag(id, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 0L);
	}

	static synchronized SimulatedBeacon beaconFor(Tag tag) {
		return beacons.get(Arrays.toString(tag.getId()));
	}

	/**
	 * The text of the message's first Text record, or null.
	 */
	static String text(NdefMessage message) {
		for(NdefRecord record : message.getRecords()) {
			if(record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
				byte[] payload = record.getPayload();
				int start = 1 + (payload[0] & 0x3f);
				return new String(payload, start, payload.length - start, Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16"));
			}
		}
		return null;
	}
}
