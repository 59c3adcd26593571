/*
 * Tracks failed login attempts and lockouts per client IP, and issues and checks bearer tokens,
 * all held in memory in concurrent maps. recordFailedAttempt raises the count and sets the lockout
 * that getLockoutRemaining reads, and the count only returns to zero through resetAttempts. Tokens
 * are URL-safe Base64 SHA-256 digests of a timestamp and a random value, each valid for one hour
 * from issue until verifyToken finds it expired or invalidateToken removes it. Nothing is
 * persisted, so a restart drops all counters, lockouts and tokens.
 */
package com.dravadex.terminal.webadmin;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    /**
     * 5 × 60 × 1000 = 300,000 ms, five minutes of lockout.
     */
    private static final long LOCKOUT_DURATION_MS = 5 * 60 * 1000;
    private static final int MAX_ATTEMPTS = 5;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour of token validity.
     */
    private static final long TOKEN_EXPIRY_MS = 60 * 60 * 1000;
    private static final String SECRET = "YOUR_TOKEN_SECRET";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Keyed by client IP string; ConcurrentHashMap rejects null keys, so a null IP throws
     * NullPointerException.
     */
    private final Map<String, Integer> attemptCounts = new ConcurrentHashMap<>();
    private final Map<String, Long> lockoutTimes = new ConcurrentHashMap<>();
    /**
     * Maps each token to its absolute expiry time in epoch ms.
     */
    private final Map<String, Long> validTokens = new ConcurrentHashMap<>();

    public long getLockoutRemaining(String clientIp) {
        Long lockUntil = lockoutTimes.get(clientIp);
        if (lockUntil == null) return 0;
        long remaining = lockUntil - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }

    /**
     * The count is not cleared when a lockout ends, so after five failures each later failure sets
     * a fresh five-minute lockout until resetAttempts runs. Example: the 4th failure returns 1,
     * and the 5th returns 0 and locks.
     */
    public int recordFailedAttempt(String clientIp) {
        int attempts = attemptCounts.getOrDefault(clientIp, 0) + 1;
        attemptCounts.put(clientIp, attempts);
        if (attempts >= MAX_ATTEMPTS) {
            lockoutTimes.put(clientIp, System.currentTimeMillis() + LOCKOUT_DURATION_MS);
        }
        return Math.max(0, MAX_ATTEMPTS - attempts);
    }

    /**
     * Derived from the count alone, regardless of whether a lockout is active or has expired.
     */
    public int getRemainingAttempts(String clientIp) {
        int attempts = attemptCounts.getOrDefault(clientIp, 0);
        return Math.max(0, MAX_ATTEMPTS - attempts);
    }

    public void resetAttempts(String clientIp) {
        attemptCounts.remove(clientIp);
        lockoutTimes.remove(clientIp);
    }

    public String createToken() {
        // Mixing a random long with the timestamp makes two tokens made in the same millisecond
        // differ; 32 digest bytes give 44 Base64 characters.
        String token = signData("admin_" + System.currentTimeMillis() + "_" + RANDOM.nextLong());
        validTokens.put(token, System.currentTimeMillis() + TOKEN_EXPIRY_MS);
        // Drop expired tokens
        validTokens.entrySet().removeIf(e -> e.getValue() < System.currentTimeMillis());
        return token;
    }

    public boolean verifyToken(String token) {
        Long expiry = validTokens.get(token);
        if (expiry == null) return false;
        // An expired token is removed on its first check after expiry, so later checks fail at the
        // null lookup.
        if (System.currentTimeMillis() > expiry) { validTokens.remove(token); return false; }
        return true;
    }

    public void invalidateToken(String token) { validTokens.remove(token); }

    private String signData(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update((data + SECRET).getBytes("UTF-8"));
            return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) { return data; }
    }
}
