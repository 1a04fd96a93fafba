/*
 * Builds the reply to a beacon challenge. The 128-bit hex challenge is incremented, encrypted with
 * the hex unlock key as one AES block, and framed with the flags and command code. The caller sets
 * challenge, command, flags and unlockKey before calling buildCommand. labelId, readSlots and
 * frameBuilder are held here for the caller to use afterwards.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class ChallengeBuilder {

    final Context context;
    String challenge = "ffffffffffffffffffffffffffffffff";
    String command = "04";
    String flags = "00";
    String unlockKey;
    String labelId;
    String readSlots;
    BeaconDataLookup configStore = null;
    ConfigFrameBuilder frameBuilder = null;

    ChallengeBuilder(BeaconDataLookup configStore, Context context) {
        this.configStore = configStore;
        this.frameBuilder = new ConfigFrameBuilder();
        this.context = context;
    }

    @SuppressLint("GetInstance")
    private String encryptChallenge() {
        BigInteger ChallengeInt = new BigInteger(challenge, 16);
        ChallengeInt = ChallengeInt.add(BigInteger.ONE);
        byte[] ChallengeBytes = ChallengeInt.toByteArray();
        // Adding one can carry past 128 bits: "ff…ff" becomes 2^128, whose 17-byte form 01 00…00
        // is cut to sixteen zero bytes. A challenge with its top bit set gains a leading sign
        // byte, which the same cut removes.
        if (ChallengeInt.toByteArray().length == 17) {
            ChallengeBytes = Arrays.copyOfRange(ChallengeBytes, 1, ChallengeBytes.length);
        }
        // Keep leading zero bytes so the block stays 16 bytes long
        if (ChallengeBytes.length < 16) {
            byte[] paddedBytes = new byte[16];
            System.arraycopy(ChallengeBytes, 0, paddedBytes, 16 - ChallengeBytes.length, ChallengeBytes.length);
            ChallengeBytes = paddedBytes;
        }
        // The decoded key must be 16, 24 or 32 bytes, or init throws InvalidKeyException and the
        // failure text is returned.
        SecretKeySpec keySpec = new SecretKeySpec(HexUtil.fromHex(unlockKey), "AES");
        Cipher aesCipher = null;
        try {
            // ECB without padding takes exactly one 16-byte block, which the steps above ensure.
            aesCipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            return "Unable to resolve response to challenge";
        }
        try {
            aesCipher.init(Cipher.ENCRYPT_MODE, keySpec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return "Unable to resolve response to challenge";
        }
        byte[] EncryptedChallenge;
        try {
            EncryptedChallenge = aesCipher.doFinal(ChallengeBytes);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return "Unable to resolve response to challenge";
        }

        return HexUtil.toHexUpper(EncryptedChallenge);
    }

    /**
     * Returns the command frame, or "Config parsing error" when encryption reported its failure
     * string or threw, as it does for a missing unlock key or a challenge that is not hex.
     */
    final String buildCommand() {
        String response = "";
        try {
            response = encryptChallenge();
        }
        catch(Exception e) {
            e.printStackTrace();
            return "Config parsing error";
        }
        if(response.equalsIgnoreCase("Unable to resolve response to challenge")) {
            return "Config parsing error";
        }
        else {
            // The frame is a header, the 32-character response, flags, "00", the command code and
            // a fixed tail; with two-character flags and code it is 56 characters long.
            return "1c050216" + response + flags + "00" + command + "0000050216";
        }
    }
}
