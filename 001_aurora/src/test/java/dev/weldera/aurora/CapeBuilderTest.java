package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.gui.CapeBuilderScreen;
import dev.weldera.aurora.gui.CosmeticsScreen;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import net.minecraft.class_310;

/** A cape drawn cell by cell with each tool, saved as a 64x32 cape and worn, then edited in place. */
class CapeBuilderTest {
    private static final int PURPLE = 0xFFB08FE8, RED = 0xFFC03028;

    // In a 1280x800 window (640x400 GUI) the 560x384 builder sits at (40, 8): canvas cells of 16 from
    // (64, 62); the tool row at y 87; the swatch row at y 135; the action row at y 364.
    private static String cell(int x, int y) {
        return "click " + (64 + 16 * x + 8) + " " + (62 + 16 * y + 8);
    }

    private static final String PAINT = "click 287 87", ERASE = "click 372 87", FILL = "click 457 87", PICK = "click 542 87";
    private static final String RED_SWATCH = "click 421 135", UNDO = "click 302 364", CLEAR = "click 416 364", SAVE = "click 530 364";

    @Test
    void drawSaveWearAndEdit() throws Exception {
        class_310 mc = GameHost.mc();
        GameHost.fresh();
        mc.method_22683().resize(1280, 800, 2);
        CosmeticsScreen wardrobe = new CosmeticsScreen(null);
        mc.method_1507(new CapeBuilderScreen(wardrobe));
        assertTrue(GameHost.act("screen").contains("text: Create cape"));

        // Nothing drawn: nothing to save.
        assertTrue(GameHost.act(SAVE, "screen").contains("text: Draw something first"));
        GameHost.act(cell(0, 0), RED_SWATCH, cell(1, 0));
        // Fill floods the empty cells around; erase clears the last; pick takes the first cell's colour.
        GameHost.act(FILL, cell(5, 5), ERASE, cell(9, 15), PICK, cell(0, 0), PAINT, cell(2, 0));
        // Undo takes back the last stroke only.
        GameHost.act(UNDO);
        String out = GameHost.act(SAVE);
        assertFalse(out.contains("error:"), out);
        assertSame(wardrobe, mc.field_1755);

        Path file = GameHost.run().resolve("config/aurora/capes/my_cape.png");
        assertEquals("my_cape", Cosmetics.getOwnCape());
        BufferedImage img = ImageIO.read(file.toFile());
        assertEquals(64, img.getWidth());
        assertEquals(32, img.getHeight());
        // Front at (1, 1), back at (12, 1); the side edge repeats the border column.
        assertEquals(PURPLE, img.getRGB(1, 1));
        assertEquals(RED, img.getRGB(2, 1));
        assertEquals(RED, img.getRGB(3, 1));
        assertEquals(RED, img.getRGB(6, 6));
        assertEquals(0, img.getRGB(10, 16) >>> 24);
        assertEquals(PURPLE, img.getRGB(12, 1));
        assertEquals(PURPLE, img.getRGB(0, 1));

        // Editing opens the worn cape and saves over it.
        mc.method_1507(new CapeBuilderScreen(wardrobe, "my_cape"));
        assertTrue(GameHost.act("screen").contains("text: Edit cape"));
        GameHost.act(PAINT, cell(9, 15), SAVE);
        assertEquals(PURPLE, ImageIO.read(file.toFile()).getRGB(10, 16));
        assertFalse(Files.exists(file.resolveSibling("my_cape_2.png")));
        // A cleared canvas is refused again.
        mc.method_1507(new CapeBuilderScreen(wardrobe, "my_cape"));
        assertInstanceOf(CapeBuilderScreen.class, mc.field_1755);
        assertTrue(GameHost.act("screen", CLEAR, SAVE, "screen").contains("text: Draw something first"));
    }
}
