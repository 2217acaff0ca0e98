/*
 * Hashes the app PIN with PBKDF2WithHmacSHA256 from the JDK and a fresh random salt, and keeps the
 * salt inside the returned string as "saltHex:hashHex", which App.setPinHash stores as is. verify
 * re-derives the hash with the stored salt and compares in constant time. Attempts counts failed
 * unlocks: every 5th failure in a row locks input for 30 seconds and a success clears the run.
 * LockActivity makes a new Attempts on each start and hands nothing in, so the counts live in
 * static fields of the process, where a recreated or relaunched LockActivity still finds them.
 */
package com.melmevan.data;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** PIN hashing and the failed-attempt wait used by the lock screen. */
public final class Security {

    /** PBKDF2 rounds, salt and hash sizes. */
    private static final int ITERATIONS = 10000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    private Security() {}

    /** A new random salt plus the PIN's hash, as "saltHex:hashHex". */
    public static String hashWithNewSalt(String pin) {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        return hex(salt) + ":" + hex(derive(pin, salt));
    }

    /** True only when the PIN hashes, with the salt kept in storedHash, to the stored hash. */
    public static boolean verify(String pin, String storedHash) {
        if (storedHash == null) return false;
        String[] p = storedHash.split(":");
        if (p.length != 2) return false;
        return MessageDigest.isEqual(derive(pin, unhex(p[0])), unhex(p[1]));
    }

    private static byte[] derive(String pin, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, HASH_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Failed unlock attempts. Every instance shares the same process-wide state, so a new
     * LockActivity (rotation, relaunch from MainActivity) keeps the run and any running wait.
     */
    public static final class Attempts {
        /** Failures in a row that start a wait, and the wait's length. */
        static final int MAX_FAILURES = 5;
        static final int WAIT_SECONDS = 30;

        private static int failures;
        /** Wall-clock millis when the current wait ends; 0 when there is none. */
        private static long lockedUntil;

        /** Counts a wrong PIN; the 5th in a row starts the wait and begins a new run. */
        public void recordFailure() {
            synchronized (Attempts.class) {
                failures++;
                if (failures >= MAX_FAILURES) {
                    failures = 0;
                    lockedUntil = System.currentTimeMillis() + WAIT_SECONDS * 1000L;
                }
            }
        }

        /** A right PIN clears the failure run and any wait. */
        public void recordSuccess() {
            synchronized (Attempts.class) { failures = 0; lockedUntil = 0; }
        }

        /** True while a wait is running. */
        public boolean locked() { return secondsLeft() > 0; }

        /** Whole seconds left of the wait, rounded up; 0 when not locked. */
        public int secondsLeft() {
            long ms;
            synchronized (Attempts.class) { ms = lockedUntil - System.currentTimeMillis(); }
            return ms <= 0 ? 0 : (int) ((ms + 999) / 1000);
        }
    }
}
