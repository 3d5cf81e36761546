package dev.weldera.aurora.module.modules;

import dev.weldera.aurora.Aurora;
import dev.weldera.aurora.module.Category;
import dev.weldera.aurora.module.setting.BooleanSetting;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_5250;

// Captures a screenshot, copies it to the clipboard and offers to open it.
public final class ScreenshotModule extends dev.weldera.aurora.module.Module {

    private static ScreenshotModule instance;

    public ScreenshotModule() {
        super("Screenshot", "Capture, copy and share", Category.MISC, false);
        instance = this;
        addSettings(autoCopy);
    }

    public static ScreenshotModule get() {
        return instance;
    }

    /**
     * Off by default, so a capture only copies to the clipboard when this is enabled.
     */
    private final BooleanSetting autoCopy = new BooleanSetting("Auto copy", false);

    /** Most recent capture, the one the copy action and the open link refer to. */
    private Path lastShot;

    /** Set while a capture is running. */
    public static volatile boolean capturing;

    /** Takes the screenshot: vanilla naming, plus optional clipboard copy and a clickable chat line. */
    public void capture() {
        class_310 mc = class_310.method_1551();
        if (mc.method_1522() == null) return; // nothing to capture without a framebuffer
        // Cleared in finally, so the flag resets even when the capture call throws.
        capturing = true;
        try
        {
            class_318.method_1659(mc.field_1697, mc.method_1522(), msg -> {
            // The saved file is found by scanning the screenshots folder for the newest .png, not
            // from the callback's message.
            lastShot = newestScreenshot(mc.field_1697.toPath().resolve("screenshots"));
            if (autoCopy.getValue()) copyLast();
            // The chat line is posted through execute so it is built and added on the client
            // thread.
            mc.execute(() -> announce(mc));
        });
        }
        finally
        {
            capturing = false;
        }
    }

    private void announce(class_310 mc) {
        // Without this HUD object there is nowhere to post, so no chat line is shown.
        if (mc.field_1705 == null) return;
        String name = lastShot == null ? "screenshot" : lastShot.getFileName().toString();
        class_5250 line = class_2561.method_43470("Saved ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(name).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("  "))
                .method_10852(action("[Copy]", class_124.field_1076, "Copy the image to your clipboard", "auroracopy"))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(open("[Open]"));
        mc.field_1705.method_1743().method_1812(line);
    }

    private class_5250 action(String label, class_124 color, String tip, String cmd) {
        return class_2561.method_43470(label).method_10862(class_2583.field_24360.method_10977(color)
                .method_10949(new class_2568.class_10613(class_2561.method_43470(tip)))
                .method_10958(new class_2558.class_10609(cmd)));
    }

    private class_5250 open(String label) {
        class_2583 s = class_2583.field_24360.method_10977(class_124.field_1075)
                .method_10949(new class_2568.class_10613(class_2561.method_43470("Open the screenshot")));
        // Without a known path, [Open] keeps its color and tooltip but has no click action.
        if (lastShot != null) s = s.method_10958(new class_2558.class_10607(lastShot.toFile().getAbsolutePath()));
        return class_2561.method_43470(label).method_10862(s);
    }

    /** Copies the last capture to the clipboard as an image. */
    public boolean copyLast() {
        // Drops the failure reason and reports only success or failure.
        return copyLastReason() == null;
    }

    /** Copies the last capture; returns null on success, else why it failed. */
    public String copyLastReason() {
        // The field is read once into a local, so the checks and the copy all use the same path.
        Path shot = lastShot;
        if (shot == null || !java.nio.file.Files.isRegularFile(shot)) {
            // Fall back to the newest file on disk when the last path is unknown or gone.
            shot = newestScreenshot(class_310.method_1551().field_1697.toPath().resolve("screenshots"));
            // The fallback result is stored, so later copies and links refer to it.
            lastShot = shot;
        }
        if (shot == null) return "no screenshot found in screenshots/";

        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(shot.toFile());
            // ImageIO.read returns null when no reader recognises the file.
            if (img == null) return "could not read " + shot.getFileName();

            // Offers only the image flavor. getTransferData returns the image whatever flavor is
            // asked for.
            java.awt.datatransfer.Transferable t = new java.awt.datatransfer.Transferable() {
                public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
                    return new java.awt.datatransfer.DataFlavor[]{java.awt.datatransfer.DataFlavor.imageFlavor};
                }
                public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor f) {
                    return java.awt.datatransfer.DataFlavor.imageFlavor.equals(f);
                }
                public Object getTransferData(java.awt.datatransfer.DataFlavor f) {
                    return img;
                }
            };
            // Toolkit hands out a no-op clipboard while the JVM runs headless,
            // so drop that flag before asking for the clipboard.
            if (Boolean.getBoolean("java.awt.headless")) System.setProperty("java.awt.headless", "false");
            java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
            java.awt.datatransfer.Clipboard cb = tk.getSystemClipboard();
            cb.setContents(t, null);
            return null;
        }
        catch (Throwable e)
        {
            Aurora.LOG.warn("Screenshot copy failed", e);
            // AWT clipboard failed: try the Windows clipboard, then copy the file path instead.
            if (copyViaWindows(shot)) return null;
            try {
                class_310.method_1551().field_1774.method_1455(shot.toAbsolutePath().toString());
                return "clipboard unavailable (AWT headless); copied the file path instead";
            } catch (Throwable ignored) {
                // When copying the path also fails, the original clipboard error is reported as
                // "Type: message".
                return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
            }
        }
    }

    /** Copies an image file to the Windows clipboard through PowerShell. Returns true on success. */
    private static boolean copyViaWindows(Path shot) {
        // Returns false on any other OS, so the caller moves on to copying the path.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return false;
        try {
            // Single quotes are doubled to stay inside the PowerShell string literal.
            String path = shot.toAbsolutePath().toString().replace("'", "''");
            String cmd = "Add-Type -AssemblyName System.Windows.Forms,System.Drawing; $i=[System.Drawing.Image]::FromFile('"
                    + path + "'); [System.Windows.Forms.Clipboard]::SetImage($i); $i.Dispose()";
            // Windows Forms clipboard calls need a single-threaded apartment, hence -sta.
            Process p = new ProcessBuilder("powershell.exe", "-sta", "-NoProfile", "-NonInteractive", "-Command", cmd)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The merged output is discarded so the process cannot stall on a full pipe. The read
            // below returns at once, so the timeout applies to the whole run.
            p.getInputStream().readAllBytes();
            // exitValue is reached only after waitFor reports the process has finished.
            return p.waitFor(6L, TimeUnit.SECONDS) && p.exitValue() == 0;
        }
        catch (Exception e)
        {
            Aurora.LOG.warn("Windows clipboard copy failed", e);
            return false;
        }
    }

    /** Newest .png under the screenshots dir, or null if there is none. */
    private static Path newestScreenshot(Path dir) {
        // Lists only the top level of the folder. A missing folder or an I/O error yields null.
        try (java.util.stream.Stream<Path> s = java.nio.file.Files.list(dir)) {
            // The match is case-sensitive, so ".PNG" files are ignored.
            return s.filter(p -> p.toString().endsWith(".png"))
                    .max(java.util.Comparator.comparingLong(p -> p.toFile().lastModified()))
                    .orElse(null);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
