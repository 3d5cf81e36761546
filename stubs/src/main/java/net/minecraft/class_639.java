// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

/** A server address: host and port (25565 when none is given). */
public final class class_639 {
    private final String host;
    private final int port;

    private class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Parses "host", "host:port" or "[v6]:port"; a bad port keeps the default. */
    public static class_639 method_2950(String address) {
        String a = address.trim();
        String host = a;
        int port = 25565;
        int colon = a.lastIndexOf(':');
        boolean bracketed = a.startsWith("[");
        if (colon > 0 && (bracketed ? a.lastIndexOf(']') < colon : a.indexOf(':') == colon)) {
            host = a.substring(0, colon);
            try {
                port = Integer.parseInt(a.substring(colon + 1));
            } catch (NumberFormatException ignored) {
                // The default port stays.
            }
        }
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return new class_639(host, port);
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }
}
