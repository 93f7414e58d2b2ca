package l.b;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request-body cipher: AES-128 in CBC mode with PKCS#5 padding. The SHA-256 digest of the key
 * text gives the AES key (its first 16 bytes) and the IV (its last 16 bytes), so the server that
 * shares the "TKey" setting can reverse it.
 */
public final class RequestCipher {

    private RequestCipher() {
    }

    /** Encrypts the UTF-8 bytes of plain with key; the caller Base64-encodes the result. */
    public static byte[] encrypt(String plain, String key) {
        try {
            // SHA-256 gives 32 bytes: bytes 0–15 are the key and bytes 16–31 the IV.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"),
                    new IvParameterSpec(digest, 16, 16));
            // PKCS#5 pads to whole 16-byte blocks, so 5 bytes give 16 and 16 bytes give 32.
            return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Algorithm errors come out unchecked, so callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
