/*
 * Reads and rewrites a hex frame of five 64-character slots after an 8-character header, with slot
 * n starting at 8 + 64n. Each slot's type byte sits at characters 8..10 and is named by typeLabel.
 * Numeric fields are two-digit signed bytes or four-digit little-endian words. rewriteFrame fills
 * or clears ACT, STAT and URL slots from the settings maps and writes shared header values into
 * every used slot. The parse and decode methods read the same positions back.
 */
package unnamed;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;

public final class SlotFrameEditor {
	/**
	 * parseSlotMap stores the slot at 8 + 64j under the j-th name.
	 */
	private static final String[] slotNames = { "SlotConfig0", "SlotConfig1", "SlotConfig2", "SlotConfig3", "SlotConfig4" };

	/**
	 * Any code not listed, including the "FF" left in a cleared slot, gives "N/A", which
	 * rewriteFrame treats as a free slot.
	 */
	public static String typeLabel(String s) {
		if(s.equalsIgnoreCase("00"))
			return "UID";
		if(s.equalsIgnoreCase("10"))
			return "URL";
		if(s.equalsIgnoreCase("20"))
			return "TLM";
		if(s.equalsIgnoreCase("30"))
			return "EID";
		if(s.equalsIgnoreCase("80"))
			return "STAT";
		if(s.equalsIgnoreCase("81"))
			return "ACT";
		return "N/A";
	}

	/**
	 * s1 is parsed as decimal and only its low byte is kept, so "-4" becomes "fc" and "300"
	 * becomes "2c".
	 */
	private static String writeByteAt4(String s, String s1) {
		StringBuilder stringbuilder = new StringBuilder(s);
		stringbuilder.replace(4, 6, HexUtil.toHexByte((byte) Integer.parseInt(s1)));
		return stringbuilder.toString();
	}

	/**
	 * Rewrites all five slots of s. s1 goes to each used slot's first word and s2 to chars 4..6.
	 * s2 added to the running value s3, which starts as the calibrated tx power, goes to chars
	 * 6..8. s needs at least 328 chars. Every map
	 * key read below must be present, or a NullPointerException or NumberFormatException ends the
	 * call.
	 */
	public static String rewriteFrame(String s, String s1, String s2, String s3, HashMap<String, String> hashmap,
										HashMap<String, String> hashmap1, HashMap<String, String> hashmap2, HashMap<String, String> hashmap3) {
		StringBuilder stringbuilder = new StringBuilder(s);
		// s6 is the running value; s2 + s6 goes to chars 6..8, and s6 advances only in the common
		// block at the end of each pass.
		String s6 = s3;
		String slotconfig[] = SlotNames.slotNames;
		int i = slotconfig.length;
		// k is the current slot's offset, starting past the header.
		int k = 8;
		// These record whether an ACT, STAT or URL slot has been filled, so each kind is written
		// at most once per call.
		boolean flag = false;
		boolean flag1 = false;
		boolean flag2 = false;
		for(int i1 = 0; i1 < i; i1++) {
			// ACT slot: filled once while an activity threshold is set, any further ACT slot is cleared
			if(hashmap3.get("threshold").length() > 0) {
				// The ACT, STAT and URL blocks run in turn on the same slot and each re-reads its
				// type byte. A slot filled by an earlier block is no longer N/A, so later blocks
				// skip it. A slot cleared to FF becomes N/A and can be filled by a later block in
				// the same pass.
				if(typeLabel(stringbuilder.toString().substring(8 + k, 10 + k)).equalsIgnoreCase("ACT")
					|| typeLabel(stringbuilder.toString().substring(8 + k, 10 + k)).equalsIgnoreCase("N/A")) {
					if(!flag) {
						String s7 = stringbuilder.toString().substring(k, 64 + k);
						StringBuilder stringbuilder1 = new StringBuilder(s7);
						// Each setting is parsed as decimal and written as a little-endian word;
						// for example odr "400" gives "9001".
						String s13 = HexUtil.toHexWord(Integer.parseInt((String) hashmap2.get("odr")));
						String s14 = HexUtil.toHexWord(Integer.parseInt((String) hashmap2.get("fullscale")));
						String s15 = HexUtil.toHexWord(Integer.parseInt((String) hashmap3.get("threshold")));
						String s16 = HexUtil.toHexWord(Integer.parseInt((String) hashmap3.get("debounce")));
						String s17 = HexUtil.toHexWord(Integer.parseInt((String) hashmap3.get("keepactive")));
						// ACT layout: odr 10..14, fullscale 14..18, "01" at 18..20, debounce
						// 20..24, keepactive 24..28, threshold 28..32, type "81", and "06" at
						// 62..64.
						stringbuilder1.replace(10, 14, s13);
						stringbuilder1.replace(14, 18, s14);
						stringbuilder1.replace(18, 20, "01");
						stringbuilder1.replace(20, 24, s16);
						stringbuilder1.replace(24, 28, s17);
						stringbuilder1.replace(28, 32, s15);
						stringbuilder1.replace(8, 10, "81");
						stringbuilder1.replace(62, 64, "06");
						s7 = stringbuilder1.toString();
						// The value is floored at -40, so s2 "-4" with s6 "-38" gives -40, written
						// as "d8".
						String s18 = Integer.toString(Integer.valueOf(s2).intValue() + Integer.valueOf(s6).intValue());
						if(Integer.valueOf(s18).intValue() < -40)
							s18 = Integer.toString(-40);
						// The common block below writes chars 0..8 of this slot again with the
						// same values.
						String s19 = writeIntAt0(s7, s1, false);
						String s20 = writeByteAt4(s19, s2);
						String s21 = writeByteAt6(s20, s18);
						stringbuilder.replace(k, k + 64, s21);
						flag = true;
					} else {
						String s8 = stringbuilder.toString().substring(8 + k, 10 + k);
						String s1x = typeLabel(s8);
						if(s1x.equalsIgnoreCase("ACT"))
							stringbuilder.replace(k, k + 64, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
					}
				}
			} else {
				String s9 = stringbuilder.toString().substring(8 + k, 10 + k);
				String s18 = typeLabel(s9);
				if(s18.equalsIgnoreCase("ACT"))
					stringbuilder.replace(k, k + 64, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
			}
			// STAT slot: filled once while an RMS or min/max interval is set, any further STAT slot is cleared
			if(Integer.parseInt((String) hashmap1.get("minmaxinterval")) > 0 || Integer.parseInt((String) hashmap1.get("rmsinterval")) > 0) {
				if(typeLabel(stringbuilder.toString().substring(8 + k, 10 + k)).equalsIgnoreCase("STAT")
					|| typeLabel(stringbuilder.toString().substring(8 + k, 10 + k)).equalsIgnoreCase("N/A")) {
					if(!flag1) {
						String s10 = stringbuilder.toString().substring(k, 64 + k);
						StringBuilder stringbuilder2 = new StringBuilder(s10);
						// STAT layout: odr 10..14, fullscale 14..18, rmsinterval 18..22,
						// minmaxinterval 22..26, type "80", and "10" at 62..64.
						String s22 = HexUtil.toHexWord(Integer.parseInt((String) hashmap1.get("rmsinterval")));
						String s23 = HexUtil.toHexWord(Integer.parseInt((String) hashmap2.get("odr")));
						String s24 = HexUtil.toHexWord(Integer.parseInt((String) hashmap1.get("minmaxinterval")));
						String s25 = HexUtil.toHexWord(Integer.parseInt((String) hashmap2.get("fullscale")));
						stringbuilder2.replace(10, 14, s23);
						stringbuilder2.replace(14, 18, s25);
						stringbuilder2.replace(18, 22, s22);
						stringbuilder2.replace(22, 26, s24);
						stringbuilder2.replace(8, 10, "80");
						stringbuilder2.replace(62, 64, "10");
						s10 = stringbuilder2.toString();
						String s26 = Integer.toString(Integer.valueOf(s2).intValue() + Integer.valueOf(s6).intValue());
						if(Integer.valueOf(s26).intValue() < -40)
							s26 = Integer.toString(-40);
						String s27 = writeIntAt0(s10, s1, false);
						String s28 = writeByteAt4(s27, s2);
						String s29 = writeByteAt6(s28, s26);
						stringbuilder.replace(k, k + 64, s29);
						flag1 = true;
					} else {
						String s11 = stringbuilder.toString().substring(8 + k, 10 + k);
						String s2x = typeLabel(s11);
						if(s2x.equalsIgnoreCase("STAT"))
							stringbuilder.replace(k, k + 64, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
					}
				}
			} else {
				String s12 = stringbuilder.toString().substring(8 + k, 10 + k);
				String s30 = typeLabel(s12);
				if(s30.equalsIgnoreCase("STAT"))
					stringbuilder.replace(k, k + 64, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
			}
			// URL slot: filled once while a URL is set, any further URL slot is cleared
			if(hashmap.get("url").length() > 0) {
				if(typeLabel(stringbuilder.toString().substring(8 + k, 10 + k)).equalsIgnoreCase("URL")
					|| typeLabel(stringbuilder.toString().substring(8 + k, 10 + k)).equalsIgnoreCase("N/A")) {
					if(!flag2) {
						String s13 = stringbuilder.toString().substring(k, 64 + k);
						StringBuilder stringbuilder3 = new StringBuilder(s13);
						// An encoding longer than 26 bytes (52 hex digits) is cut there, so that it
						// ends before the length byte at 62 and the slot keeps its 64 digits.
						byte[] s31 = UrlDecoder.encodeUrl(((String)hashmap.get("schemeprefix"))+(String) hashmap.get("url"));
						String s32 = StringUtils.left(HexUtil.toHex(s31), 52);
						stringbuilder3.replace(8, 10, "10");
						// The encoding overwrites exactly its own length from char 10; characters
						// after it, up to 62, keep their old contents.
						stringbuilder3.replace(10, s32.length() + 10, s32);
						// The length byte is the encoded byte count plus one, so a 9-byte encoding
						// (18 digits) gives "0a".
						String s33 = Integer.toHexString((s32.length() / 2) + 1);
						if(s33.length() == 1)
							s33 = "0" + s33;
						stringbuilder3.replace(62, 64, s33);
						s13 = stringbuilder3.toString();
						String s34 = Integer.toString(Integer.valueOf(s2).intValue() + Integer.valueOf(s6).intValue());
						if(Integer.valueOf(s34).intValue() < -40)
							s34 = Integer.toString(-40);
						String s35 = writeIntAt0(s13, s1, false);
						String s36 = writeByteAt4(s35, s2);
						String s37 = writeByteAt6(s36, s34);
						stringbuilder.replace(k, k + 64, s37);
						flag2 = true;
					} else {
						String s14 = stringbuilder.toString().substring(8 + k, 10 + k);
						String s3x = typeLabel(s14);
						if(s3x.equalsIgnoreCase("URL"))
							stringbuilder.replace(k, k + 64, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
					}
				}
			} else {
				String s15 = stringbuilder.toString().substring(8 + k, 10 + k);
				String s38 = typeLabel(s15);
				if(s38.equalsIgnoreCase("URL"))
					stringbuilder.replace(k, k + 64, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
			}
			// every used slot gets the common header values; the running offset accumulates per used slot
			if(!(typeLabel(stringbuilder.toString().substring(8 + k, 10 + k)).equalsIgnoreCase("N/A"))) {
				// Every slot with a known type, including UID, TLM and EID slots not touched
				// above, gets s2 at 4..6, the running value at 6..8 and s1 at 0..4.
				String s16 = stringbuilder.toString().substring(k, 64 + k);
				String s39 = writeByteAt4(s16, s2);
				String s40 = Integer.toString(Integer.valueOf(s2).intValue() + Integer.valueOf(s6).intValue());
				if(Integer.valueOf(s40).intValue() < -40)
					s40 = Integer.toString(-40);
				String s41 = writeByteAt4(s39, s2);
				// With s3 "0" and s2 "-4", the first used slot gets -4 ("fc"), the second -8
				// ("f8"), and so on, until the value stops at -40.
				if(Integer.valueOf(s2).intValue() + Integer.valueOf(s6).intValue() < -40) {
					s6 = Integer.toString(-40);
				} else {
					s6 = Integer.toString(Integer.valueOf(s2).intValue() + Integer.valueOf(s6).intValue());
				}
				String s43 = writeByteAt6(s41, s40);
				String s44 = writeIntAt0(s43, s1, typeLabel(stringbuilder.toString().substring(8 + k, 10 + k)).equalsIgnoreCase("TLM"));
				stringbuilder.replace(k, k + 64, s44);
			}
			k += 64;
		}

		return stringbuilder.toString();
	}

	/**
	 * With flag set the value is i*10/1000 in integer math, so "1000" gives 10 ("0a00") instead of
	 * 1000 ("e803").
	 */
	private static String writeIntAt0(String s, String s1, boolean flag) {
		StringBuilder stringbuilder = new StringBuilder(s);
		int i = Integer.parseInt(s1);
		int j = flag ? i * 10 / 1000 : i;
		stringbuilder.replace(0, 4, HexUtil.toHexWord(j));
		return stringbuilder.toString();
	}

	/**
	 * Needs at least 336 characters or substring throws; only chars 8..328 are split into the five
	 * slots.
	 */
	public static HashMap<String, String> parseSlotMap(String s) {
		HashMap hashmap = new HashMap();
		String s1 = s.substring(0, 336);
		String salots[] = SlotFrameEditor.slotNames;
		int i = 8;
		for(int j = 0;j < salots.length; j++) {
			String s2 = salots[j];
			String s3 = s1.substring(i, i + 64);
			hashmap.put(s2, s3);
			i += 64;
		}

		return hashmap;
	}

	/**
	 * Reads chars 4..6 as a signed byte, so "fc" gives "-4" and "7f" gives "127"; decodeByteAt6
	 * does the same at 6..8.
	 */
	public static String decodeByteAt4(String s) {
		String s1 = Byte.toString((byte) Integer.parseInt(s.substring(4, 6), 16));
		return s1;
	}

	private static String writeByteAt6(String s, String s1) {
		StringBuilder stringbuilder = new StringBuilder(s);
		stringbuilder.replace(6, 8, HexUtil.toHexByte((byte) Integer.parseInt(s1)));
		return stringbuilder.toString();
	}

	/**
	 * reverseBytes and then division by 65536 turn a little-endian word into its value: "0a00" is
	 * 2560, reversed to 0x000a0000, giving 10. Words whose second byte is 0x80 or more come out
	 * negative, so "0080" gives -32768.
	 */
	public static HashMap<String, String> parseIntervals(String s) {
		HashMap hashmap = new HashMap();
		String s1 = s.substring(18, 22);
		String s2 = s.substring(22, 26);
		int i = Integer.reverseBytes(Integer.parseInt(s1, 16)) / 65536;
		int j = Integer.reverseBytes(Integer.parseInt(s2, 16)) / 65536;
		String s3 = Integer.toString(i);
		String s4 = Integer.toString(j);
		hashmap.put("rmsinterval", s3);
		hashmap.put("minmaxinterval", s4);
		return hashmap;
	}

	public static String decodeByteAt6(String s) {
		String s1 = Byte.toString((byte) Integer.parseInt(s.substring(6, 8), 16));
		return s1;
	}

	/**
	 * Reads the odr and fullscale words at the positions the ACT and STAT layouts share.
	 */
	public static HashMap<String, String> parseAccelerometer(String s) {
		HashMap hashmap = new HashMap();
		String s1 = s.substring(10, 14);
		String s2 = s.substring(14, 18);
		int i = Integer.reverseBytes(Integer.parseInt(s1, 16)) / 65536;
		int j = Integer.reverseBytes(Integer.parseInt(s2, 16)) / 65536;
		String s3 = Integer.toString(i);
		String s4 = Integer.toString(j);
		hashmap.put("accodr", s3);
		hashmap.put("accfs", s4);
		return hashmap;
	}

	/**
	 * No TLM scaling is undone, so a TLM slot written from "1000" reads back as "10".
	 */
	public static String decodeWordAt0(String s) {
		String s1 = Integer.toString(Integer.reverseBytes(Integer.parseInt(s.substring(0, 4), 16)) / 65536);
		return s1;
	}

	/**
	 * Reads the ACT threshold, debounce and keepactive words at the positions rewriteFrame writes
	 * them.
	 */
	public static HashMap<String, String> parseActivity(String s) {
		HashMap hashmap = new HashMap();
		String s1 = s.substring(28, 32);
		String s2 = s.substring(20, 24);
		String s3 = s.substring(24, 28);
		int i = Integer.reverseBytes(Integer.parseInt(s1, 16)) / 65536;
		int j = Integer.reverseBytes(Integer.parseInt(s2, 16)) / 65536;
		int k = Integer.reverseBytes(Integer.parseInt(s3, 16)) / 65536;
		String s4 = Integer.toString(i);
		String s5 = Integer.toString(j);
		String s6 = Integer.toString(k);
		hashmap.put("activityths", s4);
		hashmap.put("activitydebounce", s5);
		hashmap.put("activitykeepactive", s6);
		return hashmap;
	}

	/**
	 * Takes the length byte n at 62..64 and reads n-2 bytes from char 12, skipping the first
	 * encoded byte at 10..12. For example, "0a" reads chars 12..28. A length under 2 puts the end
	 * before 12, and substring throws.
	 */
	public static String decodePayload(String s) {
		String s1 = s.substring(12, 12 + (Integer.parseInt(s.substring(62, 64), 16) - 2) * 2);
		byte abyte0[] = {
				40, 16, 3
		};
		StringBuilder stringbuilder = new StringBuilder();
		for(int i = 0; i < s1.length() - 1; i += 2)
			stringbuilder.append((char) Integer.parseInt(s1.substring(i, i + 2), 16));

		// The three fixed bytes above are placed before the decoded characters, and the result is
		// passed to UrlDecoder.decodeUrl.
		byte[] s2 = ArrayUtils.addAll(abyte0, stringbuilder.toString().getBytes());
		String s3 = UrlDecoder.decodeUrl(s2);
		return s3;
	}
	
    /**
     * Holds the same five names as the private slotNames; rewriteFrame uses only this array's
     * length.
     */
    public static final class SlotNames
    {
        public static final String[] slotNames = { "SlotConfig0", "SlotConfig1", "SlotConfig2", "SlotConfig3", "SlotConfig4" };
    }
}
