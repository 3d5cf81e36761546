package dev.weldera.aurora.util;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * A stable id for this machine and OS account: a hash of the host name, OS and user name, so the
 * backend can tell machines apart without being sent any of them. Nothing is stored on disk.
 */
public final class MachineId {
    private MachineId() {}

    private static volatile String id;

    public static String get() {
        String s = id;
        if (s != null) return s;
        String raw = hostName() + '|' + System.getProperty("os.name") + '|'
                + System.getProperty("os.arch") + '|' + System.getProperty("user.name");
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8));
            s = HexFormat.of().formatHex(hash, 0, 16);
        } catch (Exception e) {
            // SHA-256 is always present; this only keeps the signature free of checked exceptions.
            throw new IllegalStateException(e);
        }
        id = s;
        return s;
    }

    private static String hostName() {
        String env = System.getenv("COMPUTERNAME");
        if (env == null) env = System.getenv("HOSTNAME");
        if (env != null && !env.isEmpty()) return env;
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "";
        }
    }
}
