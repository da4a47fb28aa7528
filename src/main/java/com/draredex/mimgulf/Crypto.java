/*
 * Wraps an AES/CBC cipher whose key bytes are always the fixed keyText, while the constructor's
 * key argument only shapes the IV. encrypt takes plain text and returns raw cipher bytes. decrypt
 * expects hex text, decodes it with fromHex and returns the plain bytes, so callers convert with
 * toHex and fromHex around the cipher. Both methods re-init the one shared Cipher with the same
 * key and IV, so equal plain text always yields equal cipher text.
 */
package com.draredex.mimgulf;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private Cipher cipher;
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private String ivText;
    private String keyText;
    public static String defaultKey;

    static {
        Crypto.defaultKey = "YOUR_KEY_123";
    }

    /**
     * When crossDomain is true, or when key is 16 or more characters or shorter than 8, the
     * default ivText is kept.
     */
    public Crypto(final String key, final Boolean crossDomain) {
        this.ivText = "YOUR_IV_16_BYTES";
        this.keyText = "YOUR_KEY_16BYTES";
        // Short keys are padded to 16 characters with their own tail reversed and used as the IV
        if (!crossDomain) {
            final int keyLen = key.length();
            if (keyLen < 16) {
                final int ivLen = 16 - keyLen;
                // For example, a 10-character key "abcdefghij" gives ivLen 6 and pos 4, so it
                // takes "efghij", reverses it to "jihgfe" and builds the 16-character IV
                // "abcdefghijjihgfe".
                final int pos = keyLen - ivLen;
                if (pos >= 0) {
                    final String trimmed = key.substring(pos);
                    final String reversed = new StringBuffer(trimmed).reverse().toString();
                    this.ivText = key + reversed;
                }
            }
        }
        this.ivSpec = new IvParameterSpec(this.ivText.getBytes());
        this.keySpec = new SecretKeySpec(this.keyText.getBytes(), "AES");
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding ");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
    }

    public byte[] encrypt(final String text) {
        try {
            // Null or empty input throws a plain Exception("Empty string"), which reaches the
            // caller through rethrowUnchecked even though encrypt declares no checked exception.
            if (text == null || text.length() == 0) {
                throw new Exception("Empty string");
            }
            try {
                this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
                return this.cipher.doFinal(passThrough(text).getBytes());
            }
            catch (Exception e) {
                // Any cipher failure is rethrown as an Exception whose message is prefixed with
                // "[encrypt]".
                throw new Exception("[encrypt] " + e.getMessage());
            }
        }
        catch (Throwable undeclared) {
            throw Crypto.<RuntimeException>rethrowUnchecked(undeclared);
        }
    }

    public byte[] decrypt(final String text) {
        try {
            if (text == null || text.length() == 0) {
                throw new Exception("Empty string");
            }
            try {
                this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
                // Input is read as hex, so "0aff" becomes the two bytes 0x0A and 0xFF before
                // decryption.
                return this.cipher.doFinal(fromHex(text));
            }
            catch (Exception e) {
                throw new Exception("[decrypt] " + e.getMessage());
            }
        }
        catch (Throwable undeclared) {
            throw Crypto.<RuntimeException>rethrowUnchecked(undeclared);
        }
    }

    /**
     * Builds lowercase hex, two characters per byte; values under 16 get a leading zero, so 0x0A
     * becomes "0a" and not "a".
     */
    public static String toHex(final byte[] data) {
        if (data == null) {
            return null;
        }
        String hex = "";
        final int length = data.length;
        for (int i = 0; i < length; ++i) {
            if ((data[i] & 0xFF) < 16) {
                hex = hex + "0" + Integer.toHexString(data[i] & 0xFF);
            }
            else {
                hex = hex + Integer.toHexString(data[i] & 0xFF);
            }
        }
        return hex;
    }

    public static byte[] fromHex(final String text) {
        byte[] data = null;
        // Null or one-character input returns null, and for odd lengths the last character is
        // dropped, since 5 characters give 2 bytes.
        if (text != null && text.length() >= 2) {
            data = new byte[text.length() / 2];
            for (int i = 0; i < data.length; ++i) {
                data[i] = (byte)Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
            }
        }
        return data;
    }

    private static String passThrough(final String arg) {
        return arg;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
