package dev.weldera.aurora.util;

import dev.weldera.aurora.Aurora;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Offers the crash report of the last run, when Aurora's code was involved, for upload. The
 * report is held with user names, paths and IP addresses removed until it is sent or dismissed.
 * A report is offered in the first run after it was written only: the newest report's file name
 * is remembered at each scan.
 */
public final class CrashReports {
    private CrashReports() {}

    /** Any token holding a backslash: a Windows path, spaces in it split into more tokens. */
    private static final Pattern WIN_PATH = Pattern.compile("\\S*\\\\\\S*");
    /** An absolute Unix path with two or more parts; not the "java.base/..." of stack frames. */
    private static final Pattern UNIX_PATH =
            Pattern.compile("(?<![\\w.$/])/(?:[^\\s/:;,()\\[\\]\"'<>]+/)+[^\\s/:;,()\\[\\]\"'<>]*");
    private static final Pattern IPV4 = Pattern.compile("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b");

    private static volatile String pending;
    private static volatile List<String> summary = List.of();

    public static void scan() {
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("crash-reports");
            if (!Files.isDirectory(dir)) return;
            // The game names its reports crash-<time>-client.txt; uploads saved by the admin panel
            // (aurora-uploaded-*) are left out.
            Path newest = null;
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "crash-*.txt")) {
                for (Path f : files) {
                    if (newest == null || Files.getLastModifiedTime(f).compareTo(Files.getLastModifiedTime(newest)) > 0) {
                        newest = f;
                    }
                }
            }
            if (newest == null) return;
            Path seen = FabricLoader.getInstance().getConfigDir().resolve("aurora-last-crash.txt");
            String name = newest.getFileName().toString();
            if (Files.exists(seen) && Files.readString(seen).trim().equals(name)) return;
            Files.createDirectories(seen.getParent());
            Files.writeString(seen, name);
            String text = Files.readString(newest);
            if (!text.contains("dev.weldera.aurora")) return;
            text = scrub(text);
            summary = summarise(text);
            pending = text;
        } catch (Exception e) {
            Aurora.LOG.debug("Could not look for a crash report", e);
        }
    }

    /** The anonymised report waiting to be sent, or null. */
    public static String pending() {
        return pending;
    }

    /** Short lines saying what crashed (the report's description, then the exception); may be empty. */
    public static List<String> summary() {
        return summary;
    }

    public static void dismiss() {
        pending = null;
        summary = List.of();
    }

    private static String scrub(String text) {
        String home = System.getProperty("user.home");
        if (home != null && home.length() > 1) {
            text = text.replace(home, "~").replace(home.replace('\\', '/'), "~");
        }
        text = WIN_PATH.matcher(text).replaceAll("<path>");
        text = UNIX_PATH.matcher(text).replaceAll("<path>");
        text = IPV4.matcher(text).replaceAll("<address>");
        List<String> names = new ArrayList<>();
        names.add(System.getProperty("user.name"));
        try {
            names.add(class_310.method_1551().method_1548().method_1676());
        } catch (Exception e) {
            // No session yet: the OS user name is still removed.
        }
        for (String n : names) {
            if (n != null && !n.isBlank()) text = Names.replaceWhole(text, n, "<name>");
        }
        return text;
    }

    private static List<String> summarise(String text) {
        List<String> out = new ArrayList<>();
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("Description: ")) continue;
            out.add(lines[i].substring("Description: ".length()).trim());
            // The exception line is the first non-blank line after the description.
            for (int j = i + 1; j < lines.length; j++) {
                if (!lines[j].isBlank()) {
                    out.add(lines[j].trim());
                    break;
                }
            }
            break;
        }
        return List.copyOf(out);
    }
}
