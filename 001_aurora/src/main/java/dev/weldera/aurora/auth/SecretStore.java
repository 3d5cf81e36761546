/*
 * Encrypts and decrypts the saved-accounts blob with the protection the operating system offers,
 * and names that protection with a scheme string that Accounts stores beside the data. On Windows
 * it calls DPAPI through JNA's Crypt32Util. On macOS it uses AES-GCM with a 32-byte key kept as a
 * generic password in the keychain and created on first use. scheme() picks which applies and
 * returns null on other systems. protect and unprotect return null instead of throwing, so callers
 * can fall back to plaintext or set the file aside. Both the DPAPI probe and the keychain lookup
 * run once, and their results are cached.
 */
package dev.weldera.aurora.auth;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import dev.weldera.aurora.Aurora;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Account-store encryption: DPAPI on Windows, a keychain key on macOS. */
public final class SecretStore {
    private SecretStore() {}

    /**
     * These strings are written into the store file, and unprotect matches on them; a renamed
     * value would make existing stores report unknown protection.
     */
    public static final String DPAPI = "dpapi";
    public static final String KEYCHAIN = "keychain-aes-gcm";

    private static final long KEYCHAIN_TIMEOUT_MS = 5_000;
    private static final String KEYCHAIN_SERVICE = "dev.weldera.aurora";
    private static final String KEYCHAIN_ACCOUNT = "accounts-key";
    private static final int GCM_NONCE_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null means not yet checked; both are filled lazily by the helpers below, which are called
     * only from the synchronized scheme().
     */
    private static Boolean windows;
    private static Boolean mac;

    private static boolean isWindows() {
        if (windows == null) windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        return windows;
    }

    private static boolean isMac() {
        if (mac == null) {
            String os = System.getProperty("os.name", "").toLowerCase();
            mac = os.contains("mac") || os.contains("darwin");
        }
        return mac;
    }

    /** Null when this device has no protection to give. */
    public static synchronized String scheme() {
        // Windows is checked first, so on Windows the keychain is never consulted.
        if (isWindows()) return Dpapi.usable() ? DPAPI : null;
        if (isMac()) return Keychain.key() != null ? KEYCHAIN : null;
        return null;
    }

    /**
     * Calls scheme() again, which returns the same cached choice that save() just read. Any
     * Throwable, including native linking errors, ends in null, and the caller then writes
     * plaintext.
     */
    public static byte[] protect(byte[] plain) {
        try {
            String s = scheme();
            if (DPAPI.equals(s)) return Dpapi.protect(plain);
            if (KEYCHAIN.equals(s)) return encrypt(Keychain.key(), plain);
            return null;
        } catch (Throwable t) {
            Aurora.LOG.warn("Could not protect saved accounts, falling back to plaintext", t);
            return null;
        }
    }

    /**
     * Decrypts with the scheme recorded in the file, not the one this device would pick now. Any
     * failure, such as a wrong key or a failing native call, yields null.
     */
    public static byte[] unprotect(String scheme, byte[] blob) {
        try {
            if (DPAPI.equals(scheme)) return Dpapi.unprotect(blob);
            if (KEYCHAIN.equals(scheme)) {
                byte[] key = Keychain.key();
                return key == null ? null : decrypt(key, blob);
            }
            Aurora.LOG.warn("Saved accounts use unknown protection '{}'", scheme);
        } catch (Throwable t) {
            Aurora.LOG.warn("Could not read protected accounts", t);
        }
        return null;
    }

    /**
     * The output is the 12-byte nonce followed by the ciphertext with its 16-byte tag; a 100-byte
     * input becomes 12 + 100 + 16 = 128 bytes. Each call draws a fresh nonce.
     */
    private static byte[] encrypt(byte[] key, byte[] plain) throws Exception {
        byte[] nonce = new byte[GCM_NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(GCM_TAG_BITS, nonce));
        byte[] body = c.doFinal(plain);
        byte[] out = new byte[nonce.length + body.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(body, 0, out, nonce.length, body.length);
        return out;
    }

    private static byte[] decrypt(byte[] key, byte[] blob) throws Exception {
        // Reads the nonce from the first 12 bytes and decrypts the rest. A blob of 12 bytes or
        // fewer is rejected. A changed blob or a different key fails the tag check in doFinal,
        // which throws, and unprotect turns that into null.
        if (blob.length <= GCM_NONCE_BYTES) throw new IllegalArgumentException("truncated");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(GCM_TAG_BITS, Arrays.copyOf(blob, GCM_NONCE_BYTES)));
        return c.doFinal(blob, GCM_NONCE_BYTES, blob.length - GCM_NONCE_BYTES);
    }

    /**
     * Windows DPAPI; whether it works is probed once with a round trip.
     */
    private static final class Dpapi {
        /**
         * Null until the first call; afterwards it holds the probe result for the rest of the run.
         */
        private static Boolean usable;

        static synchronized boolean usable() {
            if (usable == null) {
                try {
                    byte[] probe = "aurora".getBytes(StandardCharsets.UTF_8);
                    // DPAPI counts as usable only if a short fixed string survives a protect and
                    // unprotect round trip unchanged.
                    usable = Arrays.equals(probe, unprotect(protect(probe)));
                } catch (Throwable t) {
                    Aurora.LOG.debug("DPAPI unavailable, accounts stay plaintext", t);
                    usable = false;
                }
            }
            return usable;
        }

        static byte[] protect(byte[] plain) {
            return Crypt32Util.cryptProtectData(plain);
        }

        static byte[] unprotect(byte[] blob) {
            return Crypt32Util.cryptUnprotectData(blob);
        }
    }

    /**
     * macOS keychain; the key is looked up once per run and cached.
     */
    private static final class Keychain {
        private static final int ERR_ITEM_NOT_FOUND = -25300;

        /**
         * tried is set before the lookup starts, so a timeout or failure is not retried this run,
         * and key stays null.
         */
        private static boolean tried;
        private static byte[] key;

        static synchronized byte[] key() {
            if (tried) return key;
            tried = true;
            // The lookup runs on a daemon thread and is bounded by KEYCHAIN_TIMEOUT_MS, so a
            // blocking call cannot hold the caller longer than that or keep the JVM alive. If the
            // timeout passes, the thread keeps running, but its result is discarded for this run.
            FutureTask<byte[]> task = new FutureTask<>(Keychain::fetch);
            Thread t = new Thread(task, "Aurora-Keychain");
            t.setDaemon(true);
            t.start();
            try {
                key = task.get(KEYCHAIN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Aurora.LOG.warn("Keychain did not answer in time, accounts stay plaintext");
            }
            return key;
        }

        /**
         * Looks up the existing item first. On success it returns a copy of its bytes. On
         * ERR_ITEM_NOT_FOUND it creates and stores a fresh key. Any other status, or any
         * Throwable, yields null.
         */
        private static byte[] fetch() {
            try {
                Security sec = Native.load("Security", Security.class);
                byte[] service = KEYCHAIN_SERVICE.getBytes(StandardCharsets.UTF_8);
                byte[] account = KEYCHAIN_ACCOUNT.getBytes(StandardCharsets.UTF_8);
                IntByReference len = new IntByReference();
                PointerByReference data = new PointerByReference();
                int rc = sec.SecKeychainFindGenericPassword(null,
                        service.length, service, account.length, account, len, data, null);
                if (rc == 0) {
                    try {
                        // The bytes are copied into a Java array before the native buffer is freed
                        // in the finally block below.
                        return data.getValue().getByteArray(0, len.getValue());
                    } finally {
                        sec.SecKeychainItemFreeContent(null, data.getValue());
                    }
                }
                if (rc != ERR_ITEM_NOT_FOUND) {
                    Aurora.LOG.warn("Keychain lookup failed ({}), accounts stay plaintext", rc);
                    return null;
                }
                // No key yet: create a random 32-byte key and store it in the keychain.
                byte[] fresh = new byte[32];
                RANDOM.nextBytes(fresh);
                int add = sec.SecKeychainAddGenericPassword(null,
                        service.length, service, account.length, account, fresh.length, fresh, null);
                if (add != 0) {
                    Aurora.LOG.warn("Could not store a keychain key ({}), accounts stay plaintext", add);
                    return null;
                }
                Aurora.LOG.info("Stored an accounts key in the login keychain");
                return fresh;
            } catch (Throwable t) {
                Aurora.LOG.debug("Keychain unavailable, accounts stay plaintext", t);
                return null;
            }
        }

        /** Security framework, JNA-bound. */
        interface Security extends Library {
            int SecKeychainFindGenericPassword(Pointer keychain, int serviceLength, byte[] serviceName,
                               int accountLength, byte[] accountName,
                               IntByReference passwordLength, PointerByReference passwordData,
                               Pointer itemRef);

            int SecKeychainAddGenericPassword(Pointer keychain, int serviceLength, byte[] serviceName,
                              int accountLength, byte[] accountName,
                              int passwordLength, byte[] passwordData,
                              Pointer itemRef);

            int SecKeychainItemFreeContent(Pointer attrList, Pointer data);
        }
    }
}
