package dev.weldera.aurora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldera.aurora.module.Module;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_304;

/** The client entrypoint, run by the host, boots every part. */
class BootTest {
    @Test
    void bootRegistersModulesKeysCommandsPackAndConfig() {
        GameHost.get();
        assertTrue(Aurora.booted);
        List<Module> modules = Aurora.INSTANCE.getModuleManager().getModules();
        // 44 modules and Profiles; names are the config keys, so they are unique.
        assertEquals(45, modules.size());
        assertEquals(45, new HashSet<>(modules.stream().map(Module::getName).toList()).size());
        // The host lists the mod's bindings with the game's, as the Controls screen does.
        List<String> keys = Arrays.stream(GameHost.mc().field_1690.field_1839).map(class_304::method_1431).toList();
        assertTrue(keys.containsAll(List.of("key.forward", "key.aurora.menu", "key.aurora.emote_wheel", "key.aurora.creator")));
        var root = ClientCommandManager.getActiveDispatcher().getRoot();
        assertTrue(root.getChild("showpops") != null && root.getChild("auroracopy") != null);
        assertTrue(ResourceManagerHelper.BUILTIN_PACKS.stream().anyMatch(p -> p.id().toString().equals("aurora:aurora-old-lighting")));
        // With no config, the defaults are written.
        assertTrue(Files.isRegularFile(GameHost.run().resolve("config/aurora.json")));
        assertEquals("reloaded\n", GameHost.act("reload"));
    }
}
