package dev.weldera.aurora.loader;

/** The launcher's log: one line each on the console, marked as the launcher's. */
final class Log {
    private Log() {}

    private static final String PREFIX = "[Aurora loader] ";

    static void info(String message) { System.out.println(PREFIX + message); }

    static void warn(String message) { System.err.println(PREFIX + "WARN " + message); }

    static void error(String message, Throwable t) { System.err.println(PREFIX + "ERROR " + message + ": " + t); }
}
