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
	public static byte[] encodeUrl(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		for(int j = 0; j < ConfigFrameBuilder.urlPrefixes.length; j++) {
			if(s.startsWith(ConfigFrameBuilder.urlPrefixes[j])) {
				bytes.write(j);
				i = ConfigFrameBuilder.urlPrefixes[j].length();
				break;
			}
		}
		while(i < s.length()) {
			int k = 0;
			while(k < expansions.length && !s.startsWith(expansions[k], i))
				k++;
			if(k < expansions.length) {
				bytes.write(k);
				i += expansions[k].length();
			} else {
				bytes.write(s.charAt(i));
				i++;
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads a URL frame: byte 0 frame type, byte 1 tx power, byte 2 scheme, then the encoded
	 * rest. A frame shorter than three bytes gives "".
	 */
	public static String decodeUrl(byte abyte0[]) {
		StringBuilder stringbuilder = new StringBuilder();
		if(abyte0.length < 3)
			return "";
		int i = abyte0[2] & 0xff;
		if(i < ConfigFrameBuilder.urlPrefixes.length)
			stringbuilder.append(ConfigFrameBuilder.urlPrefixes[i]);
		for(int j = 3; j < abyte0.length; j++) {
			int k = abyte0[j] & 0xff;
			if(k < expansions.length)
				stringbuilder.append(expansions[k]);
			else
				stringbuilder.append((char) k);
		}
		return stringbuilder.toString();
	}
}
