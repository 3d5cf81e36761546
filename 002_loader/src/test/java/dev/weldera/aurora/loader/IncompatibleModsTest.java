package dev.weldera.aurora.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** The installed mods the payload breaks; headless the notice shows nothing and the launch goes on. */
class IncompatibleModsTest {
    // AWT settles on headless (-Djava.awt.headless=true) before Notice clears the property, so
    // no window can open here.
    static { GraphicsEnvironment.isHeadless(); }

    @TempDir Path dir;

    @Test
    void listsInstalledModsThePayloadBreaks() throws Exception {
        FabricLoader.getInstance().addMod(new ModContainer("clashmod", "Clash Mod", List.of(dir)));
        byte[] payload = TestJars.jar("{\"id\":\"aurora\",\"breaks\":{\"clashmod\":\"*\",\"absentmod\":\"*\"}}");
        List<String[]> clash = AuroraLoader.incompatible(payload);
        assertEquals(1, clash.size());
        assertArrayEquals(new String[]{"Clash Mod", "clashmod"}, clash.get(0));
        assertTrue(AuroraLoader.incompatible(TestJars.jar("{\"id\":\"aurora\"}")).isEmpty());
        assertFalse(Notice.incompatible(clash, dir));
    }
}
