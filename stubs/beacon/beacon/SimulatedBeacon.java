// Stand-in for the beacon device, used by tests: the beacon behind the NFC tag and what it answers.
package beacon;

import java.math.BigInteger;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Its tag text is its status record with a fresh challenge: 0..8 "34040216", 8..40 beacon
 * ID, 40..52 MAC, 60..62 power mode, 64..96 challenge, 104..440 slot frame, 440..552 status block.
 * A write is obeyed only when it starts with "1c050216" followed by AES-ECB(unlock key, challenge
 * + 1) for the challenge last read; each challenge answers one write. A text written that is not
 * a command (no "1c050216" first) stays on its tag as written until the beacon is tapped again.
 */
public final class SimulatedBeacon {
	public final String beaconId;
	public final String mac;
	public final String unlockKey;
	public String powerMode;
	public String slotFrame;
	public String statusBlock;
	private String challenge = null;
	String foreignText = null;
	private final Random random = new Random();

	/**
	 * beaconId and unlockKey are 32 hex digits, mac 12, powerMode "01" (on) or "04" (off),
	 * slotFrame 336 and statusBlock 112; the slot type codes of the status block are taken from
	 * the slot frame.
	 */
	public SimulatedBeacon(String beaconId, String mac, String unlockKey, String powerMode, String slotFrame, String statusBlock) {
		this.beaconId = beaconId;
		this.mac = mac;
		this.unlockKey = unlockKey;
		this.powerMode = powerMode;
		this.statusBlock = statusBlock;
		setSlotFrame(slotFrame);
	}

	/**
	 * "A8010216", the five 64-digit slots, "00010216".
	 */
	public static String frame(String slot0, String slot1, String slot2, String slot3, String slot4) {
		return "A8010216" + slot0 + slot1 + slot2 + slot3 + slot4 + "00010216";
	}

	/**
	 * A status block: uptime, packet count and EID counter as 8 hex digits, firmware major, minor
	 * and patch and hardware revision as 2 hex digits (odd revision = accelerometer). The slot type codes at 8..18 are filled in from the slot frame.
	 */
	public static String status(int uptime, int packetCount, int eidCounter, int fwMajor, int fwMinor, int fwPatch, int hwRevision) {
		return "000000000000000000000000" + String.format("%08X%08X%08X%02X%02X%02X00%02X", uptime, packetCount, eidCounter, fwMajor, fwMinor, fwPatch, hwRevision)
			+ "000000000000000000000000000000000000000000000000000000";
	}

	private void setSlotFrame(String frame) {
		slotFrame = frame;
		StringBuilder types = new StringBuilder();
		for(int i = 0; i < 5; i++)
			types.append(frame.substring(16 + 64 * i, 18 + 64 * i));
		statusBlock = statusBlock.substring(0, 8) + types + statusBlock.substring(18);
	}

	/**
	 * The text of its tag: its status record with a new challenge, or a text written that was not
	 * a command.
	 */
	public synchronized String record() {
		if(foreignText != null)
			return foreignText;
		challenge = String.format("%032X", new BigInteger(128, random));
		return "34040216" + beaconId + mac + "00000000" + powerMode + "00" + challenge + "00000000" + slotFrame + statusBlock;
	}

	/**
	 * Takes a text written to its tag; returns whether it was obeyed.
	 */
	public synchronized boolean write(String text) {
		String expected = challenge == null ? null : response(challenge);
		challenge = null;
		if(!text.startsWith("1c050216"))
			foreignText = text;
		if(expected == null || text.length() < 56 || !text.startsWith("1c050216") || !text.substring(8, 40).equalsIgnoreCase(expected))
			return false;
		String command = text.substring(44, 46);
		if(command.equals("01") || command.equals("04"))
			powerMode = command;
		String frame = text.substring(56);
		if(frame.length() == 336 && frame.toUpperCase().startsWith("A8010216") && frame.endsWith("00010216"))
			setSlotFrame(frame);
		return true;
	}

	/**
	 * AES-ECB with the unlock key over challenge + 1, as one 16-byte block, in hex.
	 */
	private String response(String challenge) {
		byte[] sum = new BigInteger(challenge, 16).add(BigInteger.ONE).toByteArray();
		byte[] block = new byte[16];
		int n = Math.min(sum.length, 16);
		System.arraycopy(sum, sum.length - n, block, 16 - n, n);
		byte[] key = new byte[unlockKey.length() / 2];
		for(int i = 0; i < key.length; i++)
			key[i] = (byte) Integer.parseInt(unlockKey.substring(2 * i, 2 * i + 2), 16);
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return String.format("%032X", new BigInteger(1, aes.doFinal(block)));
		} catch(Exception e) {
			return null;
		}
	}
}
