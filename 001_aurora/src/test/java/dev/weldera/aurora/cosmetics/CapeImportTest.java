package dev.weldera.aurora.cosmetics;

import static dev.weldera.aurora.OutsideHosts.await;
import static dev.weldera.aurora.OutsideHosts.png;
import static dev.weldera.aurora.OutsideHosts.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.OutsideHosts;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;

/** OptiFine cape import (s.optifine.net, plain HTTP) and the cape catalogue from textures.minecraft.net. */
class CapeImportTest {
    @TempDir static Path dir;

    @BeforeAll
    static void start() throws Exception {
        OutsideHosts.start(CapeImportTest.class);
        FabricLoader.getInstance().setGameDir(dir);
    }

    @AfterAll
    static void stop() {
        OutsideHosts.stop();
    }

    @Test
    void optifineCapesOfEachScaleAreImported() throws Exception {
        put("s.optifine.net/capes/steve.png", png(46, 22, 0xff2050a0));
        put("s.optifine.net/capes/alex.png", png(92, 44, 0xffa02020));
        // Saved in the 64x32 layout at the source's scale: the 22x17 cape part copied, the rest clear.
        assertEquals("optifine_steve", importCape("Steve"));
        BufferedImage steve = ImageIO.read(CapeManager.capeDir().resolve("optifine_steve.png").toFile());
        assertEquals(List.of(64, 32, 0xff2050a0, 0), List.of(steve.getWidth(), steve.getHeight(), steve.getRGB(21, 16), steve.getRGB(22, 16)));
        assertEquals("optifine_alex", importCape("Alex"));
        BufferedImage alex = ImageIO.read(CapeManager.capeDir().resolve("optifine_alex.png").toFile());
        assertEquals(List.of(128, 64, 0xffa02020, 0), List.of(alex.getWidth(), alex.getHeight(), alex.getRGB(43, 33), alex.getRGB(44, 33)));
        assertEquals(List.of("optifine_alex", "optifine_steve"), CapeManager.names().stream().filter(n -> n.startsWith("optifine")).sorted().toList());
    }

    @Test
    void theCapeCatalogueIsPrefetched() throws Exception {
        // The starter catalogue is written on first use; each entry is a texture on textures.minecraft.net.
        List<VanillaCapes.Entry> entries = new ArrayList<>(VanillaCapes.entries());
        assertTrue(Files.isRegularFile(VanillaCapes.catalogueFile()) && !entries.isEmpty());
        for (VanillaCapes.Entry e : entries) put(e.url().replaceFirst("^https://", "") + ".png", png(64, 32, 0xff000000 | e.name().hashCode()));
        // A prefetch asked for while one runs is dropped, so this asks until one runs after the files are there.
        await(() -> {
            VanillaCapes.prefetch();
            return entries.stream().allMatch(e -> CapeManager.has(e.name()));
        });
        assertEquals("Mojang Studios", VanillaCapes.displayName(CapeManager.key("Mojang Studios")));
        BufferedImage cobalt = ImageIO.read(CapeManager.capeDir().resolve(CapeManager.key("Cobalt") + ".png").toFile());
        assertEquals(0xff000000 | "Cobalt".hashCode(), cobalt.getRGB(0, 0));
    }

    @Test
    void wrongCapesAreRefused() throws Exception {
        // OptiFine: not a multiple of 46x22, not an image, no cape under the name.
        put("s.optifine.net/capes/square.png", png(64, 32, 0xff00ff00));
        put("s.optifine.net/capes/text.png", "not a picture");
        assertNull(importCape("Square"));
        assertNull(importCape("Text"));
        assertNull(importCape("Nobody"));
        assertFalse(CapeManager.has("optifine square"));
        // A catalogue texture that is missing or not a PNG is not cached.
        put("textures.minecraft.net/texture/0bad.png", "not a picture");
        assertNull(CapeManager.download("Broken", "https://textures.minecraft.net/texture/0bad"));
        assertNull(CapeManager.download("Gone", "https://textures.minecraft.net/texture/0ff"));
        assertFalse(CapeManager.has("Broken") || CapeManager.has("Gone"));
    }

    /** The import as the cape screen starts it; the name it was saved under, or null. */
    static String importCape(String name) {
        AtomicReference<String[]> done = new AtomicReference<>();
        OptifineCapes.importAsync(name, saved -> done.set(new String[]{saved}));
        await(() -> done.get() != null);
        return done.get()[0];
    }
}
