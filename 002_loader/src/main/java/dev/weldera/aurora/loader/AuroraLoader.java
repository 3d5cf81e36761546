package dev.weldera.aurora.loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

/** The launcher's start: brings the payload up to date, checks it can run beside the installed
 *  mods and hands it to the game. Any failure launches the game without Aurora. */
public final class AuroraLoader implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        try {
            start();
        } catch (Throwable t) {
            Log.error("Launcher failed, continuing without Aurora", t);
        }
    }

    private static void start() throws Exception {
        FabricLoader fabric = FabricLoader.getInstance();
        Path auroraDir = fabric.getConfigDir().resolve("aurora");
        Path payloadDir = auroraDir.resolve("payload");
        Files.createDirectories(payloadDir);

        // A jar staged in the last run applies from this launch on.
        PayloadCache.promote(payloadDir);
        PayloadCache.Entry entry = PayloadCache.read(payloadDir);
        if (PayloadUpdater.shouldCheckAnonymously(entry != null)) {
            PayloadCache.Entry got = PayloadUpdater.update(entry, auroraDir);
            if (got != null) {
                try {
                    PayloadCache.write(PayloadCache.current(payloadDir), got);
                    entry = got;
                } catch (Exception e) {
                    // A failed write leaves the old jar in place, so that one still runs.
                    Log.error("Could not cache the updated payload, keeping the current one", e);
                }
            }
        }
        if (entry == null) {
            Log.info("No payload to run, continuing without Aurora");
            return;
        }
        List<String[]> clash = incompatible(entry.jar());
        if (!clash.isEmpty()) {
            Log.warn("Aurora can't run alongside " + clash.stream().map(m -> m[1]).toList());
            if (Notice.incompatible(clash, fabric.getGameDir().resolve("mods"))) System.exit(0);
            return;
        }
        FabricLauncherBase.getLauncher().addToClassPath(PayloadCache.current(payloadDir));
        Payload.running(entry, payloadDir);
        Log.info("Running Aurora " + entry.sha().substring(0, 8));
    }

    /** The installed mods that the payload's fabric.mod.json "breaks", as {name, id}. */
    static List<String[]> incompatible(byte[] jar) {
        List<String[]> found = new ArrayList<>();
        String json = PayloadCache.modJson(jar);
        JsonObject breaks = json == null ? null : JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("breaks");
        if (breaks == null) return found;
        for (String id : breaks.keySet()) {
            FabricLoader.getInstance().getModContainer(id)
                    .ifPresent(mod -> found.add(new String[]{mod.getMetadata().getName(), id}));
        }
        return found;
    }
}
