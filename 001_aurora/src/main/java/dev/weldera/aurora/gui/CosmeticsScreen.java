package dev.weldera.aurora.gui;

import dev.weldera.aurora.chat.Emoji;
import dev.weldera.aurora.config.ConfigManager;
import dev.weldera.aurora.cosmetics.CapeManager;
import dev.weldera.aurora.cosmetics.Colorways;
import dev.weldera.aurora.cosmetics.Cosmetics;
import dev.weldera.aurora.cosmetics.CosmeticsSync;
import dev.weldera.aurora.cosmetics.Emotes;
import dev.weldera.aurora.cosmetics.Hats;
import dev.weldera.aurora.cosmetics.KillEffects;
import dev.weldera.aurora.cosmetics.MaceEffects;
import dev.weldera.aurora.cosmetics.OptifineCapes;
import dev.weldera.aurora.cosmetics.Pets;
import dev.weldera.aurora.cosmetics.Trails;
import dev.weldera.aurora.cosmetics.VanillaCapes;
import dev.weldera.aurora.cosmetics.Wings;
import dev.weldera.aurora.render.KillEffectRenderer;
import dev.weldera.aurora.render.PetRenderer;
import dev.weldera.aurora.render.WingRenderer;
import dev.weldera.aurora.social.Badges;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_10799;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_746;

/**
 * The wardrobe: capes, wings, headwear, trails, kill and mace effects, pets, emotes, chat tags and
 * badges.
 *
 * <p>The sections sit in a sidebar on the left, the grid for the chosen one in the middle and a
 * mannequin preview on the right. A search box above the grid narrows it by id.
 *
 * @see Cosmetics
 */
public final class CosmeticsScreen extends class_437 implements GlassScreen {
  @Override
  public int[] glassGround() {
    return GlassScreen.centred(W, H, RAD);
  }

  /** Window corner radius, in virtual px. */
  private static final int RAD = 12;

  /**
   * These are refreshed every frame in the draw method. glassGround reads whatever the last frame
   * left here.
   */
  private int W = Theme.winW();
  private int H = Theme.winH();

  private static final int PAD = 16;
  private static final int SIDEBAR_W = 132;
  private static final int TILE_H = 104;
  private static final int GAP = 12;
  private static final int COLS = 3;
  private static final int MODEL_W = 150;

  /** The sections down the left. {@code ready} ones are built; the rest still read as a real tab. */
  private enum Section {
    CAPES("Capes", true, "Cloaks worn on your back."),
    WINGS("Wings", true, "A pair of wings that beat as you move."),
    HATS("Headwear", true, "Ears and a halo, worn on your head."),
    TRAILS("Trails", true, "A ribbon that follows you as you move."),
    KILLFX("Kill Effects", true, "Plays where a player dies to you."),
    MACEFX("Mace Effects", true, "Plays where a mace hit lands, bigger the further you fell."),
    PETS("Pets", true, "A companion that follows you around."),
    EMOTES("Emotes", true, "Poses you strike on demand. Move to stop."),
    CHATTAG("Chat Tags", true, "An emoji worn beside your name in chat."),
    BADGES("Badges", true, "Marks you have been given or earned.");

    final String label;
    final boolean ready;
    final String blurb;

    Section(String label, boolean ready, String blurb) {
      this.label = label;
      this.ready = ready;
      this.blurb = blurb;
    }
  }

  private static final Section[] SECTIONS = Section.values();

  private Section section = Section.CAPES;

  private final class_437 parent;
  private int winX;
  private int winY;
  private long openedAt;
  private float scroll;
  private float scrollTarget;
  private float maxScroll;

  /** Marks a tile for a built-in cape that has not been downloaded yet. */
  private static final String PENDING_PREFIX = "dl:";

  /**
   * A plain rectangle.
   *
   * @param x the left edge
   * @param y the top edge
   * @param w the width
   * @param h the height
   */
  private record Rect(int x, int y, int w, int h) {
    /**
     * Whether a point is within the rectangle, edges included.
     *
     * @param mx the mouse x
     * @param my the mouse y
     * @return true when it is inside
     */
    boolean has(double mx, double my) {
      // Edges count as inside, so two rects sharing an edge both match, and the first one in the
      // hit list wins.
      return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
  }

  /** Built-in capes offered for download that are not installed yet. */
  private final List<String> downloadable = new ArrayList<>();

  /** Name of whatever is being imported or shared right now, or null when nothing is. */
  private volatile String fetching;

  /** Everything we drew a tile for last frame, so a click knows what was under it. */
  private final List<Object[]> tileHits = new ArrayList<>();

  /**
   * Narrows whatever tab is showing down to anything whose id carries this text.
   *
   * <p>Plain substring, lower case, nothing smarter.
   */
  private String query = "";

  /** Whether the search box is taking keystrokes. */
  private boolean searchFocused;

  /**
   * Before the first frame this rectangle contains only the point (0, 0).
   */
  private Rect searchRect = new Rect(0, 0, 0, 0);

  /** Height of the search box. */
  private static final int SEARCH_H = 20;

  private final List<Object[]> navHits = new ArrayList<>();
  private final List<Object[]> actHits = new ArrayList<>();
  private Rect backRect = new Rect(0, 0, 0, 0);

  /** A message to show in the corner, or null. Set by actions, cleared when it stops applying. */
  private volatile String status;

  private Rect adminRect;
  private Rect othersRect;

  private boolean adminPrompt;

  public CosmeticsScreen(class_437 parent) {
    super(class_2561.method_43470("Cosmetics"));
    this.parent = parent;
    // Rescanning on construction means the grid reflects files present when the screen opens.
    CapeManager.rescan();
  }

  @Override
  public boolean method_25421() {
    return false;
  }

  /** Converts a gui-space coordinate into the virtual space this screen draws and hits in. */
  private static double v(double gui) {
    return HudScale.toVirtual(gui);
  }

  @Override
  public void method_25394(class_332 ctx, int guiMx, int guiMy, float delta) {
    // The backdrop is drawn before HudScale.push, in gui space, so it covers the whole screen.
    // Everything after is in virtual space until the matching pop.
    Glass.backdrop(ctx, field_22789, field_22790);
    Glass.mark(ctx);
    HudScale.push(ctx);
    // Recomputed in the virtual space used by gap, panels and text.
    W = Theme.winW();
    H = Theme.winH();
    // The mouse is converted to virtual space once and truncated to whole pixels for every hover
    // test this frame.
    int mx = (int) v(guiMx);
    int my = (int) v(guiMy);
    int vw = HudScale.width();
    int vh = HudScale.height();
    // This centres the window. For example, a virtual width of 640 with W = 560 gives winX = 40.
    winX = (vw - W) / 2;
    winY = (vh - H) / 2;
    // The open time is taken on the first drawn frame rather than in the constructor, so the
    // entrance starts when the window actually appears.
    if (openedAt == 0L) {
      openedAt = System.nanoTime();
    }
    boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);

    // The window's own frost plate.
    Glass.panel(ctx, winX, winY, W, H, RAD, 0x9E10131F, 0x24FFFFFF);

    // The back button anchors the header, then the nav and the header chips.
    int backSize = 22;
    backRect = new Rect(winX + PAD, winY + 12, backSize, backSize);
    boolean backHov = backRect.has(mx, my);
    Glass.tile(
        ctx,
        backRect.x(),
        backRect.y(),
        backSize,
        backSize,
        7,
        Glass.CARD,
        backHov ? 0x24FFFFFF : 0x14FFFFFF,
        backHov ? 1f : 0f);
    ctx.method_25300(field_22793, "\u2039", backRect.x() + backSize / 2, backRect.y() + 7, 0xFFEDEFF7);
    ctx.method_51433(field_22793, "Cosmetics", winX + PAD + backSize + 10, winY + 18, 0xFFEDEFF7, false);
    Nav.render(ctx, field_22793, winX + W - PAD, winY + 23, Nav.Dest.COSMETICS, mx, my);
    chips = HeaderChips.render(ctx, field_22793, winX, winY, W, Nav.leftEdge(), mx, my);

    int top = winY + 46;
    int bottom = winY + H - PAD;

    renderSidebar(ctx, mx, my, top, bottom);

    // Layout across the window: sidebar, gap, grid, gap, mannequin. With W = 560, the grid starts
    // at winX + 160, the mannequin at winX + 394, and cw = 394 - 12 - 160 = 222.
    int cx = winX + PAD + SIDEBAR_W + GAP;
    int modelX = winX + W - PAD - MODEL_W;
    int cw = modelX - GAP - cx;

    // Both lists are rebuilt by whichever tab draws below. Stale hits from the previous tab would
    // otherwise still answer clicks.
    actHits.clear();
    tileHits.clear();

    // The search box takes the top 20 px plus an 8 px gap, and every tab lays out from the y it
    // returns.
    top = renderSearch(ctx, cx, cw, top);

    if (section == Section.CAPES) {
      int rowY = renderCapeActions(ctx, mx, my, cx, cw, top);
      renderCapeGrid(ctx, mx, my, cx, cw, rowY, bottom);
    } else if (section == Section.BADGES) {
      renderBadges(ctx, mx, my, cx, cw, top, bottom);
    } else if (section == Section.WINGS
        || section == Section.HATS
        || section == Section.PETS
        || section == Section.TRAILS
        || section == Section.KILLFX
        || section == Section.MACEFX
        || section == Section.EMOTES
        || section == Section.CHATTAG) {
      renderModelGrid(ctx, mx, my, cx, cw, top, bottom);
    } else {
      maxScroll = 0;
      renderEmpty(ctx, cx, cw, top, bottom);
    }

    renderModel(ctx, modelX, top, bottom);

    // The status line belongs to whatever tab is showing, so each message only shows where it
    // applies.
    String adminMsg = CosmeticsSync.adminStatus;
    String badgeMsg = Badges.status;
    // Priority: the admin prompt, then the badge message on the badges tab, then the admin status,
    // then the capes hint. A set status overrides all of them.
    String hint =
        adminPrompt
            ? "Type the admin password, Enter to unlock, Esc to cancel"
            : (section == Section.BADGES && !badgeMsg.isEmpty())
                ? badgeMsg
                : !adminMsg.isEmpty()
                    ? adminMsg
                    : section == Section.CAPES ? "Right-click one of your own capes to delete it" : null;
    if (status != null || hint != null) {
      ctx.method_51433(
          field_22793, status != null ? status : hint, cx, winY + H - PAD + 5, 0xFF8A90A6, false);
    }

    Chrome.end(ctx, entering);
    HudScale.pop(ctx);
  }

  /** Draws the demo mannequin down the right hand side. */
  private void renderModel(class_332 ctx, int x, int top, int bottom) {
    Glass.tile(ctx, x, top, MODEL_W, bottom - top, RAD, Glass.WELL, Theme.alpha(0x1F0A0C15, 0xE1));
    Mannequin.draw(ctx, x, top, MODEL_W, bottom - top, System.currentTimeMillis() / 1000f);
  }

  /** The category list. The soon ones grey out and carry a dot rather than pretending to work. */
  private void renderSidebar(class_332 ctx, int mx, int my, int top, int bottom) {
    navHits.clear();
    int x = winX + PAD;
    int w = SIDEBAR_W;
    int y = top;

    Glass.tile(ctx, x, top, w, bottom - top, RAD, Glass.WELL, Theme.alpha(0x1F0A0C15, 0xE1));

    int gutter = 2;
    // Rows are at most 30px tall; when the column is short they shrink to fit above the footer.
    int footH = 24;
    // The rows share what is left after 24 px, the footer and the gutters. For example, a 338 px
    // column leaves 338 - 24 - 24 - 18 = 272, so each of the 10 rows is 27 px. Taller columns stay
    // capped at 30.
    int avail = (bottom - top) - 24 - footH - (SECTIONS.length - 1) * gutter;
    int rowH = Math.min(30, avail / SECTIONS.length);
    y += 8;
    for (Section s : SECTIONS) {
      int h = rowH;
      boolean sel = s == section;
      boolean hov = mx >= x + 6 && mx <= x + w - 6 && my >= y && my <= y + h;
      if (sel) {
        Glass.tile(ctx, x + 6, y, w - 12, h, 6, Glass.CARD_ON, Theme.alpha(0xFFB794F6, 0x46));
      } else if (hov) {
        Glass.tile(ctx, x + 6, y, w - 12, h, 6, Glass.CARD, 0x24FFFFFF, 1f);
      }
      int col = sel ? 0xFFEDEFF7 : (s.ready ? 0xFF9AA0B4 : 0xFF8A90A6);
      ctx.method_51433(field_22793, s.label, x + 14, y + h / 2 - 4, col, false);
      if (!s.ready) {
        // A small dot in its own corner, so it can never run into the label.
        ctx.method_51433(field_22793, "\u00b7", x + w - 16, y + h / 2 - 4, 0xFF8A90A6, false);
      }
      navHits.add(new Object[] {new Rect(x + 6, y, w - 12, h), s});
      y += h + gutter;
    }

    // Toggles whether other players' cosmetics are drawn. Anchored to the bottom of the sidebar.
    boolean others = Cosmetics.showOthers();
    int fy = bottom - 8 - footH;
    boolean fhov = mx >= x + 6 && mx <= x + w - 6 && my >= fy && my <= fy + footH;
    if (others) {
      Glass.tile(ctx, x + 6, fy, w - 12, footH, 6, Glass.CARD_ON, Theme.alpha(0xFFB794F6, fhov ? 0x6E : 0x46));
    } else {
      Glass.tile(ctx, x + 6, fy, w - 12, footH, 6, Glass.CARD, fhov ? 0x24FFFFFF : 0x14FFFFFF, fhov ? 1f : 0f);
    }
    // The label is inverted: "Hide Cosmetics: Off" means other players' cosmetics are being drawn.
    ctx.method_25300(
        field_22793,
        others ? "Hide Cosmetics: Off" : "Hide Cosmetics: On",
        x + w / 2,
        fy + 8,
        others || fhov ? 0xFFEDEFF7 : 0xFF9AA0B4);
    othersRect = new Rect(x + 6, fy, w - 12, footH);
    adminRect = null;
  }

  /** What has been typed into the admin password prompt so far. */
  private String adminBuf = "";

  /** Height of a badge tile. */
  private static final int BADGE_H = 52;

  /** The header chip hit areas, rebuilt every frame and read back by the click handler. */
  private HeaderChips.Hit chips;

  /**
   * The row of controls over the capes tab: import a link, import from OptiFine, open the builder,
   * open the folder, and edit or share the worn cape when that applies.
   *
   * @return the y of the row underneath
   */
  private int renderCapeActions(class_332 ctx, int mx, int my, int cx, int cw, int top) {
    String worn = Cosmetics.getOwnCape();
    // A cape can be shared when one is worn and it is not built in. Built-in capes have a urlFor
    // value and are never uploaded.
    boolean shareable = !worn.isBlank() && !worn.equals("-none-") && VanillaCapes.urlFor(worn) == null;
    List<String[]> list =
        new ArrayList<>(
            List.of(
                new String[] {"import", fetching != null ? "Importing\u2026" : "Import link"},
                new String[] {"optifine", "OptiFine"},
                new String[] {"builder", "Create"},
                new String[] {"folder", "Folder"}));

    // Edit is offered only when the cape exists as a file the manager has.
    if (shareable && CapeManager.has(worn)) {
      list.add(new String[] {"edit", "Edit"});
    }
    if (shareable) {
      // Shares the worn cape, or copies its link once it has been shared.
      list.add(
          new String[] {"share", Cosmetics.getOwnCapeUrl().isBlank() ? "Share" : "Copy link"});
    }
    String[][] acts = list.toArray(new String[0][]);
    int h = 24;
    int gap = 6;
    // Buttons split the row evenly after the gaps. For example, cw 222 with 6 actions gives (222 -
    // 30) / 6 = 32 px each, and with 4 actions (222 - 18) / 4 = 51 px.
    int bw = (cw - gap * (acts.length - 1)) / acts.length;
    int x = cx;
    for (String[] a : acts) {
      boolean hov = mx >= x && mx <= x + bw && my >= top && my <= top + h;
      Glass.tile(ctx, x, top, bw, h, 6, Glass.CARD, hov ? 0x24FFFFFF : 0x14FFFFFF, hov ? 1f : 0f);
      ctx.method_25300(field_22793, a[1], x + bw / 2, top + 8, hov ? 0xFFEDEFF7 : 0xFF9AA0B4);
      // The hit carries the action key, not the label, so the click switch does not depend on
      // label text such as "Importing…".
      actHits.add(new Object[] {new Rect(x, top, bw, h), a[0]});
      x += bw + gap;
    }
    return top + h + 12;
  }

  /**
   * Draws every cape we know about, highlighting the equipped one.
   *
   * <p>"None" comes first, then the installed capes, then built-in capes not downloaded yet.
   */
  private void renderCapeGrid(
      class_332 ctx, int mx, int my, int cx, int cw, int top, int bottom) {
    List<String> capes = new ArrayList<>();
    capes.add("-none-");
    List<String> installed = CapeManager.names();
    capes.addAll(installed);

    // Built-in capes that are not installed or hidden show as placeholder tiles.
    downloadable.clear();
    for (VanillaCapes.Entry e : VanillaCapes.entries()) {
      // Entries starting with "_" are skipped, along with ones already installed and ones marked
      // hidden, so each cape appears at most once.
      if (e.name().startsWith("_")
          || CapeManager.has(e.name())
          || CapeManager.isHidden(e.name())) {
        continue;
      }
      downloadable.add(e.name());
      capes.add(PENDING_PREFIX + e.name());
    }

    // Filter after the list is complete so installed and downloadable tiles use the same match.
    capes.removeIf(c -> !c.equals("-none-") && !hit(c.startsWith(PENDING_PREFIX) ? c.substring(PENDING_PREFIX.length()) : c));

    int tileW = (cw - GAP * (COLS - 1)) / COLS;
    int rows = (capes.size() + COLS - 1) / COLS;
    int contentH = rows * (TILE_H + GAP) - GAP;

    int visible = bottom - top;
    // The content height is rows * (TILE_H + GAP) - GAP. For example, 7 capes make 3 rows, and 3 *
    // 116 - 12 = 336 px. When the content is shorter than the visible area there is nothing to
    // scroll, so the value is 0.
    maxScroll = Math.max(0, contentH - visible);
    // The target is clamped here every frame because maxScroll shrinks when the search narrows the
    // list or the tab changes. Without the clamp the wheel would have to work back through space
    // that no longer exists.
    scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
    // Each frame the view moves 35% of the remaining distance, then snaps once it is within half a
    // pixel. Going from 0 toward 100 it reads 35, then about 57.8, then 72.5. The speed depends on
    // the frame rate.
    scroll = scroll + (scrollTarget - scroll) * 0.35f;
    if (Math.abs(scrollTarget - scroll) < 0.5f) {
      scroll = scrollTarget;
    }

    String current = Cosmetics.getOwnCape();

    Round.clipRows(ctx, cx, top, cx + cw, bottom);
    int startY = top - (int) scroll;

    for (int i = 0; i < capes.size(); i++) {
      int col = i % COLS;
      int row = i / COLS;
      int x = cx + col * (tileW + GAP);
      int y = startY + row * (TILE_H + GAP);
      // Off-screen tiles are skipped, but i keeps counting, so the positions of the rest do not
      // move.
      if (y + TILE_H < top || y > bottom) {
        continue;
      }

      String name = capes.get(i);
      boolean sel = name.equals(current);
      // Hover also requires the pointer to be inside the clipped band, so a tile scrolled under
      // the edge does not light up.
      boolean hov = mx >= x && mx <= x + tileW && my >= y && my <= y + TILE_H && my >= top && my <= bottom;
      Glass.tile(ctx, x, y, tileW, TILE_H, RAD, sel ? Glass.CARD_ON : Glass.CARD,
          sel ? Theme.alpha(0xFFB794F6, 0x3C) : (hov ? 0x24FFFFFF : 0x14FFFFFF), hov ? 1f : 0f);

      if (name.equals("-none-")) {
        ctx.method_25300(field_22793, "None", x + tileW / 2, y + TILE_H / 2 - 4, 0xFF9AA0B4);
      } else if (name.startsWith(PENDING_PREFIX)) {
        String real = name.substring(PENDING_PREFIX.length());
        ctx.method_25300(field_22793, "\u2026", x + tileW / 2, y + TILE_H / 2 - 10, 0xFF8A90A6);
        ctx.method_25300(field_22793, trim(real, tileW - 8), x + tileW / 2, y + TILE_H - 16, 0xFF8A90A6);
      } else {
        drawCapePreview(ctx, name, x + (tileW - 40) / 2, y + 10, 40, 64);
        ctx.method_25300(
            field_22793, trim(VanillaCapes.displayName(name), tileW - 8), x + tileW / 2, y + TILE_H - 16,
            sel ? 0xFFEDEFF7 : 0xFF9AA0B4);
      }

      // The hit area is only the part of the tile that is visible.
      int vy = Math.max(y, top);
      int vb = Math.min(y + TILE_H, bottom);
      if (vb > vy) {
        tileHits.add(new Object[] {new Rect(x, vy, tileW, vb - vy), name});
      }
    }

    // This ends the clip set by clipRows so the mannequin and status line draw unclipped.
    ctx.method_44380();
  }

  /**
   * The search box above a tab's grid.
   *
   * @return the y the grid can start from
   */
  private int renderSearch(class_332 ctx, int cx, int cw, int top) {
    searchRect = new Rect(cx, top, cw, SEARCH_H);
    Round.rect(ctx, cx, top, cw, SEARCH_H, 6, searchFocused ? Theme.alpha(0xFFB794F6, 0x2D) : 0x1F0A0C15);

    // The placeholder shows only when the query is empty and the box is not focused. While
    // focused, the blinking caret is added as "_".
    String shown = query.isEmpty() && !searchFocused ? "Search " + section.label.toLowerCase(Locale.ROOT) + "\u2026" : query;
    if (searchFocused && Theme.caretOn()) {
      shown += "_";
    }
    ctx.method_51433(field_22793, trim(shown, cw - 16), cx + 8, top + 6,
        (query.isEmpty() && !searchFocused) ? 0xFF8A90A6 : 0xFFEDEFF7, false);
    return top + SEARCH_H + 8;
  }

  /** Whether an entry should show for what has been typed. */
  private boolean hit(String id) {
    // isBlank means a query of only spaces also matches everything.
    if (query.isBlank()) {
      return true;
    }
    // Locale.ROOT keeps the case folding the same in every system locale, for example a dotted and
    // dotless i under Turkish.
    return id.toLowerCase(java.util.Locale.ROOT).contains(query.toLowerCase(java.util.Locale.ROOT));
  }

  /**
   * Draws the grid for one of the model backed tabs.
   *
   * <p>Every tab that has a model behind it lays out exactly the same way; each one only supplies the
   * ids, a label for the tile, and the way to draw it.
   */
  private void renderModelGrid(class_332 ctx, int mx, int my, int cx, int cw, int top, int bottom) {
    boolean trails = section == Section.TRAILS;
    boolean killfx = section == Section.KILLFX;
    boolean macefx = section == Section.MACEFX;
    boolean hats = section == Section.HATS;
    boolean pets = section == Section.PETS;
    boolean emotes = section == Section.EMOTES;
    boolean tags = section == Section.CHATTAG;

    // The empty option is "none" for most tabs. Emotes have no such tile: you play a pose or you
    // don't.
    List<String> ids = new ArrayList<>();
    // "" is the None tile. Both filters below skip the empty id, so None survives any search.
    if (!emotes) {
      ids.add("");
    }

    // The category name for this tab.
    String mcat =
        macefx
            ? "maceEffect"
            : hats
                ? "hat"
                : pets
                    ? "pet"
                    : emotes
                        ? "emote"
                        : killfx ? "killEffect" : trails ? "trail" : tags ? "chatTag" : "wings";

    if (tags) {
      for (Emoji.Entry e : Emoji.ALL) {
        ids.add(e.name());
      }
    } else if (macefx) {
      for (MaceEffects.Effect k : MaceEffects.all()) {
        ids.add(k.id());
      }
    } else if (hats) {
      for (Hats.Hat hh : Hats.all()) {
        ids.add(hh.id());
      }
    } else if (pets) {
      for (Pets.Pet pp : Pets.all()) {
        ids.add(pp.id());
      }
    } else if (emotes) {
      for (Emotes.Emote em : Emotes.all()) {
        ids.add(em.id());
      }
    } else if (killfx) {
      for (KillEffects.Effect k : KillEffects.all()) {
        ids.add(k.id());
      }
    } else if (trails) {
      for (Trails.Trail t : Trails.all()) {
        ids.add(t.id());
      }
    } else {
      for (Wings.Wing w : Wings.all()) {
        ids.add(w.id());
      }
    }

    // Drop designs that are not offered in this category.
    ids.removeIf(mid -> !mid.isEmpty() && !Cosmetics.offered(mcat, mid));

    // Then narrow to the search query.
    ids.removeIf(mid -> !mid.isEmpty() && !hit(mid));

    int tileW = (cw - GAP * (COLS - 1)) / COLS;
    int rows = (ids.size() + COLS - 1) / COLS;
    maxScroll = Math.max(0, rows * (TILE_H + GAP) - GAP - (bottom - top));
    scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
    scroll = scroll + (scrollTarget - scroll) * 0.35f;
    if (Math.abs(scrollTarget - scroll) < 0.5f) {
      scroll = scrollTarget;
    }

    String current =
        tags
            ? Cosmetics.getOwnChatTag()
            : macefx
                ? Cosmetics.getOwnMaceEffect()
                : killfx
                    ? Cosmetics.getOwnKillEffect()
                    : trails
                        ? Cosmetics.getOwnTrail()
                        : hats
                            ? Cosmetics.getOwnHat()
                            : pets
                                ? Cosmetics.getOwnPet()
                                : emotes ? Cosmetics.getOwnEmote() : Cosmetics.getOwnWings();

    // Clip so a tile scrolled past the edge is not drawn over the window.
    Round.clipRows(ctx, cx, top, cx + cw, bottom);
    int startY = top - (int) scroll;

    for (int i = 0; i < ids.size(); i++) {
      int col = i % COLS;
      int row = i / COLS;
      int x = cx + col * (tileW + GAP);
      int y = startY + row * (TILE_H + GAP);
      if (y + TILE_H < top || y > bottom) {
        continue;
      }
      String id = ids.get(i);
      boolean sel = id.equals(current);
      // The empty id is never locked, so None can always be chosen.
      boolean lockedTile = !id.isEmpty() && Cosmetics.locked(mcat, id);
      boolean hov = mx >= x && mx <= x + tileW && my >= y && my <= y + TILE_H && my >= top && my <= bottom;
      Glass.tile(ctx, x, y, tileW, TILE_H, RAD, sel ? Glass.CARD_ON : Glass.CARD,
          sel ? Theme.alpha(0xFFB794F6, 0x3C) : (hov ? 0x24FFFFFF : 0x14FFFFFF), hov ? 1f : 0f);

      KillEffects.Effect fx = killfx ? KillEffects.design(id) : null;
      MaceEffects.Effect mfx = macefx ? MaceEffects.design(id) : null;
      Trails.Trail trail = trails ? Trails.design(id) : null;
      Wings.Wing design =
          (trails || killfx || macefx || hats || pets || emotes) ? null : Wings.design(id);
      Wings.Worn wing =
          design == null ? null : new Wings.Worn(design, design.way(wornWayFor(id, Cosmetics.getOwnWings())));
      Hats.Hat headDesign = hats ? Hats.design(id) : null;
      Pets.Pet petDesign = pets ? Pets.design(id) : null;
      Emotes.Emote emoteDesign = emotes ? Emotes.get(id) : null;
      Pets.Worn petWorn =
          petDesign == null
              ? null
              : new Pets.Worn(petDesign, petDesign.way(wornWayFor(id, Cosmetics.getOwnPet())));
      Hats.Hat head =
          headDesign == null ? null : headDesign.inWay(wornWayFor(id, Cosmetics.getOwnHat()));
      Trails.Trail trailShown = trail == null ? null : trail.inWay(wornWayFor(id, Cosmetics.getOwnTrail()));
      KillEffects.Effect fxShown = fx == null ? null : fx.inWay(wornWayFor(id, Cosmetics.getOwnKillEffect()));
      MaceEffects.Effect mfxShown =
          mfx == null ? null : mfx.inWay(wornWayFor(id, Cosmetics.getOwnMaceEffect()));

      String label =
          (tags && !id.isEmpty())
              ? id
              : mfx != null
                  ? mfx.label()
                  : fx != null
                      ? fx.label()
                      : trail != null
                          ? trail.label()
                          : headDesign != null
                              ? headDesign.label()
                              : petDesign != null
                                  ? petDesign.label()
                                  : emoteDesign != null
                                      ? emoteDesign.label()
                                      : design != null ? design.label() : "None";

      if (fx != null || mfx != null) {
        String fid = fx != null ? fx.id() : mfx.id();
        int fargb = fxShown != null ? fxShown.argb() : mfxShown.argb();
        int faccent = fxShown != null ? fxShown.accent() : mfxShown.accent();
        int ccx = x + tileW / 2;
        int ccy = y + 44;
        int halfW = tileW / 2 - 8;
        int halfH = 30;
        float life = KillEffectRenderer.previewLife(fid, fargb);
        float period = life + 0.6f;
        // Each loop lasts life plus 0.6s, and t is capped at life, so the last frame holds for
        // 0.6s before the loop restarts. For example, with life 1.2 the period is 1800ms and t
        // rises from 0 to 1.2, then stays there from 1.2s to 1.8s.
        float t = Math.min(life, (System.currentTimeMillis() % (long) (period * 1000f)) / 1000f);
        KillEffectRenderer.preview(
            fid,
            fargb,
            faccent,
            t,
            (sx, sy, size, argb) -> {
              // Preview coordinates are scaled by half the tile width and by 30 px. y is
              // subtracted because screen y grows downward.
              int px = ccx + Math.round(sx * halfW);
              int py = ccy - Math.round(sy * halfH);
              // Dot size is clamped to 2 to 4 px so tiny particles stay visible and large ones do
              // not blot out the tile.
              int d = Math.max(2, Math.min(4, Math.round(size * halfH * 2f)));
              ctx.method_25294(px, py, px + d, py + d, argb);
            });
      }

      if (trail != null) {
        // The ribbon drawn left to right, fading in toward the newest end.
        int segs = 30;
        int trailX0 = x + 12;
        int trailW = tileW - 24;
        int trailY = y + 40;
        int baseAlpha = (trailShown.argb() >>> 24) & 0xff;
        int rgb = trailShown.argb() & 0xffffff;
        for (int sIdx = 0; sIdx < segs; sIdx++) {
          float f = (float) sIdx / (segs - 1);
          int sx = trailX0 + Math.round(trailW * f);
          int segAlpha = Math.round(baseAlpha * f * f);
          int wpx = Math.max(1, Math.round(trail.width() * 0.16f * f));
          switch (trail.style()) {
            case Constellation -> {
              // A thread with stars strung along it. Every fifth gets a star.
              ctx.method_25294(sx, trailY - 1, sx + 2, trailY + 1, (Math.round(segAlpha * 0.5f) << 24) | rgb);
              if (sIdx % 5 == 0) {
                int d = Math.max(2, wpx + 2);
                ctx.method_25294(sx - 1, trailY - d, sx + d, trailY + d, (segAlpha << 24) | rgb);
              }
            }
            case Sparks -> {
              // A scattered offset hashed from the segment index.
              int o = (int) ((((long) sIdx * 2654435761L) >> 8) & 0xF) - 7;
              ctx.method_25294(sx, trailY + o, sx + 2, trailY + o + 2, (segAlpha << 24) | rgb);
            }
            case Helix -> {
              // Two strands exactly half a turn apart.
              int o = (int) (Math.cos(sIdx * 0.7) * 7);
              ctx.method_25294(sx, trailY + o - wpx, sx + 2, trailY + o + wpx, (segAlpha << 24) | rgb);
              ctx.method_25294(sx, trailY - o - wpx, sx + 2, trailY - o + wpx, (segAlpha << 24) | rgb);
            }
            case Flame -> {
              ctx.method_25294(sx, trailY - wpx, sx + 2, trailY + wpx, (segAlpha << 24) | rgb);
              if (sIdx % 3 == 0) {
                int lick = Math.round((1 - f) * 12f);
                ctx.method_25294(sx, trailY - lick, sx + 2, trailY - lick + 2, (Math.round(segAlpha * 0.8f) << 24) | rgb);
              }
            }
            case Rungs -> {
              // A ladder laid on its side.
              ctx.method_25294(sx, trailY - 1, sx + 2, trailY + 1, (segAlpha << 24) | rgb);
              if (sIdx % 3 == 0) {
                ctx.method_25294(sx, trailY - 8, sx + 2, trailY + 8, (segAlpha << 24) | rgb);
              }
            }
            case Halo -> {
              // Rings that shrink toward the newest end.
              if (sIdx % 6 != 0) {
                break;
              }
              // The radius runs from 13 px at the old end down to 2 px at the newest. Only every
              // sixth segment draws a ring, each made of 12 dots.
              int rad = Math.round(2f + 11f * (1f - f));
              for (int k = 0; k < 12; k++) {
                double a = (double) k / 12 * Math.PI * 2;
                int ox = sx + (int) Math.round(Math.cos(a) * rad);
                int oy = trailY + (int) Math.round(Math.sin(a) * rad);
                ctx.method_25294(ox, oy, ox + 2, oy + 2, (segAlpha << 24) | rgb);
              }
            }
            case Prism -> {
              // Three bands: a red-shifted one above, the colour itself, and a green-shifted one below.
              ctx.method_25294(sx, trailY - 6 - wpx, sx + 2, trailY - 6 + wpx, (segAlpha << 24) | ((rgb >> 1) & 0x7F7F7F) | 0x800000);
              ctx.method_25294(sx, trailY - wpx, sx + 2, trailY + wpx, (segAlpha << 24) | rgb);
              ctx.method_25294(sx, trailY + 6 - wpx, sx + 2, trailY + 6 + wpx, (segAlpha << 24) | ((rgb >> 1) & 0x7F7F7F) | 0x8000);
            }
            case Bolt -> {
              // The sign flips every four segments, and within each group of four the offset steps
              // 6, 3, 0, -3. This draws a zigzag.
              int o = (int) ((((sIdx / 4) % 2 == 0) ? 1 : -1) * 6 * (1 - (sIdx % 4) / 2f));
              ctx.method_25294(sx, trailY + o - wpx, sx + 2, trailY + o + wpx, (segAlpha << 24) | rgb);
            }
            case Wings -> {
              // Two little bars mirrored about the line: it reads as wings even this small.
              int o = Math.round(9f * f);
              ctx.method_25294(sx, trailY + o - wpx, sx + 2, trailY + o + wpx, (segAlpha << 24) | rgb);
              ctx.method_25294(sx, trailY - o - wpx, sx + 2, trailY - o + wpx, (segAlpha << 24) | rgb);
            }
            case Beads -> {
              // Droplets on a string, far enough apart to count as separate things.
              if (sIdx % 3 != 0) {
                break;
              }
              int d = Math.max(2, wpx * 2);
              ctx.method_25294(sx, trailY - d, sx + d, trailY + d, (segAlpha << 24) | rgb);
            }
            case Plume -> {
              // Widest at the old end and narrowing toward the emitter.
              int sp = Math.round(2f + 11f * (1f - f));
              ctx.method_25294(sx, trailY - sp, sx + 2, trailY + sp, (Math.round(segAlpha * 0.5f) << 24) | rgb);
            }
            case Comet -> {
              // A tail that thickens toward the head.
              int tail = Math.max(1, Math.round(trail.width() * 0.3f * f * f * f));
              ctx.method_25294(sx, trailY - tail, sx + 2, trailY + tail, (segAlpha << 24) | rgb);
            }
            case Dash -> {
              // Solid chunks of three segments with gaps between.
              if ((sIdx / 3) % 2 != 0) {
                break;
              }
              int d = Math.max(1, wpx + 1);
              ctx.method_25294(sx, trailY - d, sx + 2, trailY + d, (segAlpha << 24) | rgb);
            }
            case Petals -> {
              // Petals that sink further the older they are.
              if (sIdx % 4 != 0) {
                break;
              }
              // The drop is 14 px at the oldest end and falls off with the square of the distance
              // to zero at the newest.
              int drop = Math.round((1 - f) * (1 - f) * 14f);
              int d = Math.max(2, wpx + 2);
              ctx.method_25294(sx, trailY + drop, sx + d, trailY + drop + d, (segAlpha << 24) | rgb);
            }
            default -> {
              int o = (int) (Math.sin(f * Math.PI * 1.6) * 7);
              ctx.method_25294(sx, trailY + o - wpx, sx + 2, trailY + o + wpx, (segAlpha << 24) | rgb);
            }
          }
        }
      }

      if (head != null) {
        int hx = x + tileW / 2;
        int hy = y + 52;
        if (head.kind() == Hats.Kind.Ears) {
          // Each ear is drawn from its pixel art and leans outward from its side.
          Hats.EarShape e = head.ears();
          String[] art = e.art();
          // These locals hide the window fields W and H inside this block. The art must have at
          // least 12 rows of at least 9 characters each, or charAt throws.
          int W = 9, H = 12, cell = 2;
          // The lean is the horizontal shift at the top row: tan(lean) times 24 px. For example,
          // 15 degrees gives about 6 px.
          int lean = Math.round((float) Math.tan(Math.toRadians(e.lean())) * H * cell);
          ctx.method_25294(hx - 13, hy, hx + 13, hy + 26, Theme.alpha(head.outer(), 0x5A));
          for (int side = -1; side <= 1; side += 2) {
            // The ears sit spread * 62 px either side of the centre, with side = -1 for the left
            // ear and 1 for the right. The same factor mirrors the lean.
            int ex = hx + side * Math.round(e.spread() * 62f);
            for (int ar = 0; ar < H; ar++) {
              // t is 1 on the top row and 0 on the bottom row, so the base of each ear stays in
              // place and only the tip leans.
              float t = (float) (H - 1 - ar) / (H - 1);
              for (int ac = 0; ac < W; ac++) {
                char c = art[ar].charAt(ac);
                if (c == ' ') {
                  continue;
                }
                // u runs from -4 to 4, which centres the 9-column art on ex.
                int u = ac - (W - 1) / 2;
                int px = ex + side * (u * cell + Math.round(lean * t));
                int py = hy - (H - 1 - ar) * cell;
                ctx.method_25294(px, py, px + cell, py + cell, c == 'o' ? head.outer() : head.inner());
              }
            }
          }
        } else if (headDesign.id().equals("crown")) {
          // A band with three points on top.
          ctx.method_25294(hx - 13, hy, hx + 13, hy + 26, Theme.alpha(head.outer(), 0x5A));
          ctx.method_25294(hx - 13, hy - 3, hx + 13, hy + 2, head.inner());
          for (int pt = -2; pt <= 2; pt += 2) {
            int px = hx + pt * 8;
            ctx.method_25294(px - 3, hy - 7, px + 3, hy - 3, head.inner());
            ctx.method_25294(px - 1, hy - 10, px + 1, hy - 7, head.outer());
          }
        } else {
          // A halo: a dotted ellipse above the head.
          ctx.method_25294(hx - 13, hy, hx + 13, hy + 26, Theme.alpha(head.outer(), 0x5A));
          int seg = 20;
          int rx = 15;
          int ry = 5;
          int cy = hy - 12;
          for (int hi = 0; hi < seg; hi++) {
            double a = (double) hi / seg * Math.PI * 2;
            int px = hx + (int) Math.round(Math.cos(a) * rx);
            int py = cy + (int) Math.round(Math.sin(a) * ry);
            ctx.method_25294(px - 1, py - 1, px + 1, py + 1, hi % 2 == 0 ? head.inner() : head.outer());
          }
        }
      }

      if (headDesign != null) {
        swatches(
            ctx, mx, my, x, y, tileW, top, bottom, headDesign.ways(), id, Cosmetics.getOwnHat(), "hat:");
      }
      if (petWorn != null) {
        // Measure the pet, then scale it to fit the tile.
        float[] ext = PetRenderer.extent(petDesign);
        int ccx = x + tileW / 2;
        int ccy = y + 42;
        // Hard ceiling of 26px so nothing in here can reach the label.
        float k = Math.min((tileW / 2f - 8f) / ext[0], 26f / ext[1]);
        PetRenderer.preview(
            petWorn,
            System.currentTimeMillis() / 1000f,
            (sx, sy, sz, size, argb) -> {
              int px = ccx + Math.round(sx * k);
              int py = ccy - Math.round(sy * k);
              int d = Math.max(1, Math.round(size * k));
              ctx.method_25294(px, py, px + d, py + d, argb);
            });
        swatches(ctx, mx, my, x, y, tileW, top, bottom, petDesign.ways(), id, Cosmetics.getOwnPet(), "pet:");
      }
      if (emoteDesign != null) {
        // The emote's pose figure.
        EmoteFigure.draw(ctx, x + tileW / 2, y + 26, emoteDesign.id(), 0xFFEDEFF7);
      }
      if (trail != null) {
        swatches(
            ctx,
            mx,
            my,
            x,
            y,
            tileW,
            top,
            bottom,
            trail.ways(),
            id,
            Cosmetics.getOwnTrail(),
            "trail:");
      }
      if (fx != null) {
        swatches(
            ctx,
            mx,
            my,
            x,
            y,
            tileW,
            top,
            bottom,
            fx.ways(),
            id,
            Cosmetics.getOwnKillEffect(),
            "kill:");
      }
      if (mfx != null) {
        swatches(
            ctx,
            mx,
            my,
            x,
            y,
            tileW,
            top,
            bottom,
            mfx.ways(),
            id,
            Cosmetics.getOwnMaceEffect(),
            "mace:");
      }
      if (wing != null) {
        // Animated preview of the wings.
        WingRenderer.preview(
            wing,
            System.currentTimeMillis() / 1000f,
            (sx, sy, size, argb) -> {
              int px = x + tileW / 2 + Math.round(sx * (tileW / 2f - 6f));
              int py = y + 40 - Math.round(sy * 26f);
              int d = Math.max(2, Math.min(4, Math.round(size * 44f)));
              ctx.method_25294(px, py, px + d, py + d, argb);
            });
        swatches(
            ctx,
            mx,
            my,
            x,
            y,
            tileW,
            top,
            bottom,
            design.ways().stream()
                .map(cwy -> new Colorways.Way(cwy.id(), cwy.label(), cwy.inner(), cwy.outer()))
                .toList(),
            id,
            Cosmetics.getOwnWings(),
            "wing:");
      }
      if (tags && !id.isEmpty()) {
        // The glyph itself, enlarged, since a chat tag is nothing but the emoji.
        String glyph = Emoji.charsOf(id);
        if (!glyph.isEmpty()) {
          ctx.method_51448().pushMatrix();
          // The 13.5 px offset is half of 27, which centres a glyph 9 px wide once it is drawn
          // three times larger.
          ctx.method_51448().translate(x + tileW / 2f - 13.5f, y + 18);
          ctx.method_51448().scale(3f, 3f);
          ctx.method_51433(field_22793, glyph, 0, 0, 0xFFFFFFFF, false);
          ctx.method_51448().popMatrix();
        }
      }
      ctx.method_25300(field_22793, trim(label, tileW - 8), x + tileW / 2, y + TILE_H - 16,
          lockedTile ? 0xFF8A90A6 : (sel ? 0xFFEDEFF7 : 0xFF9AA0B4));

      if (lockedTile) {
        // Dim the tile, outline it and mark it with a padlock.
        Round.rect(ctx, x, y, tileW, TILE_H, RAD, Theme.alpha(0xFF0A0C15, hov ? 0x78 : 0xA5));
        Round.framed(ctx, x, y, tileW, TILE_H, RAD, 0, Theme.alpha(0xFFE8B93C, hov ? 0x82 : 0x46));
        padlock(ctx, x + tileW / 2, y + TILE_H / 2 - 6, Theme.alpha(0xFFE8B93C, hov ? 0xFF : 0xBE));
      }

      int vy = Math.max(y, top);
      int vb = Math.min(y + TILE_H, bottom);
      if (vb > vy) {
        // The tile's own hit goes in after any swatch hits added above. The prefix has to match
        // the startsWith checks in the click handler and in deleteAt, and the empty id gives the
        // bare prefix, which means "none" for that slot.
        tileHits.add(new Object[] {new Rect(x, vy, tileW, vb - vy), (tags ? "chattag:" : macefx ? "mace:" : killfx ? "kill:" : trails ? "trail:" : hats ? "hat:" : pets ? "pet:" : emotes ? "emote:" : "wing:") + id});
      }
    }
    // Restore so what is drawn after this does not inherit the clip.
    ctx.method_44380();
  }

  /**
   * Renders the viewer's badge grid.
   *
   * <p>Clicking a badge toggles whether it is hidden; hovering one shows its blurb above the grid.
   */
  private void renderBadges(
      class_332 ctx, int mx, int my, int cx, int cw, int top, int bottom) {
    List<Badges.Badge> mine = Badges.mine();
    // Leave a line above the grid for the header text.
    int gridTop = top + 16;
    int tileW = (cw - GAP * (COLS - 1)) / COLS;

    // null means the list has not arrived yet. Badges.ready decides whether to say loading or
    // signing in.
    if (mine == null) {
      ctx.method_51433(
          field_22793,
          Badges.ready() ? "Loading\u2026" : "Signing in to the Aurora service\u2026",
          cx, top, 0xFF8A90A6, false);
      maxScroll = 0;
      return;
    }
    if (mine.isEmpty()) {
      ctx.method_51433(field_22793, "No badges yet.", cx, top, 0xFF9AA0B4, false);
      ctx.method_51433(field_22793, "Some are earned by playing. The rest are handed out.", cx, top + 14, 0xFF8A90A6, false);
      maxScroll = 0;
      return;
    }

    int rows = (mine.size() + COLS - 1) / COLS;
    maxScroll = Math.max(0, rows * (BADGE_H + GAP) - GAP - (bottom - gridTop));
    scrollTarget = Math.max(0, Math.min(scrollTarget, maxScroll));
    scroll = scroll + (scrollTarget - scroll) * 0.35f;
    if (Math.abs(scrollTarget - scroll) < 0.5f) {
      scroll = scrollTarget;
    }

    // The explanation of whatever badge is under the cursor, or a default hint.
    String header = "Off means nobody can see it.";

    Round.clipRows(ctx, cx, gridTop, cx + cw, bottom);
    int startY = gridTop - (int) scroll;

    for (int i = 0; i < mine.size(); i++) {
      Badges.Badge b = mine.get(i);
      int x = cx + (i % COLS) * (tileW + GAP);
      int y = startY + (i / COLS) * (BADGE_H + GAP);
      if (y + BADGE_H < gridTop || y > bottom) {
        continue;
      }
      boolean hov =
          mx >= x && mx <= x + tileW && my >= y && my <= y + BADGE_H && my >= gridTop && my <= bottom;
      if (hov) {
        String why = Badges.blurb(b.id());
        if (!why.isEmpty()) {
          header = why;
        }
      }
      // The tag text picks hidden over earned, and earned over granted.
      BadgeChip.draw(ctx, field_22793, x, y, tileW, BADGE_H, b.id(), b.label(),
          b.hidden() ? "hidden" : (b.earned() ? "earned" : "granted"), b.hidden(), hov ? 1f : 0f, false);

      // The hit area is only the part of the tile that is visible.
      int vy = Math.max(y, gridTop);
      int vb = Math.min(y + BADGE_H, bottom);
      if (vb > vy) {
        tileHits.add(new Object[] {new Rect(x, vy, tileW, vb - vy), "badge:" + b.id()});
      }
    }

    ctx.method_44380();
    // This is drawn after the loop so it can show the hovered badge's blurb, and after the clip is
    // ended so it is not cut off.
    ctx.method_51433(field_22793, trim(header, cw), cx, top, 0xFF8A90A6, false);
  }

  /** The look for an EMPTY tab. Only for content still being built, never for ones already live. */
  private void renderEmpty(class_332 ctx, int cx, int cw, int top, int bottom) {
    // A card carrying the section's own title and what it is once it lands.
    Glass.tile(ctx, cx, top, cw, bottom - top, RAD, Glass.WELL, Theme.alpha(0x14FFFFFF, 0x46));

    int midY = top + (bottom - top) / 2;
    ctx.method_25300(field_22793, section.label, cx + cw / 2, midY - 18, 0xFF9AA0B4);
    for (class_5481 line : field_22793.method_1728(class_2561.method_43470(section.blurb), cw - 60)) {
      ctx.method_35719(field_22793, line, cx + cw / 2, midY - 2, 0xFF8A90A6);
      midY += 11;
    }
    ctx.method_25300(field_22793, "Not available yet", cx + cw / 2, midY + 10, 0xFF8A90A6);
  }

  /**
   * Draws a cape flat on its face rather than a render of it on a body.
   *
   * <p>This crops the front of the sheet straight onto the screen, or draws a "?" when the cape has
   * no texture.
   *
   * @param name the cape, in the form the manager knows it by
   */
  private void drawCapePreview(class_332 ctx, String name, int x, int y, int w, int h) {
    class_2960 tex = CapeManager.texture(name);
    if (tex == null) {
      ctx.method_25300(field_22793, "?", x + w / 2, y + h / 2, 0xFF8A90A6);
      return;
    }
    // This crops the 10x16 region at (1,1) of a 64x32 cape sheet, which is the front face in the
    // standard cape layout, and stretches it to the 40x64 tile area, four times in each direction.
    ctx.method_25302(
        class_10799.field_56883,
        tex,
        x,
        y,
        1f,
        1f,
        w,
        h,
        10,
        16,
        64,
        32);
  }

  /**
   * Downloads a cape from a link on the clipboard and puts it on.
   */
  private void addFromClipboard() {
    if (fetching != null) {
      return;
    }
    // A missing client and a null clipboard both turn into "", which then fails the prefix check
    // with a hint.
    String url = field_22787 == null ? "" : field_22787.field_1774.method_1460();
    if (url == null) {
      url = "";
    }
    url = url.trim();
    // This check also accepts https, and it rejects an empty clipboard.
    if (!url.startsWith("http")) {
      status = "Copy a share link first, then click Import link";
      return;
    }

    String seg = url.substring(url.lastIndexOf('/') + 1);
    if (seg.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) {
      seg = seg.substring(0, seg.length() - 4);
    }
    // A link containing "/cosmetics/u/" becomes "shared " plus the first 8 characters of its last
    // segment. For example, ".../cosmetics/u/abcdef123456.png" becomes "shared abcdef12". Any
    // other link keeps its last segment without ".png".
    String name = url.contains("/cosmetics/u/") ? "shared " + seg.substring(0, Math.min(8, seg.length())) : seg;
    // Names are capped at 24 characters, and one left blank falls back to "cape", so there is
    // always a name to save under.
    if (name.length() > 24) {
      name = name.substring(0, 24);
    }
    if (name.isBlank()) {
      name = "cape";
    }

    // fetching is set before the thread starts, so a second click is turned away at the guard
    // above until the download callback clears it.
    fetching = name;
    status = "Downloading\u2026";
    // Look up the shared cape's name off the game thread, then start the download back on it.
    final String fallback = name;
    final String link = url;
    // The callback is posted back through field_22787.execute, so fetchInto and the status changes
    // it makes run on the game thread.
    new Thread(() -> {
      String owner = CosmeticsSync.sharedCapeName(link);
      String finalName = owner != null ? owner : fallback;
      if (field_22787 != null) {
        field_22787.execute(() -> fetchInto(finalName, link));
      }
    }, "Aurora-CapeName").start();
  }

  /** The download half of {@link #addFromClipboard}: saves the cape and wears it. */
  private void fetchInto(String name, String url) {
    CapeManager.downloadAsync(
        name,
        url,
        saved -> {
          fetching = null;
          if (saved == null) {
            status = "That URL didn't return an image";
          } else {
            status = null;
            Cosmetics.setOwnCape(saved);
            ConfigManager.save();
          }
        });
  }

  /** Publishes the cape you are wearing and copies its link, so everyone else can see it too. */
  private void shareWornCape() {
    String worn = Cosmetics.getOwnCape();
    // Nothing is shared with no cape worn, or while another fetch is in progress.
    if (worn.isBlank() || fetching != null) {
      return;
    }
    if (!CosmeticsSync.enabled()) {
      status = "Cosmetics service is offline";
      return;
    }

    fetching = worn;
    status = "Sharing\u2026";
    CosmeticsSync.shareCape(
        worn,
        link -> {
          fetching = null;
          if (link == null) {
            status = "Could not share that cape";
          } else {
            if (field_22787 != null) {
              // The link is copied to the system clipboard so it can be pasted straight into
              // Import link on another client.
              field_22787.field_1774.method_1455(link);
            }
            status = "Link copied. Others can paste it to wear this";
          }
        });
  }

  /** Imports the current player's OptiFine cape and puts it on. */
  private void importOptifine() {
    if (fetching != null || field_22787 == null) {
      return;
    }
    String user = field_22787.method_1548().method_1676();
    fetching = user;
    status = "Looking up " + user + "'s OptiFine cape\u2026";

    OptifineCapes.importAsync(
        user,
        saved -> {
          fetching = null;
          if (saved == null) {
            status = "No OptiFine cape found for " + user;
          } else {
            status = null;
            // Rescan first so the manager knows the new file before it is worn.
            CapeManager.rescan();
            Cosmetics.setCapeId(saved, OptifineCapes.idFor(user));
            selectCape(saved);
          }
        });
  }

  /** Wears a cape, saves the choice, and shares it if it has not been shared yet. */
  private void selectCape(String name) {
    Cosmetics.setOwnCape(name);
    ConfigManager.save();
    shareIfUnshared(name);
  }

  /**
   * Uploads a cape for other people to see, unless it is already shared, built in, or the service
   * is unavailable.
   *
   * @param name the cape that was just selected
   */
  private void shareIfUnshared(String name) {
    // Null, blank and "-none-" are nothing to upload.
    if (name == null || name.isBlank() || "-none-".equals(name)) {
      return;
    }
    // Already out there: nothing to send.
    if (!Cosmetics.getOwnCapeUrl().isBlank()) {
      return;
    }
    // A built-in cape is never uploaded as an image.
    if (VanillaCapes.urlFor(name) != null || !CosmeticsSync.enabled() || fetching != null) {
      return;
    }

    fetching = name;
    CosmeticsSync.shareCape(
        name,
        link -> {
          fetching = null;
          if (link == null) {
            // The cape still works for you, it just will not appear for anyone else.
            status = "Others will not see this cape: upload failed";
          } else {
            ConfigManager.save();
          }
        });
  }

  /** A small padlock centred on the given point. */
  private static void padlock(class_332 ctx, int cx, int cy, int c) {
    // shackle
    Round.framed(ctx, cx - 4, cy - 5, 8, 8, 2, 0, c);
    // body
    Round.rect(ctx, cx - 6, cy, 12, 9, 2, c);
    // keyhole
    Round.rect(ctx, cx - 1, cy + 3, 2, 3, 1, 0xFF0A0C15);
  }

  /** The worn colourway when the worn id is this design, otherwise null. */
  private static String wornWayFor(String designId, String worn) {
    // Returns the worn colourway only when the worn value names this design, so other tiles show
    // their default way.
    return designId.equals(Colorways.designOf(worn)) ? Colorways.wayOf(worn) : null;
  }

  /** The row of colourway swatches under a design's art. */
  private void swatches(
      class_332 ctx,
      int mx,
      int my,
      int x,
      int y,
      int tileW,
      int top,
      int bottom,
      List<Colorways.Way> ways,
      String designId,
      String worn,
      String prefix) {
    // Zero, and one, colourways mean there is nothing to choose between, so there is nothing to
    // draw and nothing to click.
    if (ways.size() < 2) {
      return;
    }
    int sw = 9;
    int gap = 3;
    // Total width is n swatches plus n - 1 gaps. For example, 3 swatches give 27 + 6 = 33 px,
    // centred in the tile.
    int total = ways.size() * sw + (ways.size() - 1) * gap;
    int swx = x + (tileW - total) / 2;
    // Low enough to clear the label.
    int swy = y + TILE_H - 30;

    // A swatch is only lit on the tile that wears this design.
    boolean onThis = designId.equals(Colorways.designOf(worn));
    // The worn way, resolved against this design's ways.
    String wornWay = Colorways.pick(ways, Colorways.wayOf(worn)).id();

    for (int wi = 0; wi < ways.size(); wi++) {
      Colorways.Way way = ways.get(wi);
      int bx = swx + wi * (sw + gap);
      boolean hov = mx >= bx && mx <= bx + sw && my >= swy && my <= swy + sw && my >= top && my <= bottom;
      boolean picked = onThis && way.id().equals(wornWay);
      if (picked || hov) {
        Round.rect(ctx, bx - 1, swy - 1, sw + 2, sw + 2, 4,
            Theme.alpha(picked ? 0xFFB794F6 : 0xFFEDEFF7, picked ? 0xFF : 0x8C));
      }
      // Two-colour ways show the outer colour on the right half.
      Round.rect(ctx, bx, swy, sw, sw, 3, 0xFF000000 | way.inner());
      if (way.outer() != way.inner()) {
        // The right half is sw - sw/2 = 5 px for a 9 px swatch, so the odd pixel goes to the outer
        // colour.
        Round.rect(ctx, bx + sw / 2, swy, sw - sw / 2, sw, 3, 0xFF000000 | way.outer());
      }
      // The hit area is clipped to the visible grid.
      int vy = Math.max(swy, top);
      int vb = Math.min(swy + sw, bottom);
      if (vb > vy) {
        tileHits.add(
            new Object[] {new Rect(bx, vy, sw, vb - vy), prefix + Colorways.store(designId, way.id(), ways)});
      }
    }
  }

  /** Clips a string with an ellipsis rather than letting it spill out of its tile. */
  private String trim(String s, int maxW) {
    if (field_22793.method_1727(s) <= maxW) {
      return s;
    }
    // Characters are dropped from the end until the text plus an ellipsis fits. At least one
    // character is always kept, so a very narrow width can still overflow.
    while (s.length() > 1 && field_22793.method_1727(s + "\u2026") > maxW) {
      s = s.substring(0, s.length() - 1);
    }
    return s + "\u2026";
  }

  @Override
  public boolean method_25402(class_11909 click, boolean doubled) {
    if (HeaderChips.click(chips, this, v(click.comp_4798()), v(click.comp_4799()))) {
      return true;
    }
    if (Nav.click(v(click.comp_4798()), v(click.comp_4799()), Nav.Dest.COSMETICS)) {
      return true;
    }
    double mx = v(click.comp_4798());
    double my = v(click.comp_4799());

    if (backRect.has(mx, my)) {
      method_25419();
      return true;
    }

    // Any click outside the box drops focus before the rest of the handler runs, so clicking a
    // tile also stops typing into the search.
    searchFocused = searchRect.has(mx, my);
    if (searchFocused) {
      return true;
    }

    if (adminRect != null && adminRect.has(mx, my)) {
      // Once unlocked this opens the owner panel rather than asking for the password all over again.
      if (Cosmetics.isAdmin()) {
        field_22787.method_1507(new AdminScreen(this));
      } else {
        CosmeticsSync.unlockAdmin("");
        adminPrompt = !adminPrompt;
        adminBuf = "";
      }
      return true;
    }

    if (othersRect != null && othersRect.has(mx, my)) {
      Cosmetics.setShowOthers(!Cosmetics.showOthers());
      ConfigManager.save();
      return true;
    }

    // Right-clicking one of your own capes deletes it.
    if (click.method_74245() == 1 && deleteAt(mx, my)) {
      return true;
    }

    for (Object[] n : navHits) {
      if (!((Rect) n[0]).has(mx, my)) {
        continue;
      }
      Section s = (Section) n[1];
      // Changing tab resets scroll and status but keeps the query.
      if (s != section) {
        section = s;
        scrollTarget = 0;
        scroll = 0;
        status = null;
      }
      return true;
    }

    for (Object[] a : actHits) {
      if (!((Rect) a[0]).has(mx, my)) {
        continue;
      }
      switch ((String) a[1]) {
        case "import" -> addFromClipboard();
        case "optifine" -> importOptifine();
        case "edit" -> {
          if (field_22787 != null) {
            field_22787.method_1507(new CapeBuilderScreen(this, Cosmetics.getOwnCape()));
          }
        }
        case "builder" -> {
          if (field_22787 != null) {
            field_22787.method_1507(new CapeBuilderScreen(this));
          }
        }
        case "folder" ->
            // Open the cape folder in the system file browser.
            class_156.method_668().method_672(CapeManager.capeDir().toFile());
        case "share" -> shareWornCape();
        default -> {}
      }
      return true;
    }

    // Swatch hits are added to tileHits before the hit for their own tile, so this loop, which
    // stops at the first match, gives a click on a swatch to the swatch rather than to the tile
    // under it.
    for (Object[] t : tileHits) {
      if (!((Rect) t[0]).has(mx, my)) {
        continue;
      }
      String name = (String) t[1];
      if (name.startsWith("badge:")) {
        // Clicking a badge toggles whether it is hidden.
        String id = name.substring("badge:".length());
        boolean hidden = false;
        List<Badges.Badge> mine = Badges.mine();
        if (mine != null) {
          for (Badges.Badge b : mine) {
            if (b.id().equals(id)) {
              hidden = b.hidden();
              break;
            }
          }
        }
        // The current hidden flag is read from the latest list. An id not found there is treated
        // as shown, so the click hides it.
        Badges.setHidden(id, !hidden);
        return true;
      }
      // Locked designs cannot be equipped.
      int sep = name.indexOf(':');
      if (sep > 0) {
        String cat =
            switch (name.substring(0, sep)) {
              case "wing" -> "wings";
              case "kill" -> "killEffect";
              case "mace" -> "maceEffect";
              case "chattag" -> "chatTag";
              default -> name.substring(0, sep);
            };
        String design = Colorways.designOf(name.substring(sep + 1));
        if (!design.isEmpty() && Cosmetics.locked(cat, design)) {
          status = "Locked. An admin has to grant this one.";
          return true;
        }
      }
      if (name.startsWith("wing:")) {
        Cosmetics.setOwnWings(name.substring(5));
        ConfigManager.save();
        return true;
      }
      if (name.startsWith("hat:")) {
        Cosmetics.setOwnHat(name.substring(4));
        ConfigManager.save();
        return true;
      }
      if (name.startsWith("pet:")) {
        Cosmetics.setOwnPet(name.substring(4));
        ConfigManager.save();
        return true;
      }
      if (name.startsWith("emote:")) {
        // The emote toggles between this id and "". Unlike the other slots, this branch does not
        // call ConfigManager.save.
        String eid = name.substring(6);
        // A second click on the equipped emote clears the slot.
        Cosmetics.setOwnEmote(eid.equals(Cosmetics.getOwnEmote()) ? "" : eid);
        return true;
      }
      if (name.startsWith("trail:")) {
        Cosmetics.setOwnTrail(name.substring(6));
        ConfigManager.save();
        return true;
      }
      if (name.startsWith("mace:")) {
        String id = name.substring(5);
        Cosmetics.setOwnMaceEffect(id);
        ConfigManager.save();
        // Play the chosen effect on yourself as a preview.
        class_746 self = class_310.method_1551().field_1724;
        MaceEffects.Effect mfx = MaceEffects.byId(id);
        if (self != null && mfx != null) {
          // The mace preview passes an extra 1.4f to spawn, which the kill preview below does not.
          KillEffectRenderer.spawn(mfx.id(), mfx.argb(), self.method_73189(), 1.4f);
        }
        return true;
      }
      if (name.startsWith("chattag:")) {
        Cosmetics.setOwnChatTag(name.substring(8));
        ConfigManager.save();
        return true;
      }
      if (name.startsWith("kill:")) {
        String id = name.substring(5);
        Cosmetics.setOwnKillEffect(id);
        ConfigManager.save();
        // Play the chosen effect on yourself as a preview.
        class_746 self = class_310.method_1551().field_1724;
        KillEffects.Effect fx = KillEffects.byId(id);
        if (self != null && fx != null) {
          KillEffectRenderer.spawn(fx.id(), fx.argb(), self.method_73189());
        }
        return true;
      }
      // Pending tiles still pass the lock check above because "dl:" has a colon. Here they are
      // swallowed so nothing is worn.
      if (name.startsWith(PENDING_PREFIX)) {
        // Not downloaded yet, so there is nothing to select.
        return true;
      }
      // Anything left is an installed cape or "-none-". shareIfUnshared ignores "-none-", so
      // choosing None only clears the slot.
      selectCape(name);
      return true;
    }

    return super.method_25402(click, doubled);
  }

  /** Tile prefixes and the category each one maps to. */
  private static final String[][] ADMIN_CATS = {
    {"wing:", "wings"},
    {"hat:", "hat"},
    {"pet:", "pet"},
    {"emote:", "emote"},
    {"trail:", "trail"},
    {"kill:", "killEffect"},
    {"mace:", "maceEffect"},
  };

  /**
   * Deletes whatever sits at this point in the grid, if it is a file we own.
   *
   * @return true when something was handled, so the click path knows to stop looking
   */
  private boolean deleteAt(double mx, double my) {
    for (Object[] t : tileHits) {
      if (!((Rect) t[0]).has(mx, my)) {
        continue;
      }
      String name = (String) t[1];
      // Only capes are files that can be deleted.
      if (name.startsWith("wing:") || name.startsWith("hat:") || name.startsWith("pet:")
          || name.startsWith("emote:")
          || name.startsWith("trail:")
          || name.startsWith("kill:")
          || name.startsWith("mace:")
          || name.startsWith("chattag:")
          || name.startsWith("badge:")) {
        return true;
      }
      if (name.equals("-none-") || name.startsWith(PENDING_PREFIX)) {
        return true;
      }

      String shown = VanillaCapes.displayName(name);
      // Built-in capes cannot be deleted.
      if (VanillaCapes.urlFor(name) != null) {
        status = shown + " is a built-in cape and can't be deleted";
        return true;
      }

      // The file is deleted first. The worn slot is cleared only when the delete succeeded, and
      // the status reports either outcome.
      if (CapeManager.delete(name)) {
        // If it was the one you wore, take it off, or you are left wearing something that no
        // longer exists.
        if (name.equals(Cosmetics.getOwnCape())) {
          Cosmetics.setOwnCape("");
          ConfigManager.save();
        }
        status = "Deleted " + shown;
      } else {
        status = "Could not delete " + shown;
      }
      return true;
    }
    return false;
  }

  /**
   * Pulls at the spring instead of moving the cards themselves.
   *
   * @param vertical how far the wheel turned
   */
  @Override
  public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
    // Each wheel notch moves the target 24 px and is clamped to the current range. The spring in
    // the draw step eases the view toward it.
    scrollTarget = Math.max(0, Math.min(scrollTarget - (float) vertical * 24, maxScroll));
    return true;
  }

  /** Typed characters go to the admin password prompt or the search box. */
  @Override
  public boolean method_25400(class_11905 input) {
    if (adminPrompt) {
      // Typed characters go to the prompt before the search box, so a password never lands in the
      // query.
      adminBuf = adminBuf + input.method_74226();
      return true;
    }
    if (searchFocused) {
      query = query + input.method_74226();
      // A new character resets the scroll to the top of the narrowed list.
      scrollTarget = 0;
      return true;
    }
    return super.method_25400(input);
  }

  @Override
  public boolean method_25404(class_11908 input) {
    if (adminPrompt) {
      int key = input.comp_4795();
      if (Clip.isPaste(key, input.comp_4797())) { // Ctrl+V / Cmd+V into the password prompt.
        adminBuf = adminBuf + Clip.paste();
        return true;
      }
      if (key == 256) { // Esc
        adminPrompt = false;
        adminBuf = "";
        return true;
      }
      if (key == 259) { // Backspace
        if (!adminBuf.isEmpty()) {
          adminBuf = adminBuf.substring(0, adminBuf.length() - 1);
        }
        return true;
      }
      if (key == 257 || key == 335) { // Enter / keypad Enter
        CosmeticsSync.unlockAdmin(adminBuf);
        adminPrompt = false;
        adminBuf = "";
        return true;
      }
      // Keys outside the prompt's own set are consumed here as well.
      return true; // Swallow everything else so typing never leaks to the world.
    }
    if (searchFocused) {
      int key = input.comp_4795();
      if (Clip.isPaste(key, input.comp_4797())) { // Ctrl+V / Cmd+V into the search field.
        query = query + Clip.paste();
        return true;
      }
      if (key == 259) { // Backspace
        if (!query.isEmpty()) {
          query = query.substring(0, query.length() - 1);
        }
        scrollTarget = 0;
        return true;
      }
      if (key == 256) { // Esc clears first, and only then lets go.
        if (!query.isEmpty()) {
          query = "";
          scrollTarget = 0;
        } else {
          searchFocused = false;
        }
        return true;
      }
      // Enter only drops focus and leaves the query applied.
      if (key == 257 || key == 335) {
        searchFocused = false;
        return true;
      }
    }
    // Esc closes the screen only when neither the prompt nor the search box took it first.
    if (input.comp_4795() == 256) {
      method_25419();
      return true;
    }
    if (input.comp_4795() == 294) {
      // F5 picks up capes dropped into the folder since we opened, without a restart.
      CapeManager.rescan();
      VanillaCapes.reload();
      return true;
    }
    return super.method_25404(input);
  }

  @Override
  public void method_25419() {
    // Closing returns to the screen this was opened from.
    if (field_22787 != null) {
      field_22787.method_1507(parent);
    }
  }
}
