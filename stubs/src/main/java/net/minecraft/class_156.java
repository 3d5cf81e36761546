// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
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

    /** Opens links and folders with the desktop, when there is one; otherwise they are printed. */
    public static class Opener {
        public void method_670(String uri) {
            method_673(URI.create(uri));
        }

        public void method_673(URI uri) {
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
    }
}
