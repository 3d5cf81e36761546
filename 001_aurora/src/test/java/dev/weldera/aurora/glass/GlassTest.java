package dev.weldera.aurora.glass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.gui.CosmeticsScreen;
import dev.weldera.aurora.gui.Glass;
import dev.weldera.stubs.host.ExampleHost;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/** The glass pass: built from the mod's shaders, rebuilt by a resource reload, flat panels while it is off. */
class GlassTest {
    // The client's background threads may still write here when the test ends: left in place.
    @TempDir(cleanup = CleanupMode.NEVER) static Path dir;

    @Test
    void reloadRebuildsTheGlassPassAfterAFailure() throws Exception {
        ExampleHost host = ExampleHost.start(dir);
        class_310 mc = host.client();
        for (String s : new String[] {"core/glass_blit.vsh", "program/glass_blur.fsh", "program/glass_gui.fsh"}) {
            assertTrue(mc.method_1478().method_14486(class_2960.method_60655("aurora", "shaders/" + s)).isPresent(), s);
        }
        assertEquals("reloaded\n", host.act("reload"));
        assertTrue(GlassGpu.available());

        // A shader that fails to build turns the pass off: the wardrobe then draws flat panels.
        GlassGpu.disable(new IllegalStateException("glass shaders did not compile"));
        assertFalse(Glass.available());
        mc.method_1507(new CosmeticsScreen(null));
        String out = host.act("screen");
        assertFalse(out.contains("error:"), out);
        assertTrue(out.contains("text: Cosmetics"), out);
        // It stays off until the next resource reload rebuilds it.
        assertFalse(GlassGpu.available());
        host.act("reload");
        assertTrue(Glass.available());
    }
}
