/*
 * Negotiates a per-session AES key and then encrypts outbound and decrypts inbound payloads with
 * it. publicKey() creates a 2048-bit RSA pair and hands out the Base64 public key; acceptSeed()
 * decrypts the peer's RSA-wrapped seed, checks its shape and keeps it as the raw AES-128 key;
 * enable() then switches outbound()/inbound() from pass-through to AES. Each step throws
 * IOException when called out of order, and clear() returns the object to its initial state.
 */
package dev.carmode.carplusprobe;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 会话级双向 AES。种子经临时 RSA 公钥以 PKCS#1 padding 传递；不做 OAEP 猜测。
 */
public final class SessionCrypto {
    /**
     * Holds the key pair only from publicKey() until a seed is accepted; it is dropped afterwards.
     */
    private KeyPair rsa;
    /**
     * The 16 seed bytes are used directly as the AES-128 key; clear() zero-fills them.
     */
    private byte[] key;
    /**
     * Kept apart from key so a seed can be negotiated before traffic actually switches to AES.
     */
    private boolean enabled;

    public String publicKey() throws IOException {
        // A second call before a seed arrives is rejected, so the seed is always wrapped for the
        // key pair that was handed out.
        if (rsa != null) throw new IOException("repeated RSA request");
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, new SecureRandom());
            rsa = generator.generateKeyPair();
            return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IOException("ephemeral RSA generation failed", e);
        }
    }

    public void acceptSeed(String encoded) throws IOException {
        if (rsa == null || key != null) throw new IOException("unexpected/repeated key seed");
        try {
            byte[] encrypted = Base64.getDecoder().decode(encoded);
            // A 2048-bit modulus yields exactly 256 ciphertext bytes, so any other length is
            // refused before decrypting.
            if (encrypted.length != 256) throw new IOException("RSA seed length mismatch");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] seed = cipher.doFinal(encrypted);
            // 16 bytes is the AES-128 key size.
            if (seed.length != 16) throw new IOException("target seed must be exactly 16 ASCII bytes");
            for (byte value : seed) {
                // Only lowercase hex digits and '-' pass; for example an uppercase 'A' or a space
                // makes the whole seed fail.
                if (!((value >= '0' && value <= '9') || (value >= 'a' && value <= 'f') || value == '-'))
                    throw new IOException("target UUID seed shape mismatch");
            }
            key = seed;
            rsa = null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("key seed verification/decryption failed", e);
        }
    }

    public void enable() throws IOException { if (key == null) throw new IOException("no negotiated AES seed"); enabled = true; }
    public boolean enabled() { return enabled; }
    /**
     * Empty arrays, and all data before enable(), are returned as the same array, unencrypted.
     */
    public byte[] outbound(byte[] data) throws IOException { return data.length == 0 || !enabled ? data : crypt(data, Cipher.ENCRYPT_MODE); }
    public byte[] inbound(byte[] data) throws IOException { return data.length == 0 || !enabled ? data : crypt(data, Cipher.DECRYPT_MODE); }

    private byte[] crypt(byte[] data, int mode) throws IOException {
        try {
            // A new Cipher is created per call, so no cipher state is carried between payloads.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Diagnostics only: checks for an H.264 Annex B start code (00 00 01 or 00 00 00 01),
            // which suggests unencrypted video reached decryption.
            boolean annexBPrefix = data.length >= 4 && data[0] == 0 && data[1] == 0
                    && (data[2] == 1 || (data[2] == 0 && data[3] == 1));
            // blockAligned shows whether the length is a multiple of 16; for example 100 bytes
            // gives false, which padded AES decryption cannot accept.
            throw new IOException("session AES failed: " + e.getClass().getSimpleName()
                    + " bytes=" + data.length + " blockAligned=" + (data.length % 16 == 0)
                    + " annexBPrefix=" + annexBPrefix + "; no plaintext/key guessing fallback", e);
        }
    }

    /**
     * Zero-fills the key bytes before dropping the reference; negotiation can then start over with
     * publicKey().
     */
    public void clear() { enabled = false; rsa = null; if (key != null) Arrays.fill(key, (byte) 0); key = null; }
}
