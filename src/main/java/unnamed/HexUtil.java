/*
 * Converts between bytes, ints and hex strings; toHexWord produces the little-endian words that
 * the slot editors store.
 */
package unnamed;

public final class HexUtil {
	/**
	 * A negative b is sign-extended to eight digits and only the last two are kept, while short
	 * results are left-padded: (byte)-128 gives "80" and 5 gives "05".
	 */
	public static String toHexByte(byte b) {
		String s = Integer.toHexString(b);
		if(s.length() > 2)
			s = s.substring(s.length() - 2, s.length());
		else
			s = new StringBuilder("00000000".substring(0, 2)).replace(2 - s.length(), 2, s).toString();
		return s;
	}

	/**
	 * For i from 0 to 65535, reverseBytes moves the swapped low two bytes into the top half, and
	 * dividing by 65536 brings them down: 0x1234 gives "3412".
	 */
	public static String toHexWord(int i) {
		String s = Integer.toHexString(Integer.reverseBytes(i) / 65536);
		if(s.length() > 4)
			s = s.substring(s.length() - 4, s.length());
		else
			s = new StringBuilder("00000000".substring(0, 4)).replace(4 - s.length(), 4, s).toString();
		return s;
	}

	/**
	 * Puts s1 between successive character pairs of s, so ("a1b2c3", ":") gives "a1:b2:c3"; an odd
	 * final character is kept alone.
	 */
	public static String interleave(String s, String s1) {
		StringBuilder stringbuilder = new StringBuilder(s.length() + s1.length() * (s.length() / 2) + 1);
		int i = 0;
		String s2 = "";
		for(; i < s.length(); i += 2) {
			stringbuilder.append(s2).append(s.substring(i, Math.min(i + 2, s.length())));
			s2 = s1;
		}

		return stringbuilder.toString();
	}

	public static String toHex(byte abyte0[]) {
		StringBuilder stringbuilder = new StringBuilder();
		for(int i = 0; i < abyte0.length; i++) {
			String s = Integer.toHexString(abyte0[i] & 0xff);
			if(s.length() < 2)
				s = "0" + s;
			stringbuilder.append(s);
		}

		return stringbuilder.toString();
	}

	public static short readShortLE(byte abyte0[], int i) {
		short word0 = 0;
		for(int j = 0; j < 2; j++)
			word0 = (short)(word0 | (abyte0[j + i] & 0xff) << j * 8);

		return word0;
	}

	/**
	 * Expects an even length; with an odd one, charAt(j + 1) throws.
	 */
	public static byte[] fromHex(String s) {
		int i = s.length();
		byte abyte0[] = new byte[i / 2];
		for(int j = 0; j < i; j += 2)
			abyte0[j / 2] = (byte)((Character.digit(s.charAt(j), 16) << 4) + Character.digit(s.charAt(j + 1), 16));

		return abyte0;
	}

	public static String toHexUpper(byte abyte0[]) {
		String as[] = {
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", 
			"A", "B", "C", "D", "E", "F"
		};
		StringBuilder stringbuilder = new StringBuilder();
		for(int i = 0; i < abyte0.length; i++) {
			int j = abyte0[i] & 0xff;
			stringbuilder.append(as[j >> 4 & 0xf]);
			stringbuilder.append(as[j & 0xf]);
		}

		return stringbuilder.toString();
	}
}
