/*
 * Provides the SDK's string encryption helpers: AES-GCM encryption and decryption that produce hex
 * text, decryption of older AES formats, ROT13, and SHA-256 hex digests. Every AES method turns a
 * string key into 16 raw bytes through getRawKey and moves binary data as hex through toHex and
 * toByte. When the class first loads, a static block reads a version flag from the SDK
 * preferences. If the flag is not current, it decrypts the user id stored in the ECB format,
 * clears the preferences, and writes the id back in GCM format along with the new flag. It also
 * clears the analysis preferences, keeping only a re-encrypted first-boot marker, and clears the
 * reward and recommend preferences when a user id was recovered.
 */
package jp.valdelix.sdk.common.util;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.valdelix.sdk.analysis.AnalysisNetworkConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

public class EncryptionUtils {

    /**
     * Preference key for the stored encryption version that the static block compares with
     * currentCryptVer.
     */
    private static final String cryptAlgoFlgPrefKey = "49DBDDA1F6D2617B78C7F70DEF494BF6";
    /**
     * Preference key under which the static block looks for a user id encrypted with AES/ECB.
     */
    private static final String oldUserIdKeyECB = "876293D0801C6FF99A4FC4A4F4C885CD";
    private static final String oldUserIdKeyNoMode = "876293D0801C6FF99A4FC4A4F4C885CD";
    /**
     * Version written after migration; any other stored value, including none, causes migration
     * when the class loads.
     */
    private static final String currentCryptVer = "2";

    /**
     * Set to true only after non-null preferences were seen, whether or not migration ran.
     */
    private static boolean hasCryptModeChecked = false;

    // Re-encrypts the stored user id with the current algorithm and resets the SDK preferences
    // when the stored encryption version is outdated.
    static {
        // A static block runs once per class loading, so if the preferences are unavailable here,
        // migration is not retried and the flag stays false.
        SharedPreferences sp = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
        if (sp == null) {
            LogUtils.debug("####### Context is null.");
            new Exception().printStackTrace();
        } else {
            String prefFlg = sp.getString(cryptAlgoFlgPrefKey, null);
            // A missing flag (null) also enters this branch.
            if (!currentCryptVer.equals(prefFlg)) {
                String orgDecodedUserId = null;
                String oldUserIdEnc = null;

                if (currentCryptVer.equals(prefFlg)) {
                    oldUserIdEnc = sp.getString(ValdelixSettings.getSharedPrefKeyIUserId(), null);
                    if (oldUserIdEnc != null) {
                        orgDecodedUserId = decryptAES128GCM("userid0519", oldUserIdEnc);

                    }
                } else {
                    // decryptAES128ECB returns null on any failure, which leaves orgDecodedUserId
                    // null so no id is rewritten.
                    oldUserIdEnc = sp.getString(oldUserIdKeyECB, null);
                    if (oldUserIdEnc != null) {
                        orgDecodedUserId = decryptAES128ECB("userid0519", oldUserIdEnc);
                    }

                }
                SharedPreferences.Editor et = sp.edit();
                // On commit, the editor applies clear() before the puts, so only the re-encrypted
                // id and the version flag remain.
                et.clear();

                if (orgDecodedUserId != null) {
                    String newUserIdEnc = encryptAES128("userid0519", orgDecodedUserId);
                    et.putString(ValdelixSettings.getSharedPrefKeyIUserId(), newUserIdEnc);
                    LogUtils.debug("####### encryption changed: " + oldUserIdEnc + " ==> " + newUserIdEnc);

                }


                et.putString(cryptAlgoFlgPrefKey, currentCryptVer);

                // commit() writes synchronously, so the version flag is stored before the other
                // preference files are touched.
                et.commit();
                SharedPreferences spAnalysis = Utils.getSDKSharedPreferences(AnalysisNetworkConsts.sdkType);
                if (spAnalysis != null) {
                    // Only whether "AnFirstBoot" exists matters; its old value is discarded and
                    // replaced by a fresh GCM encryption of "1", keyed by the first-boot key from
                    // AnalysisNetworkConsts.
                    String val = spAnalysis.getString("AnFirstBoot", null);
                    SharedPreferences.Editor etAnalysis = spAnalysis.edit();
                    etAnalysis.clear();
                    if (val != null) {
                        val = encryptAES128(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), "1");
                        etAnalysis.putString("AnFirstBoot", val);
                    }
                    etAnalysis.commit();
                }

                // Reward and recommend preferences are wiped only when a legacy user id was
                // recovered.
                if (orgDecodedUserId != null) {
                    SharedPreferences prefReward = Utils.getSDKSharedPreferences(RewardNetworkConsts.sdkType);
                    prefReward.edit().clear().commit();
                    SharedPreferences prefRecommend = Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType);
                    prefRecommend.edit().clear().commit();
                }
            }
            hasCryptModeChecked = true;
        }
    }

    /**
     * Shifts ASCII letters 13 places within their case and leaves every other character unchanged,
     * so applying it twice returns the input; for example "Ab-z" becomes "No-m".
     */
    static public String rot13(final String original) {
        final StringBuilder enc = new StringBuilder();

        for (int i = 0; i < original.length(); ++i) {
            char c = original.charAt(i);

            if (('a' <= c && c <= 'm') || ('A' <= c && c <= 'M')) {
                c += 13;
            } else if (('n' <= c && c <= 'z') || ('N' <= c && c <= 'Z')) {
                c -= 13;
            }

            enc.append(c);
        }

        return enc.toString();
    }

    /**
     * Both public entry points delegate to the GCM variants, so their output and input use the
     * hex(IV)-hex(ciphertext) format.
     */
    static public String encryptAES128(final String key, final String plainStr) {
        return encryptAES128GCM(key, plainStr);
    }

    static public String decryptAES128(final String key, final String value) {
        return decryptAES128GCM(key, value);
    }

    /**
     * Logs and always throws RuntimeException, so this mode can no longer encrypt.
     */
    @Deprecated
    static public String encryptAES128NoMode(final String key, final String plainStr) {
        LogUtils.debug("Deprecated Encryption Algorithms.");
        throw new RuntimeException();
    }

    /**
     * Cipher "AES" without a mode uses the provider's default mode and padding; any exception is
     * logged and yields null.
     */
    static private String decryptAES128NoMode(final String key, final String value) {
        String plainStr = null;
        try {
            byte[] enc_key = getRawKey(key.getBytes(StandardCharsets.UTF_8));
            byte[] toBytes = EncryptionUtils.toByte(value);
            SecretKeySpec skeySpec = new SecretKeySpec(enc_key, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(toBytes);
            plainStr = new String(decrypted);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

        return plainStr;
    }

    @Deprecated
    static public String encryptAES128ECB(final String key, final String plainStr) {
        LogUtils.debug("Deprecated Encryption Algorithms.");
        throw new RuntimeException();
    }

    /**
     * Decrypts hex ciphertext with AES/ECB/PKCS5Padding and returns null on bad hex, a wrong key
     * or a padding failure, since every exception is caught.
     */
    static public String decryptAES128ECB(final String key, final String value) {
        String plainStr = null;
        try {
            byte[] keystrByte = getRawKey(key.getBytes(StandardCharsets.UTF_8));
            byte[] toBytes = EncryptionUtils.toByte(value);
            SecretKeySpec skeySpec = new SecretKeySpec(keystrByte, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(toBytes);
            plainStr = new String(decrypted);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

        return plainStr;
    }

    // Output format: hex(IV) + "-" + hex(ciphertext)
    static public String encryptAES128GCM(final String key, final String plainStr) {
        String enc = null;
        try {
            // A null plaintext is encrypted as the empty string, so success still yields a
            // non-null result.
            String newStr = plainStr == null ? "" : plainStr;
            byte[] keyByte = getRawKey(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(keyByte, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates a fresh random IV on each call; the same
            // input encrypts differently each time, which is why the IV is stored in the output.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] ct = cipher.doFinal(newStr.getBytes(StandardCharsets.UTF_8));
            // With a 12-byte IV and the 16-byte GCM tag appended to the ciphertext, encrypting "1"
            // gives 24 hex digits, a '-', then 34 hex digits.
            enc = EncryptionUtils.toHex(cipher.getIV()) + "-" + EncryptionUtils.toHex(ct);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return enc;
    }

    /**
     * Returns null when value is null, lacks a '-', has bad hex, or fails the GCM tag check under
     * this key, since all of these throw and are caught.
     */
    static public String decryptAES128GCM(final String key, final String value) {
        String plainStr = null;
        try {
            final String[] ivctSet = value.split("-", 0);
            byte[] keyByte = getRawKey(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = EncryptionUtils.toByte(ivctSet[0]);
            byte[] ct = EncryptionUtils.toByte(ivctSet[1]);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(keyByte, "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(ct);
            // The decrypted bytes are read with the platform default charset, while encryption
            // used UTF-8.
            plainStr = new String(decrypted);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return plainStr;
    }

    // Truncates or pads the key with '0' to 16 bytes.
    private static byte[] getRawKey(final byte[] keyByte) {
        byte[] rawByte = new byte[16];
        for (int i = 0; i < rawByte.length; ++i) {
            // For example, the key "abc" yields 'a','b','c' followed by thirteen 0x30 bytes; bytes
            // past the sixteenth are dropped, so keys sharing their first 16 bytes give the same
            // AES key.
            if (keyByte.length >= (i + 1)) {
                rawByte[i] = keyByte[i];
            } else {
                rawByte[i] = (byte) 0x30;
            }
        }

        return rawByte;
    }

    /**
     * Decodes two hex digits per byte in either case; an odd trailing digit is ignored and non-hex
     * text throws NumberFormatException. "FF" parses to 255, and byteValue() makes it -1.
     */
    private static byte[] toByte(final String s) {
        int len = s.length() / 2;
        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            int idx = i * 2;
            bytes[i] = Integer.valueOf(s.substring(idx, idx + 2), 16).byteValue();
        }

        return bytes;
    }

    /**
     * Uppercase digits, so every hex string produced here is uppercase.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * A null array gives "" rather than an exception.
     */
    private static String toHex(final byte[] value) {
        if (value == null) {
            return "";
        }
        int byteLen = value.length;
        StringBuffer sb = new StringBuffer(byteLen * 2);

        for (int i = 0; i < byteLen; i++) {

            appendHex(sb, value[i]);

        }
        return sb.toString();
    }
    /**
     * Returns the digest of the UTF-8 bytes as 64 uppercase hex digits, or null if hashing throws,
     * for example on a null base.
     */
    public static String sha256(String base) {
        String sha256hex = null;
        try {
            byte[] bytes = base.getBytes(StandardCharsets.UTF_8);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            byte[] digest = md.digest();
            sha256hex = EncryptionUtils.toHex(digest);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return sha256hex;
    }

    private static void appendHex(final StringBuffer sb, final byte b) {
        // Masking after the shift undoes sign extension: for b = -1, (b >> 4) is -1 and & 0x0f
        // gives 15, so the output is "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
