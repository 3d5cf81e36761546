// Stand-in for Minecraft (not served by any registry here): only what Aurora calls.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** Screenshot recorder. Nothing is rendered here, so the saved image is blank, at the framebuffer's size. */
public final class class_318 {
    /** Saves a screenshot under {@code gameDir/screenshots} and reports the result. */
    public static void method_1659(File gameDir, class_276 framebuffer, Consumer<class_2561> messageReceiver) {
        File dir = new File(gameDir, "screenshots");
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(dir, stamp + ".png");
        for (int i = 1; file.exists(); i++) file = new File(dir, stamp + "_" + i + ".png");
        try {
            dir.mkdirs();
            ImageIO.write(new BufferedImage(Math.max(1, framebuffer.field_1482), Math.max(1, framebuffer.field_1481),
                    BufferedImage.TYPE_INT_ARGB), "png", file);
            messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            messageReceiver.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
