/*
 * Lets an admin compose a server-side cosmetic of one of six kinds, publish it and delete it, all
 * from inside the game. The kinds are trail, wing, ears, pet, kill effect and mace effect. Each
 * frame recomputes the window layout and refills the hit lists: kind rows, design rows, delete
 * crosses, steppers, value boxes, brush tools, and the canvas and button rects. The click, drag,
 * scroll and key handlers then test those lists, so input always acts on what the previous frame
 * drew. Changing kind resets the canvas with clearArt and then rebuilds the form with build.
 * publish runs problem first, and toJson turns the fields and the drawing into the per-kind
 * payload handed to CosmeticsSync. The row, button and validation helpers are static so the
 * modeler screen can draw and check the same form.
 */
package dev.weldera.aurora.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.cosmetics.Hats;
import dev.weldera.aurora.cosmetics.KillEffects;
import dev.weldera.aurora.cosmetics.MaceEffects;
import dev.weldera.aurora.cosmetics.Pets;
import dev.weldera.aurora.cosmetics.Trails;
import dev.weldera.aurora.cosmetics.Wings;
import dev.weldera.aurora.render.KillEffectRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Authors server-side cosmetics from inside the game. */
public final class AdminCreatorScreen extends class_437 implements GlassScreen {
    public boolean method_25421() { return false; }

    /**
     * Corner radius shared by the glass ground and the panel drawn in the render method, so the
     * two outlines coincide.
     */
    private static final int RAD = 12;
    /**
     * Recomputed on every call from the current HUD size, so the ground matches the window even
     * after a resize.
     */
    @Override public int[] glassGround() {
        return GlassScreen.centred(wideW(), wideH(), RAD);
    }

    /**
     * Converts a GUI coordinate into the virtual HUD space that all layout rects use; every mouse
     * position passes through here before any hit test.
     */
    private static double v(double gui) { return HudScale.toVirtual(gui); }
    // A wide window, capped at 980x560.
    private static int wideW() { return Math.min(HudScale.width() - 48, 980); }
    /**
     * Leaves a 48-unit margin and caps at 560; for example, a HUD 500 high gives 452, and one 700
     * high gives 560.
     */
    private static int wideH() { return Math.min(HudScale.height() - 48, 560); }
    /**
     * Initial size only; the render method reassigns W and H each frame, so the layout follows
     * window changes.
     */
    private int W = wideW();
    private int H = wideH();

    private static final int PAD = 16;
    private static final int RAIL_W = 132;
    private static final int COL_GAP = 12;
    /**
     * Height of a kind row in the rail; rows are stacked ROW_H + 2 apart.
     */
    private static final int ROW_H = 22;
    /**
     * Package-visible because the static fieldRow and buttons helpers, also used by the modeler,
     * lay out with these heights.
     */
    static final int FIELD_H = 22;
    static final int BTN_H = 22;

    /** The kinds of cosmetic this screen authors. */
    enum Kind {
        /**
         * Each kind pairs the label shown in the rail with the category string sent to
         * CosmeticsSync for both publishing and deleting.
         */
        TRAIL("Trail", "trails"),
        WING("Wing", "wings"),
        EARS("Ears", "ears"),
        PET("Pet", "pets"),
        KILLFX("Kill effect", "killEffects"),
        MACEFX("Mace effect", "maceEffects");

        final String label, category;
        Kind(String label, String category) { this.label = label; this.category = category; }
    }
    /**
     * Cached once so the rail can iterate the kinds every frame without calling values() again.
     */
    private static final Kind[] KINDS = Kind.values();

    // Canvas sizes per kind, in cells.
    private static final int EAR_W = 9, EAR_H = 12;
    /**
     * clearArt uses PET_W and PET_H together with EAR_W and EAR_H; the wing canvas size is written
     * there as the literals 16 by 12.
     */
    private static final int WING_W = 16, WING_H = 12;
    private static final int PET_W = 16, PET_H = 12;
    /**
     * Indexed [row][column]; a space marks an empty cell, and any other character is the tool that
     * painted it. clearArt replaces this array as soon as the screen is built.
     */
    private char[][] art = new char[12][9];
    private int artW = 9, artH = 12;
    /**
     * Size of one canvas cell in virtual units; the render method refits it before drawing the
     * canvas, and paint divides by it, so a click maps through the size of the last drawn frame.
     */
    private int cell = 12;

    /** Whether this kind has a pixel canvas. */
    private boolean drawable() { return kind == Kind.EARS || kind == Kind.WING || kind == Kind.PET; }

    /** A stroke in the pet's sketch: what it paints and which resolved part it belongs to. */
    record Brush(char c, String label, String part, String role, boolean paired) {}

    /** The pet brushes. "paired" strokes are baked onto both flanks. "part" is a base
     *  part id, with legs split front/back and wings split by side when baked. */
    static final Brush[] PET_BRUSHES = {
        new Brush('b', "Body", "BODY", "BODY", false),
        new Brush('a', "Accent", "BODY", "ACCENT", false),
        new Brush('h', "Head", "HEAD", "BODY", false),
        new Brush('e', "Eye", "HEAD", "EYE", true),
        new Brush('l', "Leg", "LEG", "BODY", true),
        new Brush('w', "Wing", "WING", "ACCENT", true),
        new Brush('t', "Tail", "TAIL", "BODY", false),
    };
    /**
     * Linear search by character; a character that matches no brush falls back to the first brush
     * (Body), so unknown characters in loaded art bake as body boxes.
     */
    private static Brush brushOf(char c) {
        for (Brush b : PET_BRUSHES) if (b.c() == c) return b;
        return PET_BRUSHES[0];
    }
    /**
     * Character written into art by a painting click: '#' or 'o' on the wing and ear canvases, a
     * PET_BRUSHES character for pets, and a space for Erase.
     */
    private char tool = '#';

    /** Resets the canvas to the current kind's size and default brush.
     *  Wings and ears draw a mirrored pair, so the canvas is wider than the
     *  face they render on. */
    private void clearArt() {
        // For example, a pet canvas becomes 16 by 12 cells and an ear canvas 9 by 12.
        artW = kind == Kind.WING ? 16 : kind == Kind.PET ? PET_W : EAR_W;
        artH = kind == Kind.WING ? 12 : kind == Kind.PET ? PET_H : EAR_H;
        // Starting cell size; rendering refits it to the window.
        cell = kind == Kind.EARS ? 12 : 10;
        // A fresh array discards whatever was drawn or loaded before.
        art = new char[artH][artW];
        // Java fills a new char array with '\0', which painted() would count as drawn and artRows
        // would emit, so every cell is reset to a space.
        for (char[] row : art) Arrays.fill(row, ' ');
        tool = kind == Kind.PET ? 'b' : '#'; // open with the default stroke
    }

    /** Reflect the drawing across the vertical middle. */
    private void mirrorArt() {
        // Swaps column x with column artW-1-x for x below artW/2; with width 9, columns 0-3 trade
        // places with 8-5 and column 4 stays put.
        for (int y = 0; y < artH; y++)
            for (int x = 0; x < artW / 2; x++) {
                char t = art[y][x];
                art[y][x] = art[y][artW - 1 - x];
                art[y][artW - 1 - x] = t;
            }
    }
    /**
     * These rects are replaced each frame by renderCanvas, or reset to NOWHERE when the kind has
     * no canvas.
     */
    private Rect canvasRect = NOWHERE;
    private Rect clearRect = NOWHERE;
    private Rect mirrorRect = NOWHERE;
    /**
     * Entries are [Rect, Character]; the click handler copies the character into tool.
     */
    private final List<Object[]> toolHits = new ArrayList<>();

    /**
     * Type codes for Field; value(), fieldRow and the input handlers branch on them.
     */
    static final int TEXT = 0, NUM = 1, ENUM = 2, COLOR = 3;

    /**
     * Screen restored when this one closes, and passed on as the return target when the modeler
     * opens.
     */
    private final class_437 parent;
    private int winX;
    private int winY;
    /**
     * Zero until the first frame sets it from System.nanoTime; Chrome.begin receives it on every
     * frame.
     */
    private long openedAt;

    /** One authored value. */
    static final class Field {
        final int type;
        final String key, label;
        String text = "";
        double num, min, max, step;
        String[] options = {};
        int index;
        Field(int type, String key, String label) {
            this.type = type; this.key = key; this.label = label;
        }
        static Field text(String k, String l, String v) {
            Field f = new Field(TEXT, k, l); f.text = v; return f;
        }
        static Field colour(String k, String l, String hex) {
            Field f = new Field(COLOR, k, l); f.text = hex; return f;
        }
        /**
         * The starting value is stored as given; only stepper clicks clamp it.
         */
        static Field num(String k, String l, double v, double min, double max, double step) {
            Field f = new Field(NUM, k, l); f.num = v; f.min = min; f.max = max; f.step = step;
            return f;
        }
        /**
         * index starts at 0, so a new choice shows its first option.
         */
        static Field choice(String k, String l, String[] options) {
            Field f = new Field(ENUM, k, l); f.options = options; return f;
        }

        /** The value as shown and published. */
        String value() {
            // Both the form and str() read values through here, so number text is rounded the same
            // way everywhere it is shown or parsed.
            return switch (type) {
                // Whole numbers print without a decimal point and others with two places: 40.0
                // gives "40", 0.17 gives "0.17", and 0.333 gives "0.33".
                case NUM -> num == Math.rint(num)
                    ? String.valueOf((long) num) : String.format(Locale.ROOT, "%.2f", num);
                // A choice with no options yields an empty string rather than indexing past the
                // array.
                case ENUM -> options.length == 0 ? "" : options[index];
                default -> text;
            };
        }
    }
    /**
     * The form opens on trails; build() derives the fields from this value.
     */
    private Kind kind = Kind.TRAIL;
    private List<Field> fields = new ArrayList<>();
    /**
     * The field receiving typed characters; only TEXT or COLOR fields are ever assigned here,
     * because number and choice clicks set it to null.
     */
    private Field focused;
    /**
     * Starts on, so a publish is flagged as testing unless the admin toggles it off first.
     */
    private boolean testing = true;
    private String status = "";
    /**
     * Set while a push or delete is outstanding and cleared by its callback; publish and delete
     * return early while it is set.
     */
    private boolean busy;

    /**
     * Edges are inclusive, so Rect(10, 10, 5, 5) contains (15, 15) as well as (10, 10).
     */
    record Rect(int x, int y, int w, int h) {
        boolean has(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }
    /**
     * Zero-size placeholder at the origin, standing in for controls not drawn this frame.
     */
    static final Rect NOWHERE = new Rect(0, 0, 0, 0);

    private Rect backRect = NOWHERE;
    private Rect testingRect = NOWHERE;
    private Rect publishRect = NOWHERE;
    private Rect deleteRect = NOWHERE;
    /**
     * All these lists are cleared and refilled during each render; the click handler tests them in
     * a fixed order, and the first hit wins.
     */
    private final List<Object[]> kindHits = new ArrayList<>(); // [Rect, Kind]
    /**
     * listScroll is the index of the first visible design; listMax is the highest allowed value,
     * which renderPublished recomputes each frame.
     */
    private int listScroll, listMax;
    private final List<Object[]> publishedHits = new ArrayList<>(); // [Rect, id]
    private final List<Object[]> deleteHits = new ArrayList<>();    // [Rect, id]
    private final List<Object[]> fieldHits = new ArrayList<>();     // [Rect, Field]
    private final List<Object[]> stepHits = new ArrayList<>();      // [Rect, Field, +1/-1]

    /**
     * clearArt runs before build so the canvas is sized for the starting kind before the form
     * exists.
     */
    public AdminCreatorScreen(class_437 parent) {
        super(class_2561.method_43470("Aurora Create Cosmetic"));
        this.parent = parent;
        clearArt();
        build();
    }

    /** Rebuilds the form fields for the current kind. */
    private void build() {
        // Replacing the list drops every entered value, and focus is cleared because the old
        // focused field is no longer in the form.
        fields = fields(kind);
        focused = null;
    }

    /** The form's fields for a kind; the modeler builds its wing and pet forms from them too. */
    static List<Field> fields(Kind kind) {
        // Every kind begins with Id and Name; problem() and str("id") depend on those two keys
        // being present.
        List<Field> f = new ArrayList<>();
        f.add(Field.text("id", "Id", ""));
        f.add(Field.text("label", "Name", ""));
        switch (kind) {
            case TRAIL -> {
                f.add(Field.choice("style", "Style",
                    names(Trails.Style.values())));
                f.add(Field.choice("origin", "Comes from",
                    names(Trails.Origin.values())));
                f.add(Field.colour("colour", "Colour", "B794F6"));
                // Arguments are start, minimum, maximum and step: width starts at 3 and moves by 1
                // between 1 and 8.
                f.add(Field.num("width", "Width", 3, 1, 8, 1));
                f.add(Field.num("length", "Length", 40, 5, 120, 5));
            }
            case WING -> {
                f.add(Field.choice("style", "Style",
                    names(Wings.Style.values())));
                f.add(Field.num("spread", "Spread", 24, 4, 60, 1));
                f.add(Field.colour("inner", "Inner", "EDEFF7"));
                f.add(Field.colour("outer", "Outer", "B794F6"));
            }
            case EARS -> {
                // Colours, then the size, placement and lean of the ears.
                f.add(Field.colour("outer", "Shell", "8A8A9E"));
                f.add(Field.colour("inner", "Inside", "FF9EC4"));
                // Ear dimensions are fractions stepped by 0.01; lean is a whole-number value
                // between -40 and 40.
                f.add(Field.num("width", "Width", 0.17, 0.05, 0.40, 0.01));
                f.add(Field.num("height", "Height", 0.23, 0.05, 0.50, 0.01));
                f.add(Field.num("depth", "Depth", 0.05, 0.01, 0.20, 0.01));
                f.add(Field.num("spread", "Spread", 0.13, 0.0, 0.30, 0.01));
                f.add(Field.num("lean", "Lean", 12, -40, 40, 1));
            }
            case PET -> {
                f.add(Field.choice("gait", "Gait",
                    names(Pets.Gait.values())));
                f.add(Field.choice("pattern", "Pattern",
                    names(Pets.Pattern.values())));
                // Thickness of the baked body, in pixels.
                f.add(Field.num("depth", "Width", 4, 1, 10, 1));
                f.add(Field.num("scale", "Scale", 0.9, 0.3, 2.0, 0.1));
                f.add(Field.num("hover", "Hover", 0.0, 0.0, 2.0, 0.05));
                f.add(Field.colour("inner", "Body", "B98A5E"));
                f.add(Field.colour("outer", "Accent", "F2A0B4"));
            }
            case KILLFX, MACEFX -> {
                // Both effect kinds share this layout; only the shape list differs, built by
                // shapes() from the mace or kill catalogue.
                f.add(Field.choice("shape", "Shape",
                    shapes(kind == Kind.MACEFX)));
                f.add(Field.colour("colour", "Colour", "B794F6"));
                f.add(Field.colour("accent", "Accent", "EDEFF7"));
                // The "b_" prefix is what hidden() tests, and these keys are listed again in BURST
                // in the same order.
                f.add(Field.num("b_count", "Specks", 60, 4, 400, 4));
                f.add(Field.num("b_speed", "Speed", 4, 0.5, 20, 0.5));
                f.add(Field.num("b_spread", "Spread", 1, 0, 1, 0.05));
                f.add(Field.num("b_gravity", "Gravity", 0.0, -0.5, 0.5, 0.01));
                f.add(Field.num("b_size", "Size", 0.07, 0.01, 0.4, 0.01));
                f.add(Field.num("b_life", "Life", 0.9, 0.2, 3, 0.1));
            }
        }
        return f;
    }

    /** Enum names, in declaration order, for an ENUM field's options. */
    static String[] names(Enum<?>[] values) {
        // Uses name() rather than toString(), so set() can later match option text against stored
        // enum names.
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i].name();
        return out;
    }

    /** "custom" first, then the built-in effects of that kind. "custom" is
     *  the shape the Burst fields describe. */
    private static String[] shapes(boolean mace) {
        // "custom" goes first, at index 0, so a fresh effect form starts on the custom shape with
        // its burst fields showing.
        List<String> out = new ArrayList<>();
        out.add("custom");
        if (mace) MaceEffects.all()
            .forEach(e -> out.add(e.id()));
        else KillEffects.all()
            .forEach(e -> out.add(e.id()));
        return out.toArray(new String[0]);
    }

    private Field field(String key) {
        // Linear search by key; returns null when the current kind has no such field. str and num
        // guard against null, while toJson's direct field(...).num calls rely on the key existing
        // for that kind.
        for (Field f : fields) if (f.key.equals(key)) return f;
        return null;
    }

    private String str(String key) {
        // A missing field reads as an empty string, and values are trimmed, so stray spaces never
        // reach the id check or the payload.
        Field f = field(key);
        return f == null ? "" : f.value().trim();
    }

    /** The effect fields that only mean something under the Custom shape. */
    private static final String[] BURST = {
        "b_count", "b_speed", "b_spread", "b_gravity", "b_size", "b_life"
    };

    private float num(String key) {
        // Parses the displayed text rather than num, so a value already rounded by value() is what
        // gets sent; a missing or unparsable field gives 0.
        Field f = field(key);
        if (f == null) return 0;
        try { return Float.parseFloat(f.value().trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Whole numbers as whole text, so a count reads "60" and not "60.0". */
    private static String trimNum(float v) {
        // For example, 60f gives "60" and 0.07f gives "0.07", so set() on a number field parses
        // cleanly.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** Burst fields show only under the Custom shape. */
    private boolean hidden(Field f) {
        // Only the effect kinds have "b_" fields; they hide as soon as the shape choice moves off
        // "custom".
        return f.key.startsWith("b_")
            && !"custom".equals(str("shape"));
    }

    private JsonObject toJson() {
        // id and label are written for every kind; the remaining keys depend on the kind.
        JsonObject o = new JsonObject();
        o.addProperty("id", str("id"));
        o.addProperty("label", str("label"));
        switch (kind) {
            case TRAIL -> {
                o.addProperty("style", str("style"));
                o.addProperty("origin", str("origin"));
                o.addProperty("colour", str("colour"));
                // Trail width and length are cast to int, so a number field holding 3.0 is sent as
                // 3.
                o.addProperty("width", (int) field("width").num);
                o.addProperty("length", (int) field("length").num);
            }
            case WING -> {
                o.addProperty("style", str("style"));
                o.addProperty("spread", (float) field("spread").num);
                // A single default colourway.
                JsonObject way = new JsonObject();
                way.addProperty("id", "default");
                way.addProperty("label", "Default");
                way.addProperty("inner", str("inner"));
                way.addProperty("outer", str("outer"));
                JsonArray ways = new JsonArray();
                ways.add(way);
                o.add("ways", ways);
                // Art ships only when something was drawn.
                if (painted()) o.add("art", artRows());
            }
            case EARS -> {
                o.addProperty("inner", str("inner"));
                o.addProperty("outer", str("outer"));
                o.addProperty("width", (float) field("width").num);
                o.addProperty("height", (float) field("height").num);
                o.addProperty("depth", (float) field("depth").num);
                o.addProperty("spread", (float) field("spread").num);
                o.addProperty("lean", (float) field("lean").num);
                // Ears always carry art; problem() has already refused to publish an empty ear
                // drawing.
                o.add("art", artRows());
            }
            case PET -> {
                o.addProperty("gait", str("gait"));
                o.addProperty("pattern", str("pattern"));
                o.addProperty("scale", (float) field("scale").num);
                o.addProperty("hover", (float) field("hover").num);
                // Boxes baked from the drawing, one part per brush.
                o.add("boxes", petBoxes(art, (int) field("depth").num));
                JsonObject way = new JsonObject();
                way.addProperty("id", "default");
                way.addProperty("label", "Default");
                way.addProperty("inner", str("inner"));
                way.addProperty("outer", str("outer"));
                JsonArray ways = new JsonArray();
                ways.add(way);
                o.add("ways", ways);
                o.add("art", artRows());
            }
            case KILLFX, MACEFX -> {
                o.addProperty("shape", str("shape"));
                o.addProperty("colour", str("colour"));
                o.addProperty("accent", str("accent"));
                // The burst array is sent only for the custom shape, as six floats in BURST order.
                if ("custom".equals(str("shape"))) {
                    JsonArray b = new JsonArray();
                    for (String k : BURST) b.add(num(k));
                    o.add("burst", b);
                }
            }
        }
        // The flag is added only when on; a live publish omits the key entirely.
        if (testing) o.addProperty("testing", true);
        return o;
    }

    /** Why publishing is blocked, or empty when it can publish. */
    private String problem() {
        // Returns the first failing check's message; the render method shows it beside the
        // buttons, and publish shows it in the status line.
        String why = problem(str("id"), str("label"), fields);
        if (!why.isEmpty()) return why;
        // Ears and pets need a drawing.
        if (kind == Kind.EARS && !painted()) return "Draw the ear first";
        if (kind == Kind.PET && !painted()) return "Draw the pet first";
        return "";
    }

    /** The id, name and colour checks; ModelerScreen runs them too. */
    static String problem(String id, String label, List<Field> fields) {
        // Checks run in order: the id is present, the id uses only allowed characters, the name is
        // present, then every colour field. Character.isLetterOrDigit also accepts letters outside
        // ASCII.
        if (id.isEmpty()) return "Needs an id";
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.'))
                return "Id: letters, digits, . _ - only";
        }
        if (label.isEmpty()) return "Needs a name";
        for (Field f : fields) {
            if (f.type != COLOR) continue;
            // Colours are checked through text, not value(), which is the same string for COLOR
            // fields; "B794F6" passes, while "B794F" fails on length.
            String h = f.text.trim();
            if (h.length() != 6 && h.length() != 8) return f.label + ": 6 or 8 hex digits";
            // Eight hex digits still fit in a long, so an ARGB value parses here without overflow.
            try { Long.parseLong(h, 16); } catch (NumberFormatException e) {
                return f.label + ": not hex";
            }
        }
        return "";
    }

    /**
     * Draws each frame: backdrop, HUD scaling, a centred window, the title chrome, the rail, the
     * form with or without a canvas, and the status line. Every hit rect the input handlers use is
     * rebuilt along the way.
     */
    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta) {
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);
        HudScale.push(ctx);
        W = wideW(); H = wideH();
        // The mouse is converted into virtual units so hover tests compare in the same space as
        // the layout.
        int mx = (int) v(gmx), my = (int) v(gmy);
        winX = (HudScale.width() - W) / 2;
        winY = (HudScale.height() - H) / 2;
        // Set only on the first frame, so the opening animation is timed from when the screen was
        // first shown.
        if (openedAt == 0) openedAt = System.nanoTime();
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);
        Glass.panel(ctx, winX, winY, W, H, RAD, -1643113697, 620756991);

        renderChrome(ctx, mx, my);

        // Content starts 46 units below the window top, under the title row; bottom leaves room
        // for the status line.
        int top = winY + 46;
        int bottom = winY + H - PAD - 14;
        int railX = winX + PAD;
        int formX = railX + RAIL_W + COL_GAP;
        int formW = winX + W - PAD - formX;
        renderRail(ctx, railX, top, bottom, mx, my);
        if (drawable()) {
            // Wing and ear rigs draw a mirrored pair: two faces and a seam.
            boolean pair = kind == Kind.WING || kind == Kind.EARS;
            // Column count for the whole canvas: a 16-wide wing needs 33 (two faces plus the
            // seam), a 9-wide ear needs 19, and a pet needs 16.
            int cols = pair ? artW * 2 + 1 : artW;
            // Fit the cell to the width left beside the form and the height
            // left above the tools.
            int budget = W - PAD * 2 - RAIL_W - COL_GAP * 2 - 230;
            cell = Math.max(8, Math.min(26, Math.min(budget / cols, (bottom - top - 90) / artH)));
            int drawW = cols * cell;
            // The canvas is right-aligned, and the form takes whatever width remains between the
            // rail and the canvas.
            int canvasX = winX + W - PAD - drawW;
            renderForm(ctx, formX, top, canvasX - COL_GAP - formX, bottom, mx, my);
            renderCanvas(ctx, canvasX, top, mx, my);
        } else {
            // Kinds without a canvas reset these rects and the tool hits so a click cannot reach a
            // canvas left over from an earlier frame.
            canvasRect = clearRect = mirrorRect = NOWHERE;
            toolHits.clear();
            renderForm(ctx, formX, top, formW, bottom, mx, my);
        }

        int fy = winY + H - PAD - 8;
        // A non-empty status message overrides the default Testing or Live note.
        String note = !status.isEmpty()
            ? status
            : testing
                ? "Testing: served to unlocked admin machines only."
                : "Live: everyone gets this on their next refresh.";
        // The dot colour follows the testing flag, independently of the note text.
        Round.rect(ctx, railX, fy + 2, 5, 5, 2,
            testing ? -2046869 : -9707382);
        ctx.method_51433(field_22793, note, railX + 11, fy, -7696218, false);
        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    private void renderChrome(class_332 ctx, int mx, int my) {
        int bs = 22;
        // Stored so the click handler can test it; the back button sits at the top left of the
        // window.
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);
        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7,
            Glass.CARD, bh ? 620756991 : 352321535, bh ? 1f : 0f);
        ctx.method_25300(field_22793, "‹", backRect.x() + bs / 2,
            backRect.y() + 7, -1183753);

        int tx = winX + PAD + bs + 10;
        ctx.method_51433(field_22793, "Create", tx, winY + 18, -1183753, false);
        // ADMIN badge beside the title.
        int cw = field_22793.method_1727("ADMIN") + 10;
        int cx = tx + field_22793.method_1727("Create") + 8;
        Round.rect(ctx, cx, winY + 15, cw, 13, 4, Theme.alpha(-4745994, 34));
        Round.framed(ctx, cx, winY + 15, cw, 13, 4, 0, Theme.alpha(-4745994, 110));
        ctx.method_51433(field_22793, "ADMIN", cx + 5, winY + 18, -4745994, false);
    }

    private void renderRail(class_332 ctx, int x, int top, int bottom, int mx, int my) {
        // Kind rows step by ROW_H + 2 = 24, so the six kinds take 144 units before the design list
        // starts 10 below them.
        kindHits.clear();
        int y = top;
        for (Kind k : KINDS) {
            Rect r = new Rect(x, y, RAIL_W, ROW_H);
            boolean on = k == kind;
            boolean hov = r.has(mx, my);
            if (on || hov)
                Round.rect(ctx, x, y, RAIL_W, ROW_H, 6,
                    Theme.alpha(-4745994, on ? 40 : 18));
            ctx.method_51433(field_22793, k.label, x + 10, y + 7,
                on ? -1183753 : -7696218, false);
            kindHits.add(new Object[] { r, k });
            y += ROW_H + 2;
        }
        renderPublished(ctx, x, y + 10, bottom, mx, my);
    }

    // ----- Designs: existing pieces of this kind, so they can be reopened -----

    /** Designs listed under the kinds. Scrolling over the rail scrolls the
     *  list, so the rows stay clear of the Live/Testing note at the foot. */
    private void renderPublished(class_332 ctx, int x, int y, int bottom, int mx, int my) {
        // Visible rows are 19 units each: with 200 units left, (200 - 14) / 19 = 9 rows.
        // listScroll is clamped every frame, so a shrinking list never leaves it past the end.
        publishedHits.clear();
        deleteHits.clear();
        List<String> ids = published();
        List<String> servedIds = remoteIds();
        int rows = Math.max(1, (bottom - y - 14) / 19);
        listMax = Math.max(0, ids.size() - rows);
        listScroll = Math.max(0, Math.min(listScroll, listMax));
        // When the list overflows, the heading shows "first-last of total".
        String heading = ids.isEmpty() ? "Nothing to edit"
            : listMax > 0 ? "Designs  " + (listScroll + 1) + "-"
                + Math.min(ids.size(), listScroll + rows) + " of " + ids.size()
            : "Designs";
        ctx.method_51433(field_22793, heading, x + 2, y,
            Theme.alpha(-7696218, 200), false);
        y += 14;
        for (int n = listScroll; n < ids.size() && n < listScroll + rows; n++) {
            String id = ids.get(n);
            // Only served designs can be deleted; the others can still be
            // opened for editing.
            boolean served = servedIds.contains(id);
            // Served rows stop 20 units short so the 18-unit delete cross sits beside them without
            // overlap.
            Rect row = new Rect(x, y, served ? RAIL_W - 20 : RAIL_W, 18);
            Rect del = served ? new Rect(x + RAIL_W - 18, y, 18, 18) : NOWHERE;
            // Highlights the design whose id matches the Id field, i.e. the one loaded or being
            // typed.
            boolean loaded = id.equals(str("id"));
            boolean hov = row.has(mx, my), dh = del.has(mx, my);
            if (loaded || hov)
                Round.rect(ctx, x, y, RAIL_W, 18, 4,
                    Theme.alpha(-4745994, loaded ? 34 : 14));
            ctx.method_51433(field_22793, trim(id, RAIL_W - 26), x + 8, y + 5,
                loaded ? -1183753 : -6643532, false);
            if (served) {
                ctx.method_25300(field_22793, "×", del.x() + 9, y + 5,
                    dh ? -2069653 : Theme.alpha(-7696218, 160));
                // The click handler tests the delete crosses before the design rows.
                deleteHits.add(new Object[] { del, id });
            }
            publishedHits.add(new Object[] { row, id });
            y += 19;
        }
    }

    /** Trim a label to a pixel budget rather than a character count, since the
     *  font is variable-width. */
    private String trim(String s, int px) {
        // Measures in pixels because the font is variable-width. Characters are added until the
        // next one plus the ellipsis would exceed px, and the result ends in "…" even when no
        // character fits.
        if (field_22793.method_1727(s) <= px) return s;
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (field_22793.method_1727(b.toString() + c + "…") > px) break;
            b.append(c);
        }
        return b + "…";
    }

    /** Served designs first, then the remaining known ones in sorted order. */
    private List<String> published() {
        // Served ids keep the order remoteIds returns; the remaining catalogue ids are sorted and
        // appended. contains() is a linear scan, so the cost grows with both list sizes.
        List<String> out = new ArrayList<>(remoteIds());
        List<String> shipped = new ArrayList<>();
        for (String id : allIds()) if (!out.contains(id)) shipped.add(id);
        Collections.sort(shipped);
        out.addAll(shipped);
        return out;
    }

    /**
     * The ears kind reads its ids from Hats.
     */
    private List<String> remoteIds() {
        return switch (kind) {
            case TRAIL -> Trails.remoteIds();
            case WING -> Wings.remoteIds();
            case EARS -> Hats.remoteIds();
            case PET -> Pets.remoteIds();
            case KILLFX -> KillEffects.remoteIds();
            case MACEFX -> MaceEffects.remoteIds();
        };
    }

    private List<String> allIds() {
        List<String> out = new ArrayList<>();
        switch (kind) {
            case TRAIL -> Trails.all().forEach(t -> out.add(t.id()));
            case WING -> Wings.all().forEach(w -> out.add(w.id()));
            // Only hats that carry an ear shape count as ear designs.
            case EARS -> Hats.all().forEach(h -> { if (h.ears() != null) out.add(h.id()); });
            case PET -> Pets.all().forEach(p -> out.add(p.id()));
            case KILLFX -> KillEffects.all()
                .forEach(e -> out.add(e.id()));
            case MACEFX -> MaceEffects.all()
                .forEach(e -> out.add(e.id()));
        }
        return out;
    }

    private void renderForm(class_332 ctx, int x, int top, int w, int bottom, int mx, int my) {
        // Hidden fields are skipped before a hit rect is added, so hidden burst fields can be
        // neither seen nor clicked; visible rows stack FIELD_H + 6 = 28 units apart.
        fieldHits.clear();
        stepHits.clear();
        int y = top;
        for (Field f : fields) {
            if (hidden(f)) continue;
            Rect r = fieldRow(ctx, field_22793, f, x, y, w, focused == f, mx, my, stepHits);
            fieldHits.add(new Object[] { r, f });
            y += FIELD_H + 6;
        }

        // problem() runs every frame, so the publish button's readiness and the reason text update
        // as the admin types.
        Rect[] b = buttons(ctx, field_22793, x, bottom - BTN_H, x + w, testing, busy, problem(), mx, my);
        testingRect = b[0];
        publishRect = b[1];
        deleteRect = b[2];
    }

    /** One form row, also the modeler's; returns the value box. Steppers go into stepHits. */
    static Rect fieldRow(class_332 ctx, class_327 font, Field f, int x, int y, int w, boolean focus,
                         int mx, int my, List<Object[]> stepHits) {
        // The label takes a fixed 62-unit column, and the value box fills the rest. The returned
        // box also covers the stepper buttons; the click handler tests steppers first, so a
        // stepper click never reaches the box.
        int labelW = 62;
        ctx.method_51433(font, f.label, x, y + 7, -6643532, false);
        int cx = x + labelW;
        int cw = w - labelW;
        Rect r = new Rect(cx, y, cw, FIELD_H);
        boolean hov = r.has(mx, my);
        Round.framed(ctx, cx, y, cw, FIELD_H, 6,
            Theme.alpha(-16777216, focus ? 90 : 50),
            Theme.alpha(focus ? -4745994 : 620756991, focus ? 150 : 90));

        String shown = f.value();
        if (f.type == COLOR) {
            // A live swatch of the typed colour.
            int argb = swatch(f.text);
            Round.rect(ctx, cx + 5, y + 5, 12, 12, 3, argb);
            ctx.method_51433(font, shown, cx + 23, y + 7,
                focus ? -1183753 : -6643532, false);
        } else {
            ctx.method_51433(font,
                shown.isEmpty() && focus ? "_" : shown, cx + 8, y + 7,
                focus ? -1183753 : -6643532, false);
        }

        if (f.type == NUM) {
            // Minus sits 44 units from the box's right edge and plus 22 units; both are 16 square.
            // Each is recorded with -1 or +1 as its direction.
            Rect minus = new Rect(cx + cw - 44, y + 3, 16, 16);
            Rect plus = new Rect(cx + cw - 22, y + 3, 16, 16);
            step(ctx, font, minus, "-", mx, my);
            step(ctx, font, plus, "+", mx, my);
            stepHits.add(new Object[] { minus, f, -1 });
            stepHits.add(new Object[] { plus, f, 1 });
        } else if (f.type == ENUM) {
            ctx.method_51433(font, "›", cx + cw - 12, y + 7,
                -7696218, false);
        }
        if (hov && !focus)
            Round.framed(ctx, cx, y, cw, FIELD_H, 6, 0,
                Theme.alpha(-4745994, 70));
        return r;
    }

    /** Testing, then Delete and Publish at the right, also the modeler's. Returns {testing,
     *  publish, delete}. */
    static Rect[] buttons(class_332 ctx, class_327 font, int x, int by, int right,
                          boolean testing, boolean busy, String why, int mx, int my) {
        // Testing sits at x, Delete sits flush against right, and Publish sits 8 units to Delete's
        // left. Publish only lights up when why is empty and nothing is in flight, and a non-empty
        // why is printed after the Testing button.
        int tw = font.method_1727("Testing") + 28;
        Rect testingRect = new Rect(x, by, tw, BTN_H);
        boolean th = testingRect.has(mx, my);
        Round.framed(ctx, x, by, tw, BTN_H, 6,
            Theme.alpha(testing ? -4745994 : -1, testing ? 40 : 12),
            Theme.alpha(testing ? -4745994 : 620756991, th ? 160 : 90));
        Round.rect(ctx, x + 7, by + 7, 8, 8, 2,
            testing ? -4745994 : Theme.alpha(-1, 40));
        ctx.method_51433(font, "Testing", x + 20, by + 7,
            testing ? -1183753 : -7696218, false);

        int dw = font.method_1727("Delete") + 22;
        Rect deleteRect = new Rect(right - dw, by, dw, BTN_H);
        boolean dh = deleteRect.has(mx, my);
        Round.framed(ctx, deleteRect.x(), by, dw, BTN_H, 6,
            Theme.alpha(-2069653, dh ? 34 : 14),
            Theme.alpha(-2069653, dh ? 160 : 90));
        ctx.method_51433(font, "Delete", deleteRect.x() + 11, by + 7,
            dh ? -1183753 : -6643532, false);

        int pw = font.method_1727("Publish") + 26;
        Rect publishRect = new Rect(deleteRect.x() - pw - 8, by, pw, BTN_H);
        boolean ready = why.isEmpty() && !busy;
        boolean ph = publishRect.has(mx, my) && ready;
        Round.framed(ctx, publishRect.x(), by, pw, BTN_H, 6,
            Theme.alpha(-4745994, ready ? (ph ? 60 : 34) : 10),
            Theme.alpha(-4745994, ready ? (ph ? 180 : 110) : 40));
        ctx.method_51433(font, busy ? "..." : "Publish",
            publishRect.x() + 13, by + 7,
            ready ? -1183753 : -7696218, false);
        if (!why.isEmpty())
            ctx.method_51433(font, why, x + tw + 10, by + 7,
                Theme.alpha(-2046869, 220), false);
        return new Rect[] { testingRect, publishRect, deleteRect };
    }

    /**
     * Draw the pixel art. A mirrored pair for wings and ears, a single face
     * for pets. For a pair the left half only shows the mirror of what is
     * drawn on the right; it cannot be painted.
     */
    private void renderCanvas(class_332 ctx, int x, int top, int mx, int my) {
        // Rebuilds the tool hits and the canvas, flip and clear rects for this frame; only the
        // live half is stored in canvasRect, so clicks on the mirror half never paint.
        toolHits.clear();
        int h = artH * cell;
        boolean pair = kind == Kind.WING || kind == Kind.EARS;
        // The drawable half. For a pair the mirror takes the left half, so the
        // live canvas is pushed right of the origin.
        int ex = pair ? x + (artW + 1) * cell : x;
        int w = artW * cell;
        canvasRect = new Rect(ex, top, w, h);
        int frameX = pair ? x - 3 : ex - 3;
        int frameW = (pair ? (artW * 2 + 1) * cell : w) + 6;
        Round.framed(ctx, frameX, top - 3, frameW, h + 6, 6,
            Theme.alpha(-16777216, 70), Theme.alpha(620756991, 110));

        // The shell and inside colours come from the outer and inner colour fields as currently
        // typed.
        int shell = swatch(str("outer"));
        int inside = swatch(str("inner"));
        // Wing cells blend from the inner to the outer colour across the
        // span; fill cells are drawn translucent.
        boolean wing = kind == Kind.WING;
        for (int gy = 0; gy < artH; gy++)
            for (int gx = 0; gx < artW; gx++) {
                int px = ex + gx * cell, py = top + gy * cell;
                char c = art[gy][gx];
                // An empty cell's alpha alternates on the parity of gx + gy ((gx + gy) & 1),
                // drawing a checkerboard.
                int empty = Theme.alpha(-1, (gx + gy & 1) == 0 ? 10 : 18);
                int fill;
                if (c == ' ') fill = empty;
                else if (kind == Kind.PET)
                    // Coloured by brush: accent and wings in the accent colour,
                    // the head lighter, legs and tail darker, the eye dark.
                    fill = switch (c) {
                        case 'a', 'w' -> shell;
                        case 'e' -> -15460833;
                        case 'h' -> mix(inside, 0xFFFFFFFF, 0.12f);
                        case 'l', 't' -> mix(inside, 0xFF000000, 0.18f);
                        default -> inside;
                    };
                else if (wing) {
                    // The wing colour blends by column: on a 16-wide canvas column 0 is fully
                    // inner and column 15 fully outer; 'o' cells use the same colour at alpha 120.
                    int base = mix(inside, shell, artW < 2 ? 0 : gx / (float) (artW - 1));
                    fill = c == '#' ? base : Theme.alpha(base, 120);
                }
                else fill = c == '#' ? shell : inside;
                ctx.method_25294(px, py, px + cell - 1, py + cell - 1, fill);
                if (pair) {
                    // Mirrors across the seam: live column 0 lands at column artW-1 of the mirror,
                    // the column next to the seam.
                    int qx = x + (artW - 1 - gx) * cell;
                    int mirror = fill;
                    // A wing mirror cell recomputes the gradient from its own screen column m
                    // rather than copying the live colour, so live column 0 (t = 0) shows with t =
                    // 1 in the mirror.
                    if (wing && c != ' ') {
                        int m = artW - 1 - gx;
                        int base = mix(inside, shell, artW < 2 ? 0 : m / (float) (artW - 1));
                        mirror = c == '#' ? base : Theme.alpha(base, 120);
                    }
                    ctx.method_25294(qx, py, qx + cell - 1, py + cell - 1, mirror);
                }
            }
        // The seam the pair mirrors across.
        if (pair) {
            // The seam line is 2 units wide, centred in the gap column between the two faces.
            int gx = x + artW * cell;
            ctx.method_25294(gx + cell / 2 - 1, top, gx + cell / 2, top + h,
                Theme.alpha(-4745994, 60));
        }

        if (canvasRect.has(mx, my)) {
            // Outlines the cell under the pointer using the same division paint() uses, so the
            // outline marks the cell a click would change.
            int gx = (mx - ex) / cell, gy = (my - top) / cell;
            if (gx >= 0 && gx < artW && gy >= 0 && gy < artH)
                Round.framed(ctx, ex + gx * cell, top + gy * cell,
                    cell - 1, cell - 1, 2, 0, Theme.alpha(-4745994, 200));
        }

        // Tools under the canvas: the kind's brushes, then erase.
        char[] tools;
        String[] names;
        if (kind == Kind.PET) {
            tools = new char[PET_BRUSHES.length + 1];
            names = new String[PET_BRUSHES.length + 1];
            for (int i = 0; i < PET_BRUSHES.length; i++) {
                tools[i] = PET_BRUSHES[i].c();
                names[i] = PET_BRUSHES[i].label();
            }
            tools[PET_BRUSHES.length] = ' ';
            names[PET_BRUSHES.length] = "Erase";
        } else if (kind == Kind.WING) {
            tools = new char[] {'#', 'o', ' '};
            names = new String[] {"Rim", "Fill", "Erase"};
        } else {
            tools = new char[] {'#', 'o', ' '};
            names = new String[] { "Shell", "Inside", "Erase" };
        }
        int ty = top + h + 8;
        // More than four tools wrap onto further rows.
        int per = tools.length > 4 ? 4 : tools.length;
        int tw = w / per - 3;
        for (int i = 0; i < tools.length; i++) {
            int col = i % per, line = i / per;
            Rect r = new Rect(ex + col * (tw + 3), ty + line * 21, tw, 18);
            boolean on = tool == tools[i];
            boolean hov = r.has(mx, my);
            Round.framed(ctx, r.x(), r.y(), r.w(), r.h(), 4,
                Theme.alpha(-4745994, on ? 45 : 12),
                Theme.alpha(on ? -4745994 : 620756991, hov || on ? 150 : 80));
            ctx.method_25300(field_22793, names[i], r.x() + r.w() / 2,
                r.y() + 5, on ? -1183753 : -7696218);
            toolHits.add(new Object[] { r, tools[i] });
        }
        // Moves ty down by one 21-unit row for each extra tool row: ceil(8 / 4) = 2 rows adds 21.
        ty += ((tools.length + per - 1) / per - 1) * 21;

        // Flip and Clear, then a hint for the canvas.
        int by = ty + 22;
        // Flip and Clear split the canvas width in half, with a 4-unit gap between them, 22 units
        // below the last tool row.
        mirrorRect = new Rect(ex, by, w / 2 - 2, 18);
        clearRect = new Rect(ex + w / 2 + 2, by, w / 2 - 2, 18);
        button(ctx, field_22793, mirrorRect, "Flip", mx, my);
        button(ctx, field_22793, clearRect, "Clear", mx, my);
        ctx.method_51433(field_22793,
            switch (kind) {
                case WING -> "Draw the right one. Left is the mirror.";
                case EARS -> "Draw one ear. Left is the mirror.";
                case PET -> "Side view. Width fills it out.";
                default -> "Right-click erases";
            },
            ex, by + 24, Theme.alpha(-7696218, 170), false);
    }

    /**
     * Shared with the modeler; the hover state only changes the fill and text shade.
     */
    static void button(class_332 ctx, class_327 font, Rect r, String label, int mx, int my) {
        boolean hov = r.has(mx, my);
        Round.framed(ctx, r.x(), r.y(), r.w(), r.h(), 4, Theme.alpha(-1, hov ? 22 : 10),
            Theme.alpha(620756991, hov ? 150 : 80));
        ctx.method_25300(font, label, r.x() + r.w() / 2, r.y() + 5,
            hov ? -1183753 : -6643532);
    }

    private static void step(class_332 ctx, class_327 font, Rect r, String glyph, int mx, int my) {
        boolean hov = r.has(mx, my);
        Round.rect(ctx, r.x(), r.y(), r.w(), r.h(), 4,
            Theme.alpha(-1, hov ? 28 : 12));
        ctx.method_25300(font, glyph, r.x() + r.w() / 2, r.y() + 4,
            hov ? -1183753 : -6643532);
    }

    /**
     * Interpolates each colour channel linearly and keeps from's alpha: a channel going from 100
     * to 200 at t = 0.25 gives 125, truncated by the int cast.
     */
    static int mix(int from, int to, float t) {
        int r = (int) (((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * t);
        int g = (int) (((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * t);
        int b = (int) ((from & 255) + ((to & 255) - (from & 255)) * t);
        return (from & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Parse a displayed hex for the swatch, tolerating a half-typed value. */
    static int swatch(String hex) {
        // Up to six digits are forced opaque, so "B794F6" becomes 0xFFB794F6 and a half-typed
        // "B79" becomes 0xFF000B79. Eight digits are taken as full ARGB, and text that fails to
        // parse falls back to a faint fill.
        try {
            long value = Long.parseLong(hex.trim(), 16);
            return hex.trim().length() <= 6 ? (int) (value | 0xFF000000L) : (int) value;
        } catch (Exception e) {
            return Theme.alpha(-1, 30);
        }
    }

    /**
     * Tests targets in a fixed order: back, kinds, delete crosses, design rows, steppers, value
     * boxes, tools, Flip, Clear, canvas, Testing, Publish, Delete. The first hit handles the
     * click; a click that hits nothing clears focus and passes to the superclass.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        if (backRect.has(mx, my)) { method_25419(); return true; }
        for (Object[] hit : kindHits)
            if (((Rect) hit[0]).has(mx, my)) {
                Kind k = (Kind) hit[1];
                // Wings, ears and pets open the 3D modeler instead of the form.
                if (k == Kind.WING) { field_22787.method_1507(
                    new ModelerScreen(this, ModelerScreen.Mode.WING));
                    return true; }
                if (k == Kind.EARS) { field_22787.method_1507(
                    new ModelerScreen(this, ModelerScreen.Mode.EARS));
                    return true; }
                if (k == Kind.PET) { field_22787.method_1507(
                    new ModelerScreen(this, ModelerScreen.Mode.PET));
                    return true; }
                // Clicking the current kind changes nothing; only a real switch clears the status,
                // the canvas and the form.
                if (k != kind) { kind = k; status = ""; clearArt(); build(); }
                return true;
            }
        // Tested before the design rows so a click on a cross deletes instead of loading.
        for (Object[] hit : deleteHits)
            if (((Rect) hit[0]).has(mx, my)) { delete((String) hit[1]); return true; }
        for (Object[] hit : publishedHits)
            if (((Rect) hit[0]).has(mx, my)) { load((String) hit[1]); return true; }
        for (Object[] hit : stepHits)
            if (((Rect) hit[0]).has(mx, my)) {
                Field f = (Field) hit[1];
                int dir = (int) hit[2];
                // Clamped to [min, max]: width at 8 stays 8 on plus, and length 40 becomes 45.
                // Repeated fractional steps can leave floating-point noise, which value() rounds
                // to two places.
                f.num = Math.max(f.min, Math.min(f.max, f.num + f.step * dir));
                status = "";
                return true;
            }
        for (Object[] hit : fieldHits)
            if (((Rect) hit[0]).has(mx, my)) {
                Field f = (Field) hit[1];
                status = "";
                if (f.type == ENUM) {
                    if (f.options.length > 0) {
                        // When click.method_74245() is 1, the same test paint() uses to erase, the
                        // choice cycles backwards; floorMod wraps, so index 0 with three options
                        // goes to 2.
                        int dir = click.method_74245() == 1 ? -1 : 1;
                        f.index = Math.floorMod(f.index + dir, f.options.length);
                    }
                    focused = null;
                } else {
                    // Number fields are stepper-only and never take focus.
                    focused = f.type == NUM ? null : f;
                }
                return true;
            }
        for (Object[] hit : toolHits)
            if (((Rect) hit[0]).has(mx, my)) { tool = (char) hit[1]; return true; }
        // Flip and Clear act on the canvas only; the form keeps its values.
        if (mirrorRect.has(mx, my)) { mirrorArt(); status = ""; return true; }
        if (clearRect.has(mx, my)) { clearArt(); status = ""; return true; }
        // A click on the canvas paints at once, and drags continue painting through the drag
        // handler.
        if (canvasRect.has(mx, my)) {
            paint(mx, my, click.method_74245() == 1);
            focused = null;
            status = "";
            return true;
        }
        if (testingRect.has(mx, my)) { testing = !testing; status = ""; return true; }
        if (publishRect.has(mx, my)) { publish(); return true; }
        if (deleteRect.has(mx, my)) { delete(); return true; }
        focused = null;
        return super.method_25402(click, doubled);
    }

    /** Left paints, right erases, wherever the drag is. */
    private void paint(double mx, double my, boolean erase) {
        // Uses the cell size of the last frame. With cell 12, a pointer 30 units right of the
        // canvas edge hits column 2; the inclusive right edge yields gx == artW, which the bounds
        // check rejects.
        int gx = (int) ((mx - canvasRect.x()) / (double) cell);
        int gy = (int) ((my - canvasRect.y()) / (double) cell);
        if (gx < 0 || gx >= artW || gy < 0 || gy >= artH) return;
        art[gy][gx] = erase ? ' ' : tool;
    }

    /** Scroll the design list when the pointer is over the rail. */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal,
                                double vertical) {
        // Only when the pointer is left of the rail's right edge plus 6. signum moves one row per
        // event, a positive vertical moves toward the top, and the result is clamped by last
        // frame's listMax.
        if (v(mouseX) < winX + PAD + RAIL_W + 6) {
            listScroll = Math.max(0, Math.min(listMax, listScroll - (int) Math.signum(vertical)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        double mx = v(click.comp_4798()), my = v(click.comp_4799());
        // Dragging paints only while the pointer is over the live canvas of a kind that has one;
        // other drags go to the superclass.
        if (drawable() && canvasRect.has(mx, my)) {
            paint(mx, my, click.method_74245() == 1);
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Typing appends only while a field is focused and its text is under 40 characters;
        // otherwise the input goes to the superclass.
        if (focused != null && focused.text.length() < 40) {
            String s = input.method_74226();
            // Colour fields take hex digits only.
            if (focused.type == COLOR
                && !s.isEmpty() && Character.digit(s.charAt(0), 16) < 0) return true;
            focused.text += s;
            status = "";
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        // Escape first drops focus, and only a second press closes the screen.
        if (key == 256) { // Escape
            if (focused != null) focused = null;
            else method_25419();
            return true;
        }
        if (focused != null) {
            // Backspace on an empty field is not consumed here and falls through to the remaining
            // checks and then the superclass.
            if (key == 259 && !focused.text.isEmpty()) { // Backspace
                focused.text = focused.text.substring(0, focused.text.length() - 1);
                return true;
            }
            // Enter or Tab only leaves the field, like clicking away.
            if (key == 257 || key == 258) {
                focused = null;
                return true;
            }
            // Paste and copy in the focused field.
            if (Clip.isPaste(key, input.comp_4797())) {
                // Paste goes through Clip with the same 40-character limit that typing uses.
                focused.text = Clip.paste(focused.text, 40);
                return true;
            }
            if (Clip.isCopy(key, input.comp_4797())) {
                Clip.copy(focused.text);
                return true;
            }
        }
        return super.method_25404(input);
    }

    private void publish() {
        // Validation runs before the busy check, so a reason is still shown while an earlier
        // request is outstanding.
        String why = problem();
        if (!why.isEmpty()) { status = why; return; }
        if (busy) return;
        busy = true;
        status = "Publishing...";
        String id = str("id");
        // The id and testing flag are captured at send time, so the callback reports what was sent
        // even if the form changes in between.
        boolean sentTesting = testing;
        CosmeticsSync.pushContent(kind.category, toJson(), msg -> {
            busy = false;
            // Only the exact reply "Published" is turned into a friendly line; any other reply is
            // shown as it is.
            status = "Published".equals(msg)
                ? (sentTesting ? id + " published for testing"
                    : id + " is live for everyone") : msg;
        });
    }

    /** Load the drawing an existing piece ships with, so an edit starts from
     *  what is there rather than a blank page. */
    private void loadArt(String[] rows) {
        // Clearing first resizes the canvas to the current kind. Extra rows or columns are
        // ignored, short rows leave spaces, and null leaves a blank canvas.
        clearArt();
        if (rows == null) return;
        for (int y = 0; y < artH && y < rows.length; y++) {
            String row = rows[y];
            for (int x = 0; x < artW && x < row.length(); x++) art[y][x] = row.charAt(x);
        }
    }

    private boolean painted() {
        // Any cell other than a space counts as drawn.
        for (char[] row : art) for (char c : row) if (c != ' ') return true;
        return false;
    }

    /** Bake the sketch into boxes on base parts. "Width" sets the body's
     *  thickness in pixels; paired strokes get a box on each flank. */
    static JsonArray petBoxes(char[][] art, int depth) {
        // The frame spans x from -(depth/2) to depth - depth/2, so depth 4 gives -2..2 and depth 5
        // gives -2..3. art must have at least one row, because the width is read from art[0].
        int artH = art.length, artW = art[0].length;
        int x0 = -(depth / 2), x1 = depth - depth / 2; // the body frame
        JsonArray out = new JsonArray();
        // The top row of the drawing is the highest Y. Each run of one brush
        // on one row becomes a box.
        for (int row = 0; row < artH; row++) {
            // Rows are flipped: with 12 rows, row 0 becomes y 11 and row 11 becomes y 0.
            int y = artH - 1 - row;
            int col = 0;
            while (col < artW) {
                char c = art[row][col];
                if (c == ' ') { col++; continue; }
                int start = col;
                while (col < artW && art[row][col] == c) col++;
                // z is centred on the drawing: on a 16-wide canvas a run over columns 6-9 gives z
                // 0 = -2 and z 1 = 2.
                int z0 = start - artW / 2, z1 = col - artW / 2;
                Brush b = brushOf(c);
                if (!b.paired()) {
                    box(out, x0, y, z0, x1, y + 1, z1, part(b, z0), b.role());
                    continue;
                }
                // Paired boxes are a third of the depth thick, at least 1. With depth 4, t = 1:
                // the flank boxes span x 1..2 and -2..-1, and wing boxes span x 2..3 and -3..-2.
                int t = Math.max(1, depth / 3);
                boolean isWing = b.part().equals("WING");
                if (isWing) { // wings sit outside the body frame
                    box(out, x1, y, z0, x1 + t, y + 1, z1, "WING_L", b.role());
                    box(out, x0 - t, y, z0, x0, y + 1, z1, "WING_R", b.role());
                } else {
                    // One box just inside each flank of the frame.
                    box(out, x1 - t, y, z0, x1, y + 1, z1, part(b, z0), b.role());
                    box(out, x0, y, z0, x0 + t, y + 1, z1, partR(b, z0), b.role());
                }
            }
        }
        return out;
    }

    /**
     * Brushes other than the leg keep their base part. On a 16-wide canvas, a leg run starting at
     * column 5 has z0 = -3 and becomes LEG_FL, while one starting at column 8 has z0 = 0 and
     * becomes LEG_BL.
     */
    private static String part(Brush b, int z0) {
        if (!b.part().equals("LEG")) return b.part();
        return z0 < 0 ? "LEG_FL" : "LEG_BL"; // front half of the drawing is the front leg
    }

    /**
     * Counterpart for the box on the x0 flank, giving the right-hand leg ids.
     */
    private static String partR(Brush b, int z0) {
        if (!b.part().equals("LEG")) return b.part();
        return z0 < 0 ? "LEG_FR" : "LEG_BR";
    }

    /**
     * Each box is an eight-element array: the low corner, the high corner, the part id and the
     * role.
     */
    private static void box(JsonArray out, int x0, int y0, int z0,
                            int x1, int y1, int z1, String part, String role) {
        JsonArray b = new JsonArray();
        b.add(x0); b.add(y0); b.add(z0);
        b.add(x1); b.add(y1); b.add(z1);
        b.add(part); b.add(role);
        out.add(b);
    }

    /** The drawn image as rows of characters. */
    private JsonArray artRows() {
        // One string per row, with spaces kept, so the row and column layout survives and loadArt
        // can read it back.
        JsonArray rows = new JsonArray();
        for (char[] row : art) rows.add(new String(row));
        return rows;
    }

    /** Set a field by key; choices match option names ignoring case. */
    private void set(String key, String value) {
        // Choices match case-insensitively and keep their index when nothing matches; unparsable
        // numbers are ignored. No value is clamped to a field's range.
        Field f = field(key);
        if (f == null) return;
        if (f.type == ENUM) {
            for (int i = 0; i < f.options.length; i++)
                if (f.options[i].equalsIgnoreCase(value)) { f.index = i; return; }
        } else if (f.type == NUM) {
            try { f.num = Double.parseDouble(value); } catch (NumberFormatException e) { }
        } else f.text = value;
    }

    /**
     * Writes the number directly, without clamping; a key missing from the current form is
     * ignored.
     */
    private void setNum(String key, double value) {
        Field f = field(key);
        if (f != null) f.num = value;
    }

    /**
     * Drops the alpha byte and prints six uppercase digits: 0xFFB794F6 gives "B794F6".
     */
    static String hex(int argb) {
        return String.format(Locale.ROOT, "%06X", argb & 0xFFFFFF);
    }

    /** Fill the form from an existing design of the current kind. */
    private void load(String id) {
        // Fills only the fields the current kind has; anything the design does not supply keeps
        // its current value. Wing, ear and pet designs also replace the canvas.
        switch (kind) {
            case TRAIL -> {
                // Every trail with a matching id is applied in turn, so the last match sets the
                // fields.
                for (Trails.Trail t : Trails.all()) if (t.id().equals(id)) {
                    set("id", t.id()); set("label", t.label());
                    set("style", t.style().name()); set("origin", t.origin().name());
                    set("colour", hex(t.argb())); setNum("width", t.width());
                    setNum("length", t.length());
                }
            }
            case WING -> {
                Wings.Wing w = Wings.design(id);
                if (w != null) {
                    set("id", w.id()); set("label", w.label());
                    set("style", w.style().name()); setNum("spread", w.spread());
                    if (!w.ways().isEmpty()) {
                        set("inner", hex(w.ways().get(0).inner()));
                        set("outer", hex(w.ways().get(0).outer()));
                    }
                    loadArt(Wings.artOf(id));
                }
            }
            case EARS -> {
                Hats.Hat h = Hats.design(id);
                if (h != null && h.ears() != null) {
                    set("id", h.id()); set("label", h.label());
                    set("inner", hex(h.inner())); set("outer", hex(h.outer()));
                    Hats.EarShape e = h.ears();
                    setNum("width", e.width()); setNum("height", e.height());
                    setNum("depth", e.depth()); setNum("spread", e.spread());
                    setNum("lean", e.lean());
                    loadArt(e.art());
                }
            }
            case PET -> {
                for (Pets.Pet p : Pets.all()) if (p.id().equals(id)) {
                    set("id", p.id()); set("label", p.label());
                    set("gait", p.gait().name()); set("pattern", p.pattern().name());
                    setNum("scale", p.scale()); setNum("hover", p.hover());
                    if (!p.ways().isEmpty()) {
                        set("inner", hex(p.ways().get(0).inner()));
                        set("outer", hex(p.ways().get(0).outer()));
                    }
                }
                // The pet art is loaded from Pets.artOf whether or not the loop above found a
                // matching pet.
                loadArt(Pets.artOf(id));
            }
            case KILLFX, MACEFX -> {
                // Both catalogues are fetched, and the kind decides which one is searched for the
                // label and colours.
                var kill = KillEffects.all();
                var mace = MaceEffects.all();
                if (kind == Kind.KILLFX) {
                    for (var e : kill) if (e.id().equals(id)) {
                        set("label", e.label());
                        set("colour", hex(e.argb())); set("accent", hex(e.accent()));
                    }
                } else {
                    for (var e : mace) if (e.id().equals(id)) {
                        set("label", e.label());
                        set("colour", hex(e.argb())); set("accent", hex(e.accent()));
                    }
                }
                set("id", id);
                set("shape", KillEffectRenderer.shapeOf(id));
                // Burst fields start from the effect's current parameters.
                float[] p = KillEffectRenderer.paramsOf(id);
                // Parameters map to BURST by position, stopping at the shorter of the two. trimNum
                // formats them so the number parse in set() accepts them, e.g. 60f becomes "60".
                if (p != null) for (int i = 0; i < BURST.length && i < p.length; i++) {
                    Field bf = field(BURST[i]);
                    if (bf != null) set(BURST[i], trimNum(p[i]));
                }
            }
        }
        focused = null;
        status = "Editing " + id;
    }

    /**
     * Deletes whatever id is typed in the form, which need not be a loaded design.
     */
    private void delete() { delete(str("id")); }

    private void delete(String id) {
        // An empty id is refused with a prompt, and a request already in flight makes this a
        // no-op.
        if (id.isEmpty()) { status = "Type the id to delete"; return; }
        if (busy) return;
        busy = true;
        status = "Deleting...";
        CosmeticsSync.deleteContent(kind.category, id, msg -> {
            busy = false;
            // Only the exact reply "Deleted" gets the friendly line; other replies are shown as
            // they are.
            status = "Deleted".equals(msg) ? id + " deleted" : msg;
        });
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened this one.
        field_22787.method_1507(parent);
    }
}
