/*
 * Stand-in for the maker's common library, which can't be had: only the members that the parts call.
 */
package com.github.melrevia.common.algorithm.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES from the JDK, keyed by the first 8 bytes of the key text; the cipher text is written in hex.
 */
public final class Des {

    private static final String ALGORITHM = "DES";

    private Des() {
    }

    public static String encrypt(String text, String key) {
        return HexFormat.of().formatHex(run(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @throws IllegalArgumentException when the text is not hex or does not decrypt with the key
     */
    public static String decrypt(String hex, String key) {
        return new String(run(Cipher.DECRYPT_MODE, key, HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, String key, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
            cipher.init(mode, new SecretKeySpec(keyBytes, ALGORITHM));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("DES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
        }
    }
}
