package dev.weldera.aurora;

import dev.weldera.aurora.module.Module;
import dev.weldera.stubs.host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

/** The example host as the README starts it: once per test JVM (surefire forks one per class), in a fresh run folder. */
final class GameHost {
    private GameHost() {}

    private static ExampleHost host;
    private static Path run;

    static synchronized ExampleHost get() {
        if (host == null) {
            try {
                run = Files.createTempDirectory("aurora-run");
                host = ExampleHost.start(run);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    static Path run() {
        get();
        return run;
    }

    static class_310 mc() {
        return get().client();
    }

    /** Host actions, one a line; what they printed. */
    static String act(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(get().act(line));
        return out.toString();
    }

    /** Out of any world, no screen open. */
    static void fresh() {
        if (mc().field_1687 != null) act("leave");
        mc().method_1507(null);
    }

    static Module module(String name) {
        get();
        return Aurora.INSTANCE.getModuleManager().getModules().stream()
                .filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
    }
}
