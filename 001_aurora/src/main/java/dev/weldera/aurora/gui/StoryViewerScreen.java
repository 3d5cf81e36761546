/*
 * Shows one author's stories one at a time, holding each for HOLD_TICKS ticks, with a progress
 * bar, the media, its caption and a footer. method_25426 fills the list from the cache and asks
 * Stories.open for a refresh, whose callback replaces the list. method_25393 counts held and calls
 * advance, which moves index and marks the new story seen. Each render rebuilds the clickable
 * Rects in HUD scale, and the click handler tests them in that same scale, so a click acts on what
 * was last drawn. For the author, the footer adds Edit, Keep and a two-click Delete. A clip is
 * played by one Clips.Player owned by the screen, which method_25419 and method_25432 stop.
 */
package dev.weldera.aurora.gui;

import dev.weldera.aurora.social.Clips;
import dev.weldera.aurora.social.Social;
import dev.weldera.aurora.social.Stories;
import dev.weldera.aurora.social.StoryMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class StoryViewerScreen extends class_437 implements GlassScreen {

    private static final int RAD = 12;

    @Override public int[] glassGround() { return GlassScreen.centred(W, H, RAD); }

    /**
     * Refreshed from Theme on every render, so glassGround reports the size of the latest frame.
     */
    private int W = Theme.winW();
    private int H = Theme.winH();

    private static final int PAD = 16;
    /** Ticks a story stays up before moving on. */
    private static final int HOLD_TICKS = 100;

    private final class_437 parent;
    private final UUID author;
    private final String authorName;

    private int winX, winY;
    /**
     * Zero until the first render stamps System.nanoTime(); Chrome.begin receives it on every
     * frame after that.
     */
    private long openedAt;

    private List<Stories.Story> stories = List.of();
    private int index;
    /**
     * Ticks the current story has been counted. It drives the fill of the current segment and is
     * reset to 0 by advance and removeCurrent.
     */
    private int held;
    private boolean paused;

    private record Rect(int x, int y, int w, int h)
    {
        /**
         * Edges are inclusive: Rect(10, 10, 22, 22) answers true for any point from 10 to 32 on
         * each axis.
         */
        boolean has(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }

    /**
     * Zero-size until the first render places it, so no click can land on the button before it has
     * been drawn.
     */
    private Rect backRect = new Rect(0,0,0,0);
    /** Non-null while the author is rewriting the caption. */
    private String editCaption;
    private Rect editRect  = new Rect(0,0,0,0);
    private Rect deleteRect = new Rect(0,0,0,0);
    private Rect keepRect = new Rect(0,0,0,0);

    private Clips.Player player;
    private String playing;

    /** Deleting takes two clicks; the first arms it for ARM_MS. */
    private long armedUntil;
    private String deleteError;
    private static final long ARM_MS = 4000;

    public StoryViewerScreen(class_437 parent, UUID author, String authorName)
    {
        super(class_2561.method_43470("Story"));
        this.parent     = parent;
        this.author     = author;
        this.authorName = authorName;
    }

    @Override
    protected void method_25426()
    {
        // Fills from the cached list straight away. When the callback runs it replaces the list
        // and pulls index back inside it.
        stories = Stories.storiesOf(author);

        Stories.open(author, () ->
        {
            // A viewer that was left meanwhile neither reloads nor closes the screen now showing.
            if (field_22787 == null || field_22787.field_1755 != this) return;
            stories = Stories.storiesOf(author);
            // Example: with index 4 and a refreshed list of 3 stories, index drops to 2. An empty
            // list gives 0, and the branch below then leaves through method_25419.
            if (index >= stories.size()) index = Math.max(0, stories.size() - 1);

            if (stories.isEmpty())
            {
                // Nothing left to show.
                method_25419();
            }
            else
            {
                markSeen();
            }
        });

        // A cache hit marks the first story without waiting on anything.
        if (!stories.isEmpty()) markSeen();
    }

    /** A caption that was changed is read back, so the viewer shows it. */
    private void recaptioned(String err)
    {
        deleteError = err;
        // On success, rerunning method_25426 reloads the list and asks Stories.open again. On
        // failure, err stays in deleteError and is drawn in the footer.
        if (err == null && field_22787 != null && field_22787.field_1755 == this) method_25426();
    }

    @Override public boolean method_25421() { return false; }

    /** Converts GUI coordinates into the HUD scale the layout is measured in. */
    private static double v(double gui) { return HudScale.toVirtual(gui); }

    private void markSeen()
    {
        // The bounds check means an empty or shrunken list marks nothing.
        if (index >= 0 && index < stories.size()) Stories.markSeen(stories.get(index).id());
    }

    @Override
    public void method_25393()
    {
        // Each early return here and below leaves held untouched, so the bar resumes from the same
        // fill instead of restarting.
        if (paused || stories.isEmpty()) return;

        // Hold still while a delete is armed.
        if (System.currentTimeMillis() < armedUntil) return;

        // Hold while the caption is being edited.
        if (editCaption != null) return;

        // Wait until the media has something to show.
        if (pictureFor(stories.get(index)) == null) return;

        // With HOLD_TICKS at 100, the hundredth counted tick moves on; advance resets held.
        if (++held >= HOLD_TICKS) advance(+1);
    }

    private void advance(int by)
    {
        // Stays on the story while its caption is being edited.
        if (editCaption != null) return;

        held = 0;
        int next = index + by;

        // Stepping back from the first story just restarts it, because held was already reset.
        if (next < 0) next = 0;

        // Going past the last story leaves through method_25419 instead of wrapping round.
        if (next >= stories.size())
        {
            method_25419();
            return;
        }

        index = next;
        markSeen();
    }

    @Override
    public void method_25394(class_332 ctx, int gmx, int gmy, float delta)
    {
        Glass.backdrop(ctx, field_22789, field_22790);
        Glass.mark(ctx);

        // Everything below is laid out in the HUD scale.
        HudScale.push(ctx);

        W = Theme.winW();
        H = Theme.winH();

        // The mouse position is converted with v so that hover tests match rectangles laid out in
        // HUD scale.
        int mx = (int) v(gmx);
        int my = (int) v(gmy);

        // The window is centred in the HUD-scaled area, not in the raw screen size.
        winX = (HudScale.width()  - W) / 2;
        winY = (HudScale.height() - H) / 2;

        if (openedAt == 0L) openedAt = System.nanoTime();

        // entering goes back to Chrome.end on both exits below, and each exit also pops HudScale,
        // so the begin/end and push/pop calls stay paired.
        boolean entering = Chrome.begin(ctx, openedAt, winX, winY, W, H);

        Glass.panel(ctx, winX, winY, W, H, RAD, -1643113697, 620756991);

        // Back, and whose story this is.
        int bs = 22;
        backRect = new Rect(winX + PAD, winY + 12, bs, bs);
        boolean bh = backRect.has(mx, my);

        Glass.tile(ctx, backRect.x(), backRect.y(), bs, bs, 7,
                Glass.CARD, bh ? 620756991 : 352321535, bh ? 1f : 0f);

        ctx.method_25300(field_22793, "\u2039", backRect.x() + bs / 2, backRect.y() + 7, -1183753);
        ctx.method_51433(field_22793, authorName, winX + PAD + bs + 10, winY + 18, -1183753, false);

        if (stories.isEmpty())
        {
            ctx.method_25300(field_22793, "Nothing to show.", winX + W / 2, winY + H / 2 - 4, -7696218);
            Chrome.end(ctx, entering);
            HudScale.pop(ctx);
            return;
        }

        segments(ctx);
        // index lies inside stories here because the refresh callback and removeCurrent both clamp
        // it.
        Stories.Story s = stories.get(index);
        media(ctx, s);
        footer(ctx, s, mx, my);

        Chrome.end(ctx, entering);
        HudScale.pop(ctx);
    }

    /** One tick per story. The current one fills while it plays, the ones before it stand full. */
    private void segments(class_332 ctx)
    {
        int x = winX + PAD;
        int w = W - PAD * 2;
        int y = winY + 40;

        int n = stories.size();
        int gap = 3;
        // Example: w 368 with three stories gives (368 - 6) / 3 = 120 px each. Math.max keeps the
        // divisor at least 1.
        int each = (w - gap * (n - 1)) / Math.max(1, n);

        for (int i = 0; i < n; i++)
        {
            int sx = x + i * (each + gap);

            Round.rect(ctx, sx, y, each, 3, 1, Theme.alpha(-1, 0x28));

            if (i < index)
            {
                Round.rect(ctx, sx, y, each, 3, 1, -4745994);
            }
            else if (i == index)
            {
                // Example: each 120 and held 50 gives 120 * 50 / 100 = 60 px. The floor of 1 keeps
                // a sliver visible at held 0, and the cap keeps the fill inside its segment.
                int fill = Math.max(1, Math.min(each, each * held / HOLD_TICKS));
                Round.rect(ctx, sx, y, fill, 3, 1, -4745994);
            }
        }
    }

    private void media(class_332 ctx, Stories.Story s)
    {
        // The media fills the space between the segment bar and the footer, from 52 px below the
        // window top to 44 px above its bottom.
        int top = winY + 52;
        int bottom = winY + H - 44;

        int x = winX + PAD;
        int w = W - PAD * 2;
        int h = bottom - top;

        Round.rect(ctx, x, top, w, h, 12, 520752149);

        // pictureFor is also called from the tick, so whichever call reaches a new clip first
        // creates its player.
        StoryMedia.Picture pic = pictureFor(s);

        if (pic == null)
        {
            ctx.method_25300(field_22793, "Loading", x + w / 2, top + h / 2 - 4, -7696218);
        }
        else
        {
            StoryMedia.fit(ctx, pic, x, top, w, h);
        }

        Round.framed(ctx, x, top, w, h, 12, 0, 620756991);

        // The caption is printed as it is typed, including the cursor.
        String shown = editCaption != null ? editCaption + "_" : s.caption();

        if (!shown.isEmpty())
        {
            // The backing box is 16 px wider than the text, is centred under the media and is
            // drawn darker while editing.
            int cw = field_22793.method_1727(shown) + 16;
            int cx = x + (w - cw) / 2;
            int cy = bottom - 28;

            Round.rect(ctx, cx, cy, cw, 18, 6, Theme.alpha(0xFF000000, editCaption != null ? 0xC8 : 0x96));
            ctx.method_25300(field_22793, shown, x + w / 2, cy + 5, -1183753);
        }
    }

    private void footer(class_332 ctx, Stories.Story s, int mx, int my)
    {
        int y = winY + H - 32;
        String when = ago(s.postedAt());
        ctx.method_51433(field_22793, when, winX + PAD, y, -7696218, false);

        // right moves leftwards: the view count is set against the right edge, then Delete, Keep
        // and Edit are each laid out to the left of the one before.
        int right = winX + W - PAD;

        if (s.views() > 0)
        {
            // Example: 1 gives "1 view" and 7 gives "7 views". With 0 views nothing is drawn, and
            // right stays at the edge.
            String v = s.views() + (s.views() == 1 ? " view" : " views");
            right -= field_22793.method_1727(v);
            ctx.method_51433(field_22793, v, right, y, -7696218, false);
            right -= 12;
        }

        // Reset every frame. For anyone but the author the method stops here with no buttons
        // drawn, and the click handler checks mine() again as well.
        deleteRect = new Rect(0,0,0,0);
        if (!mine()) return;

        // Armed state is read from the clock, so the label turns back to Delete by itself once
        // ARM_MS has passed.
        boolean armed = System.currentTimeMillis() < armedUntil;

        String label = armed ? "Really delete?" : "Delete";
        int lw = field_22793.method_1727(label) + 12;

        deleteRect = new Rect(right - lw, y - 5, lw, 18);

        boolean hov = deleteRect.has(mx, my);
        Round.rect(ctx, deleteRect.x(), deleteRect.y(), lw, 18, 5,
                Theme.alpha(-2073508, armed ? 0x6E : hov ? 0x46 : 0x1E));

        ctx.method_25300(field_22793, label, deleteRect.x() + lw / 2, y, armed || hov ? -1183753 : -6643532);

        Stories.Story cur = (index >= 0 && index < stories.size()) ? stories.get(index) : null;
        keepRect = new Rect(0,0,0,0);
        int keepX = deleteRect.x();
        if (cur != null)
        {
            // Once the media is kept, the label reads Kept and keepRect is zero-size, so there is
            // nothing to click, but the label still takes its space.
            boolean already = Stories.kept(cur.media());
            String klabel = already ? "Kept" : "Keep";
            int kw = field_22793.method_1727(klabel) + 12;
            int kx = deleteRect.x() - kw - 6;
            keepX = kx;
            keepRect = already ? new Rect(0,0,0,0) : new Rect(kx, y - 5, kw, 18);
            boolean khov = !already && keepRect.has(mx, my);
            Round.rect(ctx, kx, y - 5, kw, 18, 5,
                    Theme.alpha(-4745994, already ? 0x28 : khov ? 0x5A : 0x2D));
            ctx.method_25300(field_22793, klabel, kx + kw / 2, y, already ? -7696218 : khov ? -1183753 : -6643532);
        }
        editRect = new Rect(0,0,0,0);
        if (cur != null)
        {
            String elabel = editCaption != null ? "Done" : "Edit";
            int ew = field_22793.method_1727(elabel) + 12;
            // Left of the Keep or Kept label, which is drawn either way.
            int ex = keepX - ew - 6;
            editRect = new Rect(ex, y - 5, ew, 18);
            boolean ehov = editRect.has(mx, my);
            Round.rect(ctx, ex, y - 5, ew, 18, 5,
                    Theme.alpha(-4745994, editCaption != null ? 0x5A : ehov ? 0x46 : 0x23));
            ctx.method_25300(field_22793, elabel, ex + ew / 2, y, ehov || editCaption != null ? -1183753 : -6643532);
        }

        if (deleteError != null)
        {
            // The error is drawn 12 px past the width of the time label.
            ctx.method_51433(field_22793, deleteError, winX + PAD + field_22793.method_1727(when) + 12, y, -2069653, false);
        }
    }

    private StoryMedia.Picture pictureFor(Stories.Story s)
    {
        // Non-clip media drop any running player, so moving from a clip to a picture releases it.
        if (!Clips.isClip(s.media())) { stopPlayer(); return Stories.picture(s.media()); }

        // Tied to this screen, not to the fetcher's cache.
        if (player == null || !s.media().equals(playing))
        {
            stopPlayer();
            playing = s.media();
            player = new Clips.Player(s.media());
        }

        // frame() can be null until the clip has something to show, which holds the tick and makes
        // media draw Loading.
        return player.frame();
    }

    private void stopPlayer()
    {
        if (player != null) player.close();
        player = null;
        // Clearing playing as well means the next clip always gets a fresh player, even for the
        // same media.
        playing = null;
    }

    /** Whether the viewer is the story's author. */
    private boolean mine()
    {
        UUID self = Social.selfUuid();
        // A null selfUuid counts as not being the author.
        return self != null && self.equals(author);
    }

    private void removeCurrent()
    {
        if (index < 0 || index >= stories.size()) return;
        // An open caption edit belongs to the story going, not to the one sliding in.
        editCaption = null;

        Stories.Story going = stories.get(index);

        // The removal is made on a mutable copy, and the field is then set to an unmodifiable
        // List.copyOf again.
        List<Stories.Story> left = new ArrayList<>(stories);
        left.remove(index);
        stories = List.copyOf(left);

        // The next story slides into this slot; step back only when the last one went.
        if (index >= stories.size()) index = stories.size() - 1;
        if (index < 0) index = 0;
        held = 0;

        // The story disappears locally before the delete is sent. On error, if this screen is
        // still current, the callback puts back Stories.storiesOf(author) and shows the message in
        // the footer.
        Stories.delete(author, going.id(), err ->
        {
            if (field_22787 != null && field_22787.field_1755 == this)
            {
                if (err != null)
                {
                    deleteError = err;
                    stories = Stories.storiesOf(author);
                }
            }
        });

        // This check comes after the delete has been started, so removing the only story still
        // sends it before leaving.
        if (stories.isEmpty()) method_25419();
    }

    private static String ago(long postedAt)
    {
        if (postedAt <= 0) return "";

        // postedAt is in seconds. Example: a story posted 150 minutes ago gives mins 150, shown as
        // "2h ago". A posting time in the future clamps to 0 and reads "just now".
        long mins = Math.max(0, (System.currentTimeMillis() / 1000L - postedAt) / 60L);

        if (mins < 1)  return "just now";
        if (mins < 60) return mins + "m ago";

        return (mins / 60) + "h ago";
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled)
    {
        // Same scale as the painter, for the rectangles and for the clicks reported against them.
        double mx = v(click.comp_4798());
        double my = v(click.comp_4799());

        // Back is tested first and works even when there are no stories.
        if (backRect.has(mx, my))
        {
            method_25419();
            return true;
        }

        if (stories.isEmpty()) return super.method_25402(click, doubled);

        // The buttons are tested before the page-turn areas, so a click on a button never also
        // turns the page. mine() is checked again alongside each rect.
        if (mine() && keepRect.has(mx, my))
        {
            Stories.Story cur = (index >= 0 && index < stories.size()) ? stories.get(index) : null;
            // saveMemory gets the story id and a null callback.
            if (cur != null) Stories.saveMemory(cur.id(), null);
            return true;
        }

        if (mine() && editRect.has(mx, my))
        {
            Stories.Story cur = (index >= 0 && index < stories.size()) ? stories.get(index) : null;
            if (cur == null) return true;

            if (editCaption == null)
            {
                // Starting an edit copies the current caption. While editCaption is set, the tick
                // and advance both hold on this story.
                editCaption = cur.caption();
            }
            else
            {
                // The screen stays open on this same story.
                Stories.recaption(author, cur.id(), editCaption, this::recaptioned);
                // Cleared at once; the result arrives later through recaptioned.
                editCaption = null;
            }
            return true;
        }

        if (mine() && deleteRect.has(mx, my))
        {
            // The first click arms, the second deletes.
            if (System.currentTimeMillis() < armedUntil)
            {
                armedUntil = 0;
                removeCurrent();
            }
            else
            {
                // Example: a click at time t arms Delete until t + 4000 ms. A second click before
                // then deletes; a click after then arms again.
                armedUntil = System.currentTimeMillis() + ARM_MS;
                deleteError = null;
            }
            return true;
        }

        // Anything else disarms quietly.
        armedUntil = 0;
        deleteError = null;

        // The left third steps back, the rest steps forward.
        advance(mx < winX + W / 3.0 ? -1 : +1);
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click)
    {
        // Releasing any mouse button clears paused.
        paused = false;
        return super.method_25406(click);
    }

    @Override
    public boolean method_25400(class_11905 input)
    {
        // Characters are appended only while the caption is under 200 characters. Past that, the
        // input falls through to the parent handler.
        if (editCaption != null && editCaption.length() < 200)
        {
            editCaption += input.method_74226();
            return true;
        }

        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input)
    {
        if (editCaption != null)
        {
            // These keys are taken before the navigation switch below. Other keys reach that
            // switch, where advance refuses to move while editing.
            switch (input.comp_4795())
            {
                case GLFW.GLFW_KEY_BACKSPACE:
                    if (!editCaption.isEmpty()) editCaption = editCaption.substring(0, editCaption.length() - 1);
                    return true;

                case GLFW.GLFW_KEY_ENTER:
                case GLFW.GLFW_KEY_KP_ENTER:
                    Stories.Story cur = (index >= 0 && index < stories.size()) ? stories.get(index) : null;
                    // Enter submits the same way as the Done button. editCaption is cleared
                    // whether or not there was a story to send it to.
                    if (cur != null) Stories.recaption(author, cur.id(), editCaption, this::recaptioned);
                    editCaption = null;
                    return true;

                case GLFW.GLFW_KEY_SPACE:
                    // Space goes into the caption as a typed character, it does not skip.
                    return true;
            }
        }

        switch (input.comp_4795())
        {
            case GLFW.GLFW_KEY_ESCAPE:
                // The first press drops the edit, the second closes.
                if (editCaption != null) { editCaption = null; return true; }
                method_25419();
                return true;

            case GLFW.GLFW_KEY_LEFT:
                advance(-1);
                return true;

            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_SPACE:
                advance(+1);
                return true;
        }

        return super.method_25404(input);
    }

    @Override
    public void method_25419()
    {
        // Stops the clip player before handing parent to method_1507, so the player does not
        // outlive the screen.
        stopPlayer();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25432()
    {
        // Also covers the screen being replaced without going through close.
        stopPlayer();
        super.method_25432();
    }
}
