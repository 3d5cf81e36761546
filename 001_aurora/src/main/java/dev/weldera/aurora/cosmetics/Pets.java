package dev.weldera.aurora.cosmetics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Pets as cosmetics: small box-model creatures.
//
// Data model:
//   * box     — an axis-aligned box in pixel units, tagged with the rig
//               part it belongs to and the color role it is painted with.
//   * role    — an ABSTRACT part color (BODY/ACCENT/GLOW/PALE/LIGHT/DARK/
//               EYE/SCLERA/SHINE) resolved through the colorway, so a
//               family's colorways repaint the same skeleton.
//   * pattern — the family's texture style.
//   * colorway tokens — a stored token names a design and a colorway,
//               split by Colorways.designOf / Colorways.wayOf.
public final class Pets {
    private Pets() {}

    // ---- rig parts ----
    public enum Part {
        /**
         * Rig groups the boxes are tagged with. A family uses only the parts its boxes name: the
         * slime uses BODY and HEAD, the wisp none.
         */
        BODY, HEAD, LEG_FL, LEG_FR, LEG_BL, LEG_BR, WING_L, WING_R, TAIL
    }

    // ---- recolorable roles ----
    public enum Role {
        BODY, ACCENT, GLOW, PALE, LIGHT, DARK, EYE, SCLERA, SHINE
    }

    // ---- movement presets ----
    //   WALK  — kitten
    //   HOVER — bat, drake, bee, ghost
    //   HOP   — slime, chick
    //   SWIM  — axolotl
    //   ORBIT — wisp
    public enum Gait {
        WALK, HOVER, HOP, SWIM, ORBIT
    }

    // ---- family textures ----
    //   NONE   — wisp
    //   TABBY  — kitten
    //   SPOTS  — axolotl
    //   SCALES — drake
    //   GEL    — slime, ghost
    //   FUZZ   — bat, bee, chick
    public enum Pattern {
        NONE, TABBY, SPOTS, SCALES, GEL, FUZZ
    }

    // ---- geometry (pixel units) ----
    public record Box(float x0, float y0, float z0, float x1, float y1, float z1,
                      Part part, Role role) {}

    // ---- a family ----
    public record Pet(String id, String label, Gait gait, float scale, float hover,
                      Pattern pattern, List<Box> boxes,
                      List<Colorways.Way> ways) {
        // Picks this family's colorway for a way id (see Colorways.pick).
        public Colorways.Way way(String wayId) {
            return Colorways.pick(ways, wayId);
        }
    }

    // A resolved (family, colorway) pair.
    public record Worn(Pet pet, Colorways.Way way) {
        // Opaque ARGB colors from the colorway's inner/outer colors.
        public int body() { return 0xFF000000 | way.inner() & 0xFFFFFF; }
        public int accent() { return 0xFF000000 | way.outer() & 0xFFFFFF; }
        public String id() { return pet.id(); }
        public Gait gait() { return pet.gait(); }
    }

    // ---- authoring helpers (used only to build the table below) ----
    // One model pixel in blocks.
    public static final float UNIT = 1f / 16f;
    /**
     * Insertion order is kept, so all() lists built-in families in authoring order and newly added
     * remote ids after them.
     */
    private static final Map<String, Pet> BY_ID = new LinkedHashMap<>();
    /**
     * Scratch list the static block fills one family at a time. Each family starts with a fresh
     * list and pet() copies it, so later families never alter earlier ones.
     */
    private static List<Box> boxes = new ArrayList<>();

    // `b` takes pixel coordinates so the code reads as the pixel grid it
    // was drawn on; corners are normalized to min/max per axis.
    private static void b(int ax, int ay, int az, int bx, int by, int bz, Part part, Role role) {
        // Either corner may come first: b(2, 7, 5, -2, 3, -5, ...) stores the same box as b(-2, 3,
        // -5, 2, 7, 5, ...).
        boxes.add(new Box(Math.min(ax, bx), Math.min(ay, by),
                Math.min(az, bz), Math.max(ax, bx), Math.max(ay, by),
                Math.max(az, bz), part, role));
    }

    private static Colorways.Way way(String id, String label, int body, int accent) {
        return Colorways.way(id, label, body, accent);
    }

    // Registers a family with the boxes collected so far.
    private static void pet(String id, String label, Gait gait, float scale, float hover,
                            Pattern pattern, Colorways.Way... ways) {
        // List.copyOf snapshots the boxes collected so far. A repeated id replaces the earlier
        // family but keeps its original position in iteration order.
        BY_ID.put(id, new Pet(id, label, gait, scale, hover, pattern,
                List.copyOf(boxes), List.of(ways)));
    }

    static {
        // ================= KITTEN =================
        boxes = new ArrayList<>();
        // Every model faces -z, with heads and eyes at negative z and tails at positive z. y 0 is
        // the ground line the legs stand on.
        b(-2, 3, -5, 2, 7, 5, Part.BODY, Role.BODY);          // body
        b(-1, 2, -4, 1, 3, 4, Part.BODY, Role.LIGHT);         // belly
        b(-2, 6, -9, 2, 10, -5, Part.HEAD, Role.BODY);        // head
        b(-2, 10, -8, -1, 12, -7, Part.HEAD, Role.BODY);      // left ear
        b(1, 10, -8, 2, 12, -7, Part.HEAD, Role.BODY);        // right ear
        b(-2, 10, -9, -1, 11, -8, Part.HEAD, Role.ACCENT);    // ear tips
        b(1, 10, -9, 2, 11, -8, Part.HEAD, Role.ACCENT);
        // Eyes, ear tips and muzzle span z -10..-9, one pixel in front of the head's face at z -9,
        // so they stand out from it.
        b(-2, 8, -10, -1, 9, -9, Part.HEAD, Role.EYE);        // eyes
        b(1, 8, -10, 2, 9, -9, Part.HEAD, Role.EYE);
        b(-1, 6, -10, 1, 8, -9, Part.HEAD, Role.LIGHT);       // muzzle
        b(-2, 0, -5, -1, 3, -4, Part.LEG_FL, Role.BODY);      // legs
        b(1, 0, -5, 2, 3, -4, Part.LEG_FR, Role.BODY);
        b(-2, 0, 4, -1, 3, 5, Part.LEG_BL, Role.BODY);
        b(1, 0, 4, 2, 3, 5, Part.LEG_BR, Role.BODY);
        b(-1, 6, 5, 1, 8, 11, Part.TAIL, Role.BODY);          // tail
        b(-1, 6, 11, 1, 8, 13, Part.TAIL, Role.LIGHT);        // tail tip
        pet("kitten", "Kitten", Gait.WALK, 0.9f, 0f, Pattern.TABBY,
                way("tabby", "Tabby", 0xB98A5E, 0xF2A0B4),
                way("midnight", "Midnight", 0x3A3A4E, 0xB79CFF),
                way("snow", "Snow", 0xF0F0F8, 0xFFB0C8),
                way("calico", "Calico", 0xE8A24A, 0xFFD6C0),
                way("spirit", "Spirit", 0x8FE8FF, 0xFFFFFF));

        // ================= BAT =================
        boxes = new ArrayList<>();
        b(-2, 4, -4, 2, 8, 0, Part.HEAD, Role.BODY);          // head
        b(-2, 8, -3, -1, 11, -2, Part.HEAD, Role.ACCENT);     // ears
        b(1, 8, -3, 2, 11, -2, Part.HEAD, Role.ACCENT);
        b(-2, 5, -5, -1, 6, -4, Part.HEAD, Role.EYE);         // eyes
        b(1, 5, -5, 2, 6, -4, Part.HEAD, Role.EYE);
        b(-1, 4, -5, 0, 5, -4, Part.HEAD, Role.SHINE);        // fang
        b(-1, 0, -3, 1, 4, 1, Part.BODY, Role.BODY);          // body
        b(-1, 1, -4, 1, 3, -3, Part.BODY, Role.LIGHT);        // chest
        b(-5, 4, -3, -1, 5, 2, Part.WING_L, Role.PALE);       // left wing membrane
        b(-9, 4, -2, -5, 5, 1, Part.WING_L, Role.PALE);
        b(-12, 4, -1, -9, 5, 0, Part.WING_L, Role.PALE);
        // The bone runs the whole wing span (x -12..-1) one pixel above the stepped membrane. The
        // membrane narrows in z from 5 to 3 to 1 pixels toward the tip.
        b(-12, 5, -3, -1, 6, -2, Part.WING_L, Role.ACCENT);   // left wing bone
        b(1, 4, -3, 5, 5, 2, Part.WING_R, Role.PALE);         // right wing membrane
        b(5, 4, -2, 9, 5, 1, Part.WING_R, Role.PALE);
        b(9, 4, -1, 12, 5, 0, Part.WING_R, Role.PALE);
        b(1, 5, -3, 12, 6, -2, Part.WING_R, Role.ACCENT);     // right wing bone
        pet("bat", "Bat", Gait.HOVER, 0.8f, 1.05f, Pattern.FUZZ,
                way("dusk", "Dusk", 0x2E2438, 0x6E4BA8),
                way("ember", "Ember", 0x2A1410, 0xFF6A2A),
                way("frost", "Frost", 0xCFE6FF, 0x4FA8FF),
                way("venom", "Venom", 0x1A2A16, 0x7FE04A),
                way("blush", "Blush", 0x3A2430, 0xFF8FD6));

        // ================= SLIME — bouncing cube blob =================
        boxes = new ArrayList<>();
        b(-4, 0, -4, 4, 8, 4, Part.BODY, Role.BODY);          // the big cube
        // Eyes and mouth sit at z -5..-4, just proud of the cube's front face at z -4.
        b(-3, 4, -5, -1, 6, -4, Part.HEAD, Role.EYE);         // eyes
        b(1, 4, -5, 3, 6, -4, Part.HEAD, Role.EYE);
        b(-1, 2, -5, 1, 3, -4, Part.HEAD, Role.DARK);         // mouth
        pet("slime", "Slime", Gait.HOP, 0.9f, 0f, Pattern.GEL,
                way("lime", "Lime", 0x6ED04A, 0xE8FFD0),
                way("magma", "Magma", 0xE04A1A, 0xFFD86E),
                way("abyss", "Abyss", 0x2A2A6E, 0x6EE0FF),
                way("bubble", "Bubble", 0xB0E8FF, 0xFFFFFF),
                way("rose", "Rose", 0xE04A8A, 0xFFD0E8));

        // ================= DRAKE =================
        boxes = new ArrayList<>();
        b(-2, 4, -5, 2, 8, 4, Part.BODY, Role.BODY);          // body
        b(-1, 3, -4, 1, 4, 3, Part.BODY, Role.LIGHT);         // belly
        b(-1, 8, -4, 1, 9, 3, Part.BODY, Role.ACCENT);        // back ridge
        b(-1, 6, -8, 1, 9, -5, Part.HEAD, Role.BODY);         // neck
        b(-2, 8, -12, 2, 11, -8, Part.HEAD, Role.BODY);       // head
        b(-1, 8, -14, 1, 10, -12, Part.HEAD, Role.ACCENT);    // snout
        b(-3, 9, -11, -2, 10, -10, Part.HEAD, Role.EYE);      // eyes
        b(2, 9, -11, 3, 10, -10, Part.HEAD, Role.EYE);
        b(-2, 11, -10, -1, 13, -9, Part.HEAD, Role.GLOW);     // horns
        b(1, 11, -10, 2, 13, -9, Part.HEAD, Role.GLOW);
        // Each wing is a one-pixel bone strip along its front edge (z -4..-3), with the membrane
        // filling z -3..3 behind it.
        b(-10, 7, -4, -2, 8, -3, Part.WING_L, Role.ACCENT);   // wing bones
        b(-10, 7, -3, -2, 8, 3, Part.WING_L, Role.PALE);      // wing membranes
        b(2, 7, -4, 10, 8, -3, Part.WING_R, Role.ACCENT);
        b(2, 7, -3, 10, 8, 3, Part.WING_R, Role.PALE);
        b(-1, 4, 4, 1, 6, 9, Part.TAIL, Role.BODY);           // tail
        b(-2, 4, 9, 2, 6, 11, Part.TAIL, Role.ACCENT);        // tail tip
        b(-2, 0, -4, -1, 4, -3, Part.LEG_FL, Role.BODY);      // legs
        b(1, 0, -4, 2, 4, -3, Part.LEG_FR, Role.BODY);
        b(-2, 0, 2, -1, 4, 3, Part.LEG_BL, Role.BODY);
        b(1, 0, 2, 2, 4, 3, Part.LEG_BR, Role.BODY);
        pet("drake", "Drake", Gait.HOVER, 0.9f, 1.05f, Pattern.SCALES,
                way("scale", "Scale", 0x7A1F1F, 0xFF6A2A),
                way("wraith", "Wraith", 0x2A1B3D, 0x8B5BD6),
                way("abyssal", "Abyssal", 0x0E1A3C, 0x2EE0D6),
                way("gilded", "Gilded", 0x4A3A10, 0xFFC83C),
                way("tempest", "Tempest", 0xD8E8FF, 0x2A4FA8));

        // ================= AXOLOTL =================
        boxes = new ArrayList<>();
        b(-3, 2, -4, 3, 7, 5, Part.BODY, Role.BODY);          // body
        b(-2, 1, -3, 2, 2, 4, Part.BODY, Role.LIGHT);         // belly
        b(-4, 2, -9, 4, 8, -4, Part.HEAD, Role.BODY);         // head
        b(-3, 5, -10, -1, 7, -9, Part.HEAD, Role.EYE);        // eyes
        b(1, 5, -10, 3, 7, -9, Part.HEAD, Role.EYE);
        b(-2, 3, -10, 2, 4, -9, Part.HEAD, Role.DARK);        // mouth
        // Three stacked gill plates per side (y 1..3, 3..5, 5..7). The middle one is set back one
        // pixel in z and reaches one pixel further out in x.
        b(-8, 5, -8, -4, 7, -6, Part.HEAD, Role.GLOW);        // left gills
        b(-9, 3, -7, -4, 5, -5, Part.HEAD, Role.GLOW);
        b(-8, 1, -8, -4, 3, -6, Part.HEAD, Role.GLOW);
        b(4, 5, -8, 8, 7, -6, Part.HEAD, Role.GLOW);          // right gills
        b(4, 3, -7, 9, 5, -5, Part.HEAD, Role.GLOW);
        b(4, 1, -8, 8, 3, -6, Part.HEAD, Role.GLOW);
        b(-10, 5, -8, -8, 7, -6, Part.HEAD, Role.PALE);       // left gill tips
        b(-11, 3, -7, -9, 5, -5, Part.HEAD, Role.PALE);
        b(-10, 1, -8, -8, 3, -6, Part.HEAD, Role.PALE);
        b(8, 5, -8, 10, 7, -6, Part.HEAD, Role.PALE);         // right gill tips
        b(9, 3, -7, 11, 5, -5, Part.HEAD, Role.PALE);
        b(8, 1, -8, 10, 3, -6, Part.HEAD, Role.PALE);
        b(-2, 3, 5, 2, 8, 10, Part.TAIL, Role.BODY);          // tail
        b(-1, 2, 10, 1, 9, 13, Part.TAIL, Role.PALE);         // tail fin
        b(-1, 7, -4, 1, 9, 5, Part.BODY, Role.PALE);          // back fin
        b(-3, 0, -3, -2, 2, -2, Part.LEG_FL, Role.LIGHT);     // legs
        b(2, 0, -3, 3, 2, -2, Part.LEG_FR, Role.LIGHT);
        b(-3, 0, 2, -2, 2, 3, Part.LEG_BL, Role.LIGHT);
        b(2, 0, 2, 3, 2, 3, Part.LEG_BR, Role.LIGHT);
        pet("axolotl", "Axolotl", Gait.SWIM, 0.85f, 0.22f, Pattern.SPOTS,
                way("coral", "Coral", 0xFFA8C4, 0xFF5E9E),
                way("leucite", "Leucite", 0xFFE8F0, 0xFF9EC4),
                way("wild", "Wild", 0x6E7A4A, 0xC8D86E),
                way("cyan", "Cyan", 0x4AD8D0, 0xE0FFFC),
                way("gold", "Gold", 0xFFD24A, 0xFFF4C2));

        // ================= BEE =================
        boxes = new ArrayList<>();
        // The body is cut into z slabs -5..-1, -1..1, 1..3 and 3..5, alternating BODY and ACCENT
        // to draw the stripes. The slabs touch but do not overlap.
        b(-3, 2, -5, 3, 8, -1, Part.BODY, Role.BODY);         // striped body
        b(-3, 2, -1, 3, 8, 1, Part.BODY, Role.ACCENT);
        b(-3, 2, 1, 3, 8, 3, Part.BODY, Role.BODY);
        b(-3, 2, 3, 3, 8, 5, Part.BODY, Role.ACCENT);
        // The bee has no HEAD boxes; eyes, antennae and stinger all belong to Part.BODY.
        b(-3, 4, -6, -1, 6, -5, Part.BODY, Role.EYE);         // eyes
        b(1, 4, -6, 3, 6, -5, Part.BODY, Role.EYE);
        b(-2, 8, -4, -1, 10, -3, Part.BODY, Role.DARK);       // antennae
        b(1, 8, -4, 2, 10, -3, Part.BODY, Role.DARK);
        b(-1, 4, 5, 1, 5, 7, Part.BODY, Role.DARK);           // stinger
        b(-7, 8, -2, -1, 9, 2, Part.WING_L, Role.PALE);       // wings
        b(1, 8, -2, 7, 9, 2, Part.WING_R, Role.PALE);
        b(-3, 1, -3, -2, 2, -2, Part.LEG_FL, Role.DARK);      // legs
        b(2, 1, -3, 3, 2, -2, Part.LEG_FR, Role.DARK);
        b(-3, 1, 1, -2, 2, 2, Part.LEG_BL, Role.DARK);
        b(2, 1, 1, 3, 2, 2, Part.LEG_BR, Role.DARK);
        pet("bee", "Bee", Gait.HOVER, 0.7f, 1.0f, Pattern.FUZZ,
                way("honey", "Honey", 0xF2C230, 0x2A2118),
                way("ember", "Ember", 0xFF8A3C, 0x3A1408),
                way("frost", "Frost", 0xCFE6FF, 0x24344A),
                way("verdant", "Verdant", 0xC8E86A, 0x1E2A14),
                way("rose", "Rose", 0xFFA8C4, 0x3A1A28));

        // ================= GHOST =================
        boxes = new ArrayList<>();
        b(-3, 2, -3, 3, 9, 3, Part.BODY, Role.BODY);          // body
        // Four 2x2 columns at the body's corners below y 2 form a ragged hem, with gaps between
        // them.
        b(-3, 0, -3, -1, 2, -1, Part.BODY, Role.BODY);        // trailing hem
        b(1, 0, -3, 3, 2, -1, Part.BODY, Role.BODY);
        b(-3, 0, 1, -1, 2, 3, Part.BODY, Role.BODY);
        b(1, 0, 1, 3, 2, 3, Part.BODY, Role.BODY);
        b(-2, 5, -4, -1, 7, -3, Part.BODY, Role.EYE);         // eyes
        b(1, 5, -4, 2, 7, -3, Part.BODY, Role.EYE);
        b(-1, 3, -4, 1, 4, -3, Part.BODY, Role.DARK);         // mouth
        // The arms reuse the WING_L and WING_R parts.
        b(-5, 4, -1, -3, 6, 1, Part.WING_L, Role.BODY);       // arms
        b(3, 4, -1, 5, 6, 1, Part.WING_R, Role.BODY);
        pet("ghost", "Ghost", Gait.HOVER, 0.9f, 0.5f, Pattern.GEL,
                way("boo", "Boo", 0xF2F2FA, 0x8FA8D8),
                way("mint", "Mint", 0xD8FFE8, 0x4FBF8F),
                way("lilac", "Lilac", 0xE8DCFF, 0x9A6ED8),
                way("shade", "Shade", 0x3A3A46, 0x8F8FA8),
                way("blush", "Blush", 0xFFE0EA, 0xE87FA8));

        // ================= CHICK =================
        boxes = new ArrayList<>();
        b(-2, 1, -3, 2, 5, 3, Part.BODY, Role.BODY);          // body
        b(-2, 4, -4, 2, 8, 0, Part.HEAD, Role.BODY);          // head
        b(-1, 5, -5, 1, 6, -4, Part.HEAD, Role.ACCENT);       // beak
        b(-2, 6, -5, -1, 7, -4, Part.HEAD, Role.EYE);         // eyes
        b(1, 6, -5, 2, 7, -4, Part.HEAD, Role.EYE);
        b(-3, 2, -2, -2, 4, 2, Part.WING_L, Role.LIGHT);      // wings
        b(2, 2, -2, 3, 4, 2, Part.WING_R, Role.LIGHT);
        b(-1, 3, 3, 1, 4, 4, Part.TAIL, Role.LIGHT);          // tail
        // Only the two front leg parts are used, as feet.
        b(-2, 0, -1, -1, 1, 0, Part.LEG_FL, Role.DARK);       // feet
        b(1, 0, -1, 2, 1, 0, Part.LEG_FR, Role.DARK);
        pet("chick", "Chick", Gait.HOP, 0.75f, 0f, Pattern.FUZZ,
                way("sunny", "Sunny", 0xFFE066, 0xFFA53C),
                way("snowy", "Snowy", 0xF2F2F8, 0xFFB86E),
                way("robin", "Robin", 0x8A5A3C, 0xE86E4A),
                way("teal", "Teal", 0x4AC8C0, 0xFFD86E),
                way("noir", "Noir", 0x2E2E38, 0xC8A8FF));

        // ================= WISP — no boxes =================
        boxes = new ArrayList<>();
        // Registered with an empty box list, so a wisp has no geometry of its own.
        pet("wisp", "Wisp", Gait.ORBIT, 1.0f, 1.2f, Pattern.NONE,
                way("aurora", "Aurora", 0x7FE3D8, 0xA05CFF),
                way("ember", "Ember", 0xFFC26E, 0xFF3A1A),
                way("soul", "Soul", 0xBFF6FF, 0x2ED8FF),
                way("verdant", "Verdant", 0xE8FFC2, 0x2E9E4F),
                way("void", "Void", 0xC2A8FF, 0x3A1A6E));
    }

    // Pet art strings by id, replaced wholesale on each register.
    private static final Map<String, String[]> ART = new ConcurrentHashMap<>();

    public static void registerArt(Map<String, String[]> art) {
        // Ids missing from the new map are dropped, not kept from the previous register.
        ART.clear();
        ART.putAll(art);
    }

    /** The art registered for a pet id, or null. */
    public static String[] artOf(String id) {
        return id == null ? null : ART.get(id);
    }

    // ---- remote pets ----
    // Each registration drops the previous remote set from the by-id
    // table and adds the new one.
    private static final Set<String> REMOTE_IDS = ConcurrentHashMap.newKeySet();
    // Built-in families as authored, restored when a remote pet that shadowed one is dropped.
    private static final Map<String, Pet> BUILT_IN = Map.copyOf(BY_ID);

    public static void registerRemote(List<Pet> items) {
        // Only ids from the previous remote set are removed. A remote pet that reuses a built-in
        // id overwrites it until the next call, which restores the built-in family.
        for (String id : REMOTE_IDS) {
            Pet builtIn = BUILT_IN.get(id);
            if (builtIn != null) BY_ID.put(id, builtIn);
            else BY_ID.remove(id);
        }
        REMOTE_IDS.clear();
        for (Pet p : items) {
            // When items holds duplicate ids, the last one wins.
            BY_ID.put(p.id(), p);
            REMOTE_IDS.add(p.id());
        }
    }

    public static List<String> remoteIds() {
        // Copied and sorted so callers get a stable alphabetical list whatever the set's iteration
        // order.
        List<String> out = new ArrayList<>(REMOTE_IDS);
        Collections.sort(out);
        return out;
    }

    public static Iterable<Pet> all() {
        // A live view, so it reflects later remote registrations.
        return BY_ID.values();
    }

    // The family named by a stored token's design part, or null for an
    // empty token or an unknown design.
    public static Pet design(String id) {
        // A null or empty token returns before Colorways.designOf is called.
        if (id == null || id.isEmpty()) return null;
        return BY_ID.get(Colorways.designOf(id));
    }

    // Stored token -> family + colorway, or null when the design is
    // missing or unknown.
    public static Worn resolve(String id) {
        Pet p = design(id);
        // Null only when the design is unknown; picking the colorway is left to Pet.way.
        return p == null ? null : new Worn(p, p.way(Colorways.wayOf(id)));
    }
}
