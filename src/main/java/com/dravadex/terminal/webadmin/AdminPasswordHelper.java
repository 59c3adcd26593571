/*
 * Hashes admin passwords with PBKDF2-HMAC-SHA256 into a four-field string joined by dollar signs,
 * and checks a candidate password against either that string or a stored value not in that form.
 * hash draws a fresh 16-byte salt on every call, so two hashes of one password differ. verify
 * reads the iteration count and salt back out of the stored string, so hashes made with an earlier
 * ITERATIONS value still verify. isHashFormat decides which branch verify takes, and all methods
 * share one static SecureRandom.
 */
package com.dravadex.terminal.webadmin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 管理员密码哈希：pbkdf2_sha256$迭代次数$盐(Base64)$哈希(Base64)
 *
 * verify 同时接受哈希格式与明文存储值（明文由 AuthHandler 登录成功后升级为哈希）。
 */
public class AdminPasswordHelper {

    private static final String PREFIX = "pbkdf2_sha256";
    private static final int ITERATIONS = 10000;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;
    private static final SecureRandom random = new SecureRandom();

    /**
     * The result looks like "pbkdf2_sha256$10000$" plus 24 Base64 characters for the 16-byte salt,
     * a dollar sign, and 44 characters for the 32-byte key. The standard Base64 alphabet has no
     * dollar sign, so splitting on it always yields exactly four fields.
     */
    public static String hash(String plain) {
        byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        Base64.Encoder enc = Base64.getEncoder();
        return PREFIX + "$" + ITERATIONS + "$" + enc.encodeToString(salt) + "$"
                + enc.encodeToString(pbkdf2(plain, salt, ITERATIONS));
    }

    /**
     * Malformed hash strings give false rather than an exception. A bad number, bad Base64 or an
     * iteration count PBEKeySpec rejects throws a RuntimeException, and so does the
     * IllegalStateException from pbkdf2; all are caught below.
     */
    public static boolean verify(String plain, String stored) {
        if (plain == null || stored == null || stored.isEmpty()) return false;
        // A stored value not in hash form is compared byte for byte over the UTF-8 encodings of
        // both strings.
        if (!isHashFormat(stored)) {
            return MessageDigest.isEqual(plain.getBytes(StandardCharsets.UTF_8),
                    stored.getBytes(StandardCharsets.UTF_8));
        }
        // isHashFormat has already ensured four fields; parts[0] is the prefix and is not read
        // again.
        String[] parts = stored.split("\\$");
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            return MessageDigest.isEqual(pbkdf2(plain, salt, iterations), expected);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * String.split drops trailing empty fields, so "pbkdf2_sha256$10000$abc$" splits into three
     * parts and is treated as a non-hash value.
     */
    public static boolean isHashFormat(String stored) {
        return stored != null && stored.startsWith(PREFIX + "$") && stored.split("\\$").length == 4;
    }

    /**
     * KEY_BITS of 256 gives a 32-byte key. Checked exceptions from the algorithm lookup are
     * rethrown unchecked so callers need no throws clause.
     */
    private static byte[] pbkdf2(String plain, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, iterations, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("PBKDF2 unavailable", e);
        }
    }
}
