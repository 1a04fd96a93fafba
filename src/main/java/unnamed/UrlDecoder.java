package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Eddystone-URL encoding: a scheme code (the index into ConfigFrameBuilder.urlPrefixes) then the
 * rest of the URL, with the expansions below written as their one-byte codes 0x00..0x0d.
 */
public final class UrlDecoder {
	private static final String expansions[] = {
		".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
		".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"
	};

	/**
	 * Gives the scheme byte, then the encoded rest. "https://www.example.com/" gives 01, the bytes
	 * of "example", then 00.
	 */
	public static byte[] encodeUrl(String url) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int position = 0;
		for(int scheme = 0; scheme < ConfigFrameBuilder.urlPrefixes.length; scheme++) {
			if(url.startsWith(ConfigFrameBuilder.urlPrefixes[scheme])) {
				bytes.write(scheme);
				position = ConfigFrameBuilder.urlPrefixes[scheme].length();
				break;
			}
		}
		while(position < url.length()) {
			int code = 0;
			while(code < expansions.length && !url.startsWith(expansions[code], position))
				code++;
			if(code < expansions.length) {
				bytes.write(code);
				position += expansions[code].length();
			} else {
				bytes.write(url.charAt(position));
				position++;
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads a URL frame: byte 0 frame type, byte 1 tx power, byte 2 scheme, then the encoded
	 * rest. A frame shorter than three bytes gives "".
	 */
	public static String decodeUrl(byte[] frame) {
		StringBuilder url = new StringBuilder();
		if(frame.length < 3)
			return "";
		int scheme = frame[2] & 0xff;
		if(scheme < ConfigFrameBuilder.urlPrefixes.length)
			url.append(ConfigFrameBuilder.urlPrefixes[scheme]);
		for(int i = 3; i < frame.length; i++) {
			int code = frame[i] & 0xff;
			if(code < expansions.length)
				url.append(expansions[code]);
			else
				url.append((char) code);
		}
		return url.toString();
	}
}
