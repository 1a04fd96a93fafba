// Stand-in for the beacon device, used by tests: the NFC connection to the tag (Robolectric shadow).
package beacon;

import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowBasicTagTechnology {
	@RealObject
	protected TagTechnology realTech;
	private boolean connected = false;

	@Implementation
	protected void connect() {
		connected = true;
	}

	@Implementation
	protected void close() {
		connected = false;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	/**
	 * As on a device: tag I/O without connect() first throws.
	 */
	void checkConnected() {
		if(!connected)
			throw new IllegalStateException("Call connect() first!");
	}
}
