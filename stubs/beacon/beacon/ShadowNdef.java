// Stand-in for the beacon device, used by tests: NDEF reads and writes on the tag (Robolectric shadow).
package beacon;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A tag made by BeaconTags.tagFor reads as its beacon's record and passes the text of a write to
 * the beacon; other tags read as the message they were made with.
 */
@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {

	@Implementation
	protected NdefMessage getNdefMessage() {
		checkConnected();
		SimulatedBeacon beacon = BeaconTags.beaconFor(realTech.getTag());
		if(beacon == null)
			return ((Ndef) realTech).getCachedNdefMessage();
		return new NdefMessage(NdefRecord.createTextRecord("en", beacon.record()));
	}

	@Implementation
	protected void writeNdefMessage(NdefMessage message) {
		checkConnected();
		SimulatedBeacon beacon = BeaconTags.beaconFor(realTech.getTag());
		String text = BeaconTags.text(message);
		if(beacon != null && text != null)
			beacon.write(text);
	}
}
