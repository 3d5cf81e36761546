// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Utilities: the background worker pool and the system's opener for links and folders. */
public class class_156 {
    private static final ExecutorService MAIN_WORKER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });
    private static final Opener OPERATING_SYSTEM = new Opener();

    public static ExecutorService method_55473() {
        return MAIN_WORKER;
    }

    public static Opener method_668() {
        return OPERATING_SYSTEM;
    }

    /** Web links go to a plain browser; files and folders open with the desktop, when there is one, else are printed. */
    public static class Opener {
        public void method_670(String uri) {
            method_673(URI.create(uri));
        }

        public void method_673(URI uri) {
            // Web addresses go to a plain browser, so a run against the local servers can sign in.
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                browse(uri);
                return;
            }
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(uri);
                    return;
                }
            } catch (Exception ignored) {
                // Falls through to printing.
            }
            System.out.println("[open] " + uri);
        }

        public void method_672(File file) {
            method_673(file.toURI());
        }

        /** Loads the page on a background thread, following every redirect (also to the loopback address). */
        private static void browse(URI uri) {
            Thread t = new Thread(() -> {
                try {
                    HttpResponse<Void> res = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS)
                            .connectTimeout(Duration.ofSeconds(10)).build()
                            .send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(),
                                    HttpResponse.BodyHandlers.discarding());
                    System.out.println("[browser] " + uri.getHost() + " -> " + res.uri().getHost() + ": " + res.statusCode());
                } catch (Exception e) {
                    System.out.println("[browser] " + uri.getHost() + " failed: " + e);
                }
            }, "Browser");
            t.setDaemon(true);
            t.start();
        }
    }
}
