/*
 * Turns a catalogue JSON object into client cosmetic registrations for pets, emotes, emote clips,
 * wings, ears, trails, kill effects and mace effects. apply hands each named array to its own
 * section parser, and a section whose array is absent is skipped without touching its registry.
 * Within a section, each entry is parsed inside its own try block, so a malformed entry is logged
 * and dropped while its siblings still register. Colours arrive as hex strings and go through
 * argb, and colorway lists go through ways or colorways. The volatile loaded flag is the only
 * state this class keeps itself.
 */
package dev.weldera.aurora.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.weldera.aurora.Aurora;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies the centrally-served cosmetic catalogue to the client's registries.
 * Box geometry and colours are data read from the catalogue.
 */
public final class RemoteContent {

    private RemoteContent() {}

    /**
     * Volatile so a change made by the thread applying the catalogue is seen by threads that read
     * loaded().
     */
    private static volatile boolean loaded = false;

    /** Whether the catalogue has been applied. */
    public static boolean loaded() { return loaded; }

    /** Mark content unloaded. */
    public static void markUnloaded() { loaded = false; }

    /** Mark the catalogue as applied. */
    public static void markLoaded() { loaded = true; }

    /** Applies each catalogue section, skipping sections that are absent. */
    public static void apply(JsonObject c) {
        // A null catalogue returns before loaded is touched, so the flag keeps whatever value it
        // had.
        if (c == null) return;
        // The flag is set before any section parses, so it reads true even if every entry in every
        // section is skipped.
        loaded = true;
        // Drop burst tuning from the previous catalogue.
        dev.weldera.aurora.render.KillEffectRenderer.clearParams();
        // The sections are independent, and each registers only the entries that parsed from its
        // own array.
        pets(c.getAsJsonArray("pets"));
        emotes(c.getAsJsonArray("emotes"));
        emoteClips(c.getAsJsonArray("emoteClips"));
        wings(c.getAsJsonArray("wings"));
        ears(c.getAsJsonArray("ears"));
        trails(c.getAsJsonArray("trails"));
        killEffects(c.getAsJsonArray("killEffects"));
        maceEffects(c.getAsJsonArray("maceEffects"));
    }

    /**
     * id, label, gait and boxes are required, and a missing one throws and drops the pet. scale
     * defaults to 1, hover to 0 and pattern to NONE.
     */
    private static void pets(JsonArray arr) {
        if (arr == null) return;
        List<Pets.Pet> out = new ArrayList<>();
        Map<String, String[]> art = new HashMap<>();
        for (JsonElement el : arr) {
            try {
                JsonObject o = el.getAsJsonObject();
                String[] grid = null;
                if (o.has("art")) {
                    JsonArray rows = o.getAsJsonArray("art");
                    grid = new String[rows.size()];
                    for (int i = 0; i < rows.size(); i++) grid[i] = rows.get(i).getAsString();
                }
                List<Pets.Box> boxes = new ArrayList<>();
                // A box that does not parse throws and skips the pet.
                for (JsonElement be : o.getAsJsonArray("boxes")) boxes.add(box(be.getAsJsonArray()));
                // Gait and Pattern use Enum.valueOf, so a name that differs in case or spelling
                // throws and the pet is skipped.
                out.add(new Pets.Pet(
                        o.get("id").getAsString(), o.get("label").getAsString(),
                        Pets.Gait.valueOf(o.get("gait").getAsString()),
                        o.has("scale") ? o.get("scale").getAsFloat() : 1f,
                        o.has("hover") ? o.get("hover").getAsFloat() : 0f,
                        o.has("pattern") ? Pets.Pattern.valueOf(o.get("pattern").getAsString()) : Pets.Pattern.NONE,
                        List.copyOf(boxes), ways(o)));
                // Art is kept only for a pet that parsed whole.
                if (grid != null) art.put(o.get("id").getAsString(), grid);
            } catch (Exception e) {
                Aurora.LOG.warn("Served pet skipped: {}", e.toString());
            }
        }
        // The two registries are filled from the same loop before the renderer's caches are
        // invalidated.
        Pets.registerRemote(out);
        Pets.registerArt(art);
        dev.weldera.aurora.render.PetRenderer.invalidateCaches();
    }

    /**
     * A box is an array of six floats, then a Part name, then a Role name. Fewer than eight values,
     * or an enum name that does not match exactly, throws.
     */
    public static Pets.Box box(JsonArray b) {
        // Values past index 7 are ignored. A missing index throws from JsonArray.get, and that
        // exception reaches the caller, which for pets skips the whole pet.
        return new Pets.Box(
                b.get(0).getAsFloat(), b.get(1).getAsFloat(), b.get(2).getAsFloat(),
                b.get(3).getAsFloat(), b.get(4).getAsFloat(), b.get(5).getAsFloat(),
                Pets.Part.valueOf(b.get(6).getAsString()),
                Pets.Role.valueOf(b.get(7).getAsString()));
    }

    private static void emotes(JsonArray arr) {
        if (arr == null) return;
        List<Emotes.Emote> list = new ArrayList<>();
        Map<String, float[][]> channels = new HashMap<>();
        for (JsonElement el : arr) {
            try {
                JsonObject o = el.getAsJsonObject();
                String id = o.get("id").getAsString();
                JsonArray ch = o.getAsJsonArray("channels");
                // Each channel row has seven columns: slot, base, amp, freq, phase, wave code and
                // ease. Only slot is required, and the other numeric columns default to 0.
                float[][] rows = new float[ch.size()][7];
                for (int i = 0; i < ch.size(); i++) {
                    JsonObject r = ch.get(i).getAsJsonObject();
                    rows[i][0] = r.get("slot").getAsFloat();
                    rows[i][1] = r.has("base") ? r.get("base").getAsFloat() : 0f;
                    rows[i][2] = r.has("amp") ? r.get("amp").getAsFloat() : 0f;
                    rows[i][3] = r.has("freq") ? r.get("freq").getAsFloat() : 0f;
                    rows[i][4] = r.has("phase") ? r.get("phase").getAsFloat() : 0f;
                    // opt returns an empty string when wave is absent, so the code is 1 for "abs",
                    // 2 for "pos" and 0 for anything else. For example, {"slot":3,"wave":"pos"}
                    // becomes [3,0,0,0,0,2,0].
                    rows[i][5] = "abs".equals(opt(r, "wave")) ? 1f
                            : "pos".equals(opt(r, "wave")) ? 2f : 0f;
                    rows[i][6] = r.has("ease") ? r.get("ease").getAsFloat() : 0f;
                }
                // The emote is listed only after all its channels parse. A repeated id adds a
                // second list entry, while the channels map keeps only the later rows.
                list.add(new Emotes.Emote(id, o.get("label").getAsString()));
                channels.put(id, rows);
            } catch (Exception e) {
                Aurora.LOG.warn("Served emote skipped: {}", e.toString());
            }
        }
        Emotes.registerRemote(list, channels);
    }

    // Served emote clips: the raw clip JSON goes to the engine, the parsed
    // clip to the icon lookup, and traversal-flagged ids to the engine's
    // traversal list.
    private static void emoteClips(JsonArray arr) {
        if (arr == null) return;
        Map<String, JsonObject> clips = new HashMap<>();
        Map<String, EmoteImport.Clip> icons = new HashMap<>();
        java.util.List<String> traversal = new java.util.ArrayList<>();
        java.util.List<Emotes.Emote> list = new java.util.ArrayList<>();
        for (JsonElement el : arr) {
            try {
                JsonObject o = el.getAsJsonObject();
                String id = o.get("id").getAsString();
                EmoteImport.Clip clip = EmoteImport.parse(o.getAsJsonObject("emote"));
                // A missing traversal key counts as false, so the id is not added to the traversal
                // list.
                boolean trav = o.has("traversal") && o.get("traversal").getAsBoolean();
                Emotes.Emote emote = new Emotes.Emote(id, o.get("label").getAsString());
                // The engine receives the whole entry object, including id and label, and not only
                // its "emote" member.
                clips.put(id, o);
                icons.put(id, clip);
                if (trav) traversal.add(id);
                list.add(emote);
            } catch (Exception e) {
                Aurora.LOG.warn("Served emote clip skipped: {}", e.toString());
            }
        }
        // The three maps and the list are built from the same surviving entries, so their ids
        // agree.
        EmoteEngine.setServed(clips);
        EmoteEngine.setTraversal(traversal);
        EmoteImport.setServed(icons);
        // Add the clips to the emotes registry.
        Emotes.registerServedClips(list);
        // The count logged is after skipped entries are dropped.
        Aurora.LOG.info("Aurora: {} served emote clip(s)", list.size());
    }

    /**
     * id, label and style are required, and spread defaults to 24. The palette is read only inside
     * the art branch, so a palette given without art is ignored.
     */
    private static void wings(JsonArray arr) {
        if (arr == null) return;
        List<Wings.Wing> out = new ArrayList<>();
        Map<String, String[]> art = new HashMap<>();
        Map<String, int[]> palettes = new HashMap<>();
        for (JsonElement el : arr) {
            try {
                JsonObject o = el.getAsJsonObject();
                String id = o.get("id").getAsString();
                String[] grid = null;
                int[] pal = null;
                if (o.has("art")) {
                    JsonArray rows = o.getAsJsonArray("art");
                    grid = new String[rows.size()];
                    for (int i = 0; i < rows.size(); i++) grid[i] = rows.get(i).getAsString();
                    // Pixel-art wings may carry their own ARGB palette.
                    if (o.has("palette")) {
                        JsonArray ps = o.getAsJsonArray("palette");
                        pal = new int[ps.size()];
                        // Each palette entry goes through argb, so a six-digit entry becomes
                        // opaque and an eight-digit one keeps its alpha.
                        for (int i = 0; i < ps.size(); i++) pal[i] = argb(ps.get(i).getAsString());
                    }
                }
                out.add(new Wings.Wing(
                        id, o.get("label").getAsString(),
                        Wings.Style.valueOf(o.get("style").getAsString()),
                        o.has("spread") ? o.get("spread").getAsFloat() : 24f,
                        colorways(o)));
                // Art and palette are kept only for a wing that parsed whole.
                if (grid != null) art.put(id, grid);
                if (pal != null) palettes.put(id, pal);
            } catch (Exception e) {
                Aurora.LOG.warn("Served wing skipped: {}", e.toString());
            }
        }
        Wings.registerRemote(out);
        Wings.registerArt(art, palettes);
        dev.weldera.aurora.render.WingRenderer.invalidateFits();
    }

    /**
     * Unlike pets and wings, ears need art, plus inner, outer, width, height and spread. depth
     * defaults to 0.05 and lean to 12.
     */
    private static void ears(JsonArray arr) {
        if (arr == null) return;
        List<Hats.Hat> out = new ArrayList<>();
        for (JsonElement el : arr) {
            try {
                JsonObject o = el.getAsJsonObject();
                JsonArray rows = o.getAsJsonArray("art");
                String[] art = new String[rows.size()];
                for (int i = 0; i < rows.size(); i++) art[i] = rows.get(i).getAsString();
                out.add(new Hats.Hat(
                        o.get("id").getAsString(), o.get("label").getAsString(), Hats.Kind.Ears,
                        argb(o.get("inner").getAsString()), argb(o.get("outer").getAsString()),
                        new Hats.EarShape(
                                o.get("width").getAsFloat(), o.get("height").getAsFloat(),
                                o.has("depth") ? o.get("depth").getAsFloat() : 0.05f,
                                o.get("spread").getAsFloat(),
                                o.has("lean") ? o.get("lean").getAsFloat() : 12f, art)));
            } catch (Exception e) {
                Aurora.LOG.warn("Served ears skipped: {}", e.toString());
            }
        }
        Hats.registerRemoteEars(out);
    }

    /**
     * colour, style, id and label are required. width defaults to 3, length to 40 and origin to
     * BODY.
     */
    private static void trails(JsonArray arr) {
        if (arr == null) return;
        List<Trails.Trail> out = new ArrayList<>();
        for (JsonElement el : arr) {
            try {
                JsonObject o = el.getAsJsonObject();
                out.add(new Trails.Trail(
                        o.get("id").getAsString(), o.get("label").getAsString(),
                        argb(o.get("colour").getAsString()),
                        o.has("width") ? o.get("width").getAsInt() : 3,
                        o.has("length") ? o.get("length").getAsInt() : 40,
                        Trails.Style.valueOf(o.get("style").getAsString()),
                        ways(o),
                        o.has("origin") ? Trails.Origin.valueOf(o.get("origin").getAsString()) : Trails.Origin.BODY));
            } catch (Exception e) {
                Aurora.LOG.warn("Served trail skipped: {}", e.toString());
            }
        }
        Trails.registerRemote(out);
    }

    private static void killEffects(JsonArray arr) {
        if (arr == null) return;
        List<KillEffects.Effect> out = new ArrayList<>();
        for (JsonElement el : arr) {
            try {
                // A failure inside effect is caught here, and because the renderer calls come last
                // in effect, a skipped entry registers no alias or params.
                out.add(effect(el.getAsJsonObject()));
            } catch (Exception e) {
                Aurora.LOG.warn("Served kill effect skipped: {}", e.toString());
            }
        }
        KillEffects.registerRemote(out);
    }

    /**
     * Mace entries are parsed by the same effect method, so they also register aliases and burst
     * params with KillEffectRenderer, keyed by their own ids.
     */
    private static void maceEffects(JsonArray arr) {
        if (arr == null) return;
        List<MaceEffects.Effect> out = new ArrayList<>();
        for (JsonElement el : arr) {
            try {
                JsonObject o = el.getAsJsonObject();
                KillEffects.Effect k = effect(o);
                // The parsed kill effect is only a carrier here. Its five fields are copied into a
                // MaceEffects.Effect, and the kill effect itself is not registered.
                out.add(new MaceEffects.Effect(k.id(), k.label(), k.argb(), k.ways(), k.accent()));
            } catch (Exception e) {
                Aurora.LOG.warn("Served mace effect skipped: {}", e.toString());
            }
        }
        MaceEffects.registerRemote(out);
    }

    /**
     * Parses an effect entry (shared by kill and mace effects), registering its
     * shape alias and any burst parameters with the renderer.
     */
    private static KillEffects.Effect effect(JsonObject o) {
        String id = o.get("id").getAsString();
        // shape is required, and a missing shape throws before any renderer call.
        String shape = o.get("shape").getAsString();
        float[] p = null;
        if (o.has("burst")) {
            JsonArray b = o.getAsJsonArray("burst");
            p = new float[6];
            // burst is padded or cut to exactly six floats. For example, [2, 0.5] becomes [2, 0.5,
            // 0, 0, 0, 0], and a seventh value is ignored.
            for (int i = 0; i < 6; i++) p[i] = i < b.size() ? b.get(i).getAsFloat() : 0f;
        }
        KillEffects.Effect effect = new KillEffects.Effect(
                id, o.get("label").getAsString(),
                argb(o.get("colour").getAsString()), ways(o),
                o.has("accent") ? argb(o.get("accent").getAsString()) : 0);
        // Registered only once the whole entry has parsed, so a skipped effect leaves no shape.
        dev.weldera.aurora.render.KillEffectRenderer.alias(id, shape);
        if (p != null) dev.weldera.aurora.render.KillEffectRenderer.params(id, p);
        return effect;
    }

    private static String opt(JsonObject o, String key) {
        // Returns an empty string for a missing key. A present key is read with getAsString, so a
        // numeric value comes back as its text.
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** "RRGGBB" or "AARRGGBB" to ARGB, keeping the alpha byte when given. */
    private static int argb(String hex) {
        // Long.parseLong with radix 16 throws NumberFormatException on a leading "#" or any other
        // non-hex character, and that skips the entry being parsed.
        long v = Long.parseLong(hex, 16);
        // Any string of six or fewer digits is treated as opaque. For example, "FF8800" becomes
        // 0xFFFF8800 and "F" becomes 0xFF00000F.
        if (hex.length() <= 6) v |= 0xFF000000L;   // short form = opaque
        // The cast keeps the low 32 bits, so "80FF8800" yields the int 0x80FF8800, which is
        // negative, and digits beyond eight are lost.
        return (int) v;
    }

    private static List<Colorways.Way> ways(JsonObject o) {
        // Colorway entries keep only the RGB bits.
        List<Colorways.Way> out = new ArrayList<>();
        // No ways key gives an empty list. The mask drops alpha: for example, "80FF8800" becomes
        // 0xFF8800.
        if (o.has("ways")) for (JsonElement el : o.getAsJsonArray("ways")) {
            JsonObject w = el.getAsJsonObject();
            out.add(Colorways.way(w.get("id").getAsString(), w.get("label").getAsString(),
                    argb(w.get("inner").getAsString()) & 0xFFFFFF, argb(w.get("outer").getAsString()) & 0xFFFFFF));
        }
        return out;
    }

    /** Wing colorways keep the full ARGB value, alpha included. */
    private static List<Wings.Colorway> colorways(JsonObject o) {
        List<Wings.Colorway> out = new ArrayList<>();
        // As in ways, no ways key gives an empty list, and a malformed colorway throws and skips
        // the whole wing.
        if (o.has("ways")) for (JsonElement el : o.getAsJsonArray("ways")) {
            JsonObject w = el.getAsJsonObject();
            out.add(new Wings.Colorway(w.get("id").getAsString(), w.get("label").getAsString(),
                    argb(w.get("inner").getAsString()), argb(w.get("outer").getAsString())));
        }
        return out;
    }
}
