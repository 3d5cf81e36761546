package dev.weldera.aurora.cosmetics;

import dev.weldera.aurora.Aurora;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain json file you author by hand and that Aurora reads live, so
 * hand-poses apply without a restart. Edit
 * {@code config/aurora-emotes.json}, save, and the next poll picks it up.
 *
 * Format, keyed by emote id. `base` is ADDED on top of any `amp` wave,
 * so you can write a static pose with base alone:
 *
 * {@code
 * "twerk": [
 *   { "slot": 18, "base": 0.40 },
 *   { "slot": 20, "base": 0.34 },
 *   { "slot": 25, "base": 0.16, "amp": 0.17, "freq": 8 }
 * ]
 * }
 *
 * slots: 0/1/2 head p/y/r, 3/4/5 body, 6/7/8 rightArm, 9/10/11
 * leftArm, 12/13/14 rightLeg, 15/16/17 leftLeg, 18 hipFold, 19 sink,
 * 20 knee, 21 rightElbow, 22 leftElbow, 23 rightShin, 24 leftShin,
 * 25 spine. Rotations in radians, positions in model units.
 */
public final class EmoteFile {
    private EmoteFile() {}

    private static Path path;
    /**
     * Starts at -1 so the first successful poll always loads.
     */
    private static long lastModified = -1;

    /** Reloads the file when it changed, writing a template first if it is missing. */
    public static void poll() {
        try {
            // Resolved once. The template is written only on this first call. A file deleted later
            // is not recreated; polls just return.
            if (path == null) {
                path = net.fabricmc.loader.api.FabricLoader.getInstance()
                        .getConfigDir().resolve("aurora-emotes.json");
                if (!java.nio.file.Files.exists(path)) writeTemplate();
            }
            if (!java.nio.file.Files.exists(path)) return;
            long m = java.nio.file.Files.getLastModifiedTime(path).toMillis();
            // Any change of time, forward or back, triggers a reload.
            if (m == lastModified) return;
            // Recorded before loading, so a file that fails to parse is not retried until it
            // changes again. The failure only reaches the debug log.
            lastModified = m;
            load();
        } catch (Exception e) {
            Aurora.LOG.debug("Emote file poll failed", e);
        }
    }

    private static void load() throws Exception {
        com.google.gson.JsonObject root = com.google.gson.JsonParser
                .parseString(java.nio.file.Files.readString(path)).getAsJsonObject();
        Map<String, float[][]> out = new HashMap<>();
        for (String id : root.keySet()) {
            if (id.startsWith("_")) continue;  // comments and docs
            try {
                // A value that is not an array of objects, or a row without slot, throws here and
                // drops only this id.
                com.google.gson.JsonArray rows = root.getAsJsonArray(id);
                // Row layout is slot, base, amp, freq, phase, wave code, ease, and absent fields
                // are 0. For example, {slot 25, base 0.16, amp 0.17, freq 8} gives [25, 0.16,
                // 0.17, 8, 0, 0, 0].
                float[][] ch = new float[rows.size()][7];
                for (int i = 0; i < rows.size(); i++) {
                    com.google.gson.JsonObject r = rows.get(i).getAsJsonObject();
                    ch[i][0] = r.get("slot").getAsFloat();
                    ch[i][1] = r.has("base") ? r.get("base").getAsFloat() : 0;
                    ch[i][2] = r.has("amp") ? r.get("amp").getAsFloat() : 0;
                    ch[i][3] = r.has("freq") ? r.get("freq").getAsFloat() : 0;
                    ch[i][4] = r.has("phase") ? r.get("phase").getAsFloat() : 0;
                    String wave = r.has("wave") ? r.get("wave").getAsString() : "";
                    // abs gives 1 and pos gives 2. Anything else, or no wave, gives 0, the sine
                    // wave.
                    ch[i][5] = "abs".equals(wave) ? 1 : "pos".equals(wave) ? 2 : 0;
                    ch[i][6] = r.has("ease") ? r.get("ease").getAsFloat() : 0;
                }
                out.put(id, ch);
            } catch (Exception e) {
                // A bad row skips just its emote, the rest still load.
                Aurora.LOG.warn("Emote '{}' in aurora-emotes.json skipped: {}", id, e.toString());
            }
        }
        // The whole map is handed over on every reload, even when it is empty.
        dev.weldera.aurora.cosmetics.Emotes.setLocalPoses(out);
        Aurora.LOG.info("Aurora: {} emote override(s) loaded from aurora-emotes.json", out.size());
    }



    /** Records a full pose into the file and applies it. A NaN slot
     * is left out, so only channels that are set get written. */
    public static void save(String id, float[] pose) {
        try {
            // poll resolves path, writing the template first if no file exists yet.
            if (EmoteFile.path == null) EmoteFile.poll();
            // Reading the current file first keeps every other id's rows.
            com.google.gson.JsonObject root = java.nio.file.Files.exists(EmoteFile.path)
                    ? com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(EmoteFile.path)).getAsJsonObject()
                    : new com.google.gson.JsonObject();

            // Merge into the existing rows, so per-channel detail a
            // manual edit added (amp, wave, ease, freq) survives the
            // save. Only the base (and presence) updates, keyed by slot
            // id rather than array position.
            Map<Integer, com.google.gson.JsonObject> existing = new HashMap<>();
            if (root.has(id) && root.get(id).isJsonArray()) {
                for (com.google.gson.JsonElement el : root.getAsJsonArray(id)) {
                    com.google.gson.JsonObject r = el.getAsJsonObject();
                    // A row without slot throws and aborts the whole save. With duplicate slots,
                    // the last row wins.
                    existing.put(r.get("slot").getAsInt(), r);
                }
            }
            com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
            for (int slot = 0; slot < pose.length; slot++) {
                // A NaN slot gets no row, so an existing row for that slot is dropped on save.
                if (Float.isNaN(pose[slot])) continue;
                com.google.gson.JsonObject r = existing.get(slot);
                if (r == null) {
                    r = new com.google.gson.JsonObject();
                    r.addProperty("slot", slot);
                }
                // Rounded to three decimals: 0.41237 becomes 0.412, and -0.1236 becomes -0.124.
                r.addProperty("base", Math.round(pose[slot] * 1000) / 1000f);
                rows.add(r);
            }
            root.add(id, rows);
            java.nio.file.Files.writeString(EmoteFile.path,
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(root));
            // Recording the new time stops the next poll from reloading what this save just wrote;
            // load runs directly below instead.
            EmoteFile.lastModified = java.nio.file.Files.getLastModifiedTime(EmoteFile.path).toMillis();
            EmoteFile.load();
        } catch (Exception e) {
            Aurora.LOG.warn("Could not save emote pose", e);
        }
    }

    private static void writeTemplate() throws Exception {
        // Keys starting with an underscore are skipped by load, so the readme, slot table and
        // example never become emotes.
        String s = "{\n"
                + "  \"_readme\": [\n"
                + "    \"Override any emote pose by id. Save the file and it applies in game, no restart.\",\n"
                + "    \"A row is: {slot, base, amp, freq, phase, wave, ease}\",\n"
                + "    \"value = (base + amp * wave(freq * t + phase)) * ease\",\n"
                + "    \"wave: omit for sin, 'abs' for a bounce, 'pos' for the positive half only.\",\n"
                + "    \"ease: snap-in rate (6 is fast), omit for none. Angles are RADIANS.\"\n"
                + "  ],\n"
                + "  \"_slots\": {\n"
                + "    \"head\": \"0 pitch (+ looks down), 1 yaw, 2 roll\",\n"
                + "    \"body\": \"3 pitch (+ leans forward), 4 yaw, 5 roll\",\n"
                + "    \"rightArm\": \"6 pitch (- raises forward), 7 yaw (- inward), 8 roll (+ outward)\",\n"
                + "    \"leftArm\": \"9 pitch, 10 yaw (+ inward), 11 roll (- outward)\",\n"
                + "    \"rightLeg\": \"12 pitch (- forward), 13 yaw, 14 roll (+ splays out)\",\n"
                + "    \"leftLeg\": \"15 pitch, 16 yaw, 17 roll (- splays out)\",\n"
                + "    \"hipFold\": \"18, + folds the whole torso forward at the hips\",\n"
                + "    \"sink\": \"19, MODEL UNITS not radians, + drops the whole body\",\n"
                + "    \"knee\": \"20, + squats with the feet staying planted\",\n"
                + "    \"elbows\": \"21 right, 22 left, - folds the forearm up\",\n"
                + "    \"shins\": \"23 right, 24 left, + swings the heel back\",\n"
                + "    \"spine\": \"25, + arches the lower back out\"\n"
                + "  },\n"
                + "  \"_example_twerk\": [\n"
                + "    { \"slot\": 18, \"base\": 0.5 },\n"
                + "    { \"slot\": 20, \"base\": 0.34 },\n"
                + "    { \"slot\": 25, \"base\": 0.16, \"amp\": 0.17, \"freq\": 8 }\n"
                + "  ]\n"
                + "}\n";
        java.nio.file.Files.writeString(path, s);
    }
}
