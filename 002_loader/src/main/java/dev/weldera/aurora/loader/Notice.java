/*
 * Shows a borderless, always-on-top Swing window that lists conflicting mods and blocks the
 * calling thread until the window closes. Each mod is a String array with the display name at
 * index 0 and the id at index 1. `incompatible` schedules `show` on the event dispatch thread and
 * waits on a one-count latch. The latch is released when the frame fires `windowClosed`, or when
 * building the window throws. `Card` paints the whole window itself and turns mouse and key input
 * into one of three actions: open the mods folder, quit (which sets the shared flag, then
 * disposes) or continue (which only disposes). The caller then reads the flag.
 */
package dev.weldera.aurora.loader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** The window shown when Aurora steps back rather than load into the game. */
final class Notice {
    private Notice() {}

    /**
     * Shows the window for the mods that rule Aurora out and waits for it to close.
     * Returns true only when the user chose "Quit game"; on macOS, without a display, on any
     * failure and for every other way of closing the window it returns false.
     */
    static boolean incompatible(List<String[]> mods, Path modsDir) {
        // On macOS no window is created at all, and the caller gets the same answer as a window
        // closed without quitting.
        if (System.getProperty("os.name", "").toLowerCase().contains("mac")) return false;

        // The flag is written on the event dispatch thread and read here after the latch opens, so
        // an atomic is used to make the write visible across threads.
        AtomicBoolean quit = new AtomicBoolean();
        try {
            // Headless mode is switched off so the window can open; without a display nothing is shown.
            if (Boolean.getBoolean("java.awt.headless"))
                System.setProperty("java.awt.headless", "false");
            // The check comes after the property change. If the environment still reports
            // headless, nothing is scheduled and the latch is never awaited.
            if (GraphicsEnvironment.isHeadless()) return false;

            // One count is enough because exactly one of the two paths releases it: `windowClosed`
            // after dispose, or the catch around `show`.
            CountDownLatch closed = new CountDownLatch(1);
            // Swing components must be built on the event dispatch thread. This method must not
            // itself run on that thread, or the scheduled task could never run while `await`
            // blocks.
            SwingUtilities.invokeLater(() -> {
                try {
                    show(mods, modsDir, closed, quit);
                } catch (Throwable t) {
                    // Without this countdown, a failure while building the window would leave the
                    // caller waiting forever.
                    closed.countDown();
                }
            });
            closed.await();
        } catch (Throwable ignored) {}
        // Interruption or any other failure falls through to here, where the flag is still false
        // unless the quit action already ran.
        return quit.get();
    }

    private static void show(List<String[]> mods, Path modsDir, CountDownLatch closed,
                             AtomicBoolean quit) {
        JFrame frame = new JFrame("Aurora");
        // The frame has no native title bar, so the card draws the rounded body and handles
        // dragging itself.
        frame.setUndecorated(true);
        frame.setAlwaysOnTop(true);
        // Closing by dispose is what fires `windowClosed`, which releases the caller's latch.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // A see-through background needs per-pixel translucency support; where the call throws,
        // the frame keeps an opaque background.
        try { frame.setBackground(new Color(0, 0, 0, 0)); } catch (Throwable ignored) {}
        BufferedImage icon = Progress.icon();
        if (icon != null) frame.setIconImage(icon);

        // Continue only disposes, so the result stays false. Quit sets the flag before disposing,
        // so the flag is already set when `windowClosed` releases the latch.
        Card card = new Card(mods, modsDir, frame::dispose, () -> {
            quit.set(true);
            frame.dispose();
        });
        frame.setContentPane(card);
        // `pack` sizes the frame to the preferred size the card computed in its constructor.
        frame.pack();

        Dimension size = card.getPreferredSize();
        // Clips the window to the same 28-pixel rounding the card paints; if shaping is
        // unsupported, the rectangular window simply stays.
        try { frame.setShape(new RoundRectangle2D.Double(0, 0, size.width, size.height, 28, 28)); }
        catch (Throwable ignored) {}

        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { closed.countDown(); }
        });

        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.toFront();
        // The key bindings fire whenever this window is focused, but the card asks for focus so
        // typing reaches the window at all.
        card.requestFocusInWindow();
    }

    /**
     * A self-painted card whose button rectangles are fixed once in the constructor. Hover, click
     * and focus all identify a button by comparing Rectangle instances by identity.
     */
    final static class Card extends JComponent {
        /** Narrowest the card gets. */
        private static final int MIN_W = 440;
        /** Corner rounding of the card. */
        private static final int ARC = 28;
        private static final int PAD = 22;
        private static final int BTN_GAP = 8;
        private static final int ROW_H = 30;
        private static final int ROW_GAP = 6;
        private static final int BTN_H = 32;
        private static final Color ROW_TEXT_ID = new Color(0x8A90A6);
        private static final Color FOCUS = new Color(255, 255, 255, 150);
        private static final int CTRL_ARC = 16;

        private static final Color BTN_FILL = new Color(255, 255, 255, 18);
        private static final Color BTN_FILL_HOVER = new Color(255, 255, 255, 31);
        private static final Color BTN_EDGE = new Color(255, 255, 255, 41);
        private static final Color BTN_EDGE_HOVER = new Color(255, 255, 255, 41);
        private static final Color MAIN_FILL = Progress.FILL;
        private static final Color MAIN_FILL_HOVER = Progress.FILL_HI;
        private static final Color MAIN_EDGE = Progress.FILL;
        private static final Color MAIN_EDGE_HOVER = Progress.FILL_HI;

        private static final Color ROW_EDGE = new Color(255, 255, 255, 20);
        private static final Font BTN_FONT = new Font("Segoe UI Semibold", Font.PLAIN, 12);

        private static final String OPEN = "Open mods folder";
        private static final String QUIT = "Quit game";
        private static final String CONTINUE = "Play without Aurora";

        private final List<String[]> mods;
        private final Path modsDir;
        private final Runnable proceed;
        private final Runnable quit;

        private final BufferedImage icon = Progress.icon();
        private final Rectangle openBtn = new Rectangle();
        private final Rectangle quitBtn = new Rectangle();
        private final Rectangle continueBtn = new Rectangle();
        /**
         * Index order open, quit, continue must match `actions`; `focus`, `mouseReleased` and the
         * focus ring all index both arrays.
         */
        private final Rectangle[] buttons = {openBtn, quitBtn, continueBtn};
        private final Runnable[] actions;
        private Rectangle hover;
        /**
         * Press point in card coordinates, or null when the press landed on a button so dragging
         * does nothing.
         */
        private Point dragFrom;
        private int focus;
        /**
         * Set only after opening the folder fails; while set, it replaces the removal instruction
         * under the list.
         */
        private volatile String hint;

        Card(List<String[]> mods, Path modsDir, Runnable proceed, Runnable quit) {
            this.mods = mods;
            this.modsDir = modsDir;
            this.proceed = proceed;
            this.quit = quit;
            focus = 0;
            // `proceed` and `quit` are the same runnables the window passed in, so keyboard, mouse
            // and Escape share one outcome per choice.
            actions = new Runnable[]{this::openModsFolder, quit, proceed};

            // Wide enough that the longest label fits on each of the three buttons.
            FontMetrics fm = getFontMetrics(BTN_FONT);
            int label = Math.max(fm.stringWidth(CONTINUE),
                    Math.max(fm.stringWidth(QUIT), fm.stringWidth(OPEN)));
            // Each button gets its label plus 24 pixels. With a widest label of 120, the width is
            // 44 + 144·3 + 16 = 492. With a widest label of 100 it would be 432, so `MIN_W` raises
            // it to 440.
            int width = Math.max(MIN_W, PAD * 2 + (label + 24) * 3 + BTN_GAP * 2);

            setPreferredSize(new Dimension(width, height(mods.size())));
            // `layoutButtons` reads `getPreferredSize`, so it must run after the preferred size is
            // set.
            layoutButtons(width);

            MouseAdapter mouse = new MouseAdapter() {
                @Override public void mouseMoved(MouseEvent e) {
                    Rectangle over = hit(e.getPoint());
                    // Repaints and changes the cursor only when the pointer moves onto a different
                    // button or off one.
                    if (over != hover) {
                        hover = over;
                        setCursor(Cursor.getPredefinedCursor(over != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                        repaint();
                    }
                }
                @Override public void mouseExited(MouseEvent e) {
                    if (hover != null) { hover = null; repaint(); }
                }
                @Override public void mousePressed(MouseEvent e) {
                    // A press on a button is the choice being made, not the start of moving the window.
                    dragFrom = hit(e.getPoint()) == null ? e.getPoint() : null;
                }
                @Override public void mouseDragged(MouseEvent e) {
                    Window w = SwingUtilities.getWindowAncestor(Card.this);
                    if (dragFrom == null || w == null) return;
                    Point at = e.getLocationOnScreen();
                    // Subtracting the press offset keeps the grabbed point under the pointer while
                    // the window moves.
                    w.setLocation(at.x - dragFrom.x, at.y - dragFrom.y);
                }
                @Override public void mouseReleased(MouseEvent e) {
                    Rectangle hit = hit(e.getPoint());
                    for (int i = 0; i < buttons.length; i++) {
                        // The release point decides the action, whatever the press hit. Focus
                        // moves to the clicked button before its action runs.
                        if (buttons[i] == hit) { focus = i; repaint(); actions[i].run(); }
                    }
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);

            setFocusable(true);
            // Without this, Tab and Shift+Tab would be consumed by focus traversal and never reach
            // the bindings below.
            setFocusTraversalKeysEnabled(false);

            // Escape runs the same action as "Quit game", so it also makes `incompatible` return
            // true.
            bind("ESCAPE", "quit", quit);
            // Enter and Space share the action name "activate", so the second `put` just replaces
            // the action with an equivalent one; the same holds for "next" and "previous".
            bind("ENTER", "activate", () -> actions[focus].run());
            bind("SPACE", "activate", () -> actions[focus].run());
            bind("TAB", "next", () -> moveFocus(1));
            bind("RIGHT", "next", () -> moveFocus(1));
            bind("shift TAB", "previous", () -> moveFocus(-1));
            bind("LEFT", "previous", () -> moveFocus(-1));
        }

        private void moveFocus(int step) {
            // Adding the length keeps the sum non-negative: stepping back from 0 gives (0 − 1 + 3)
            // % 3 = 2, wrapping to Continue.
            focus = (focus + step + buttons.length) % buttons.length;
            repaint();
        }

        private Rectangle hit(Point p) {
            if (continueBtn.contains(p)) return continueBtn;
            if (quitBtn.contains(p)) return quitBtn;
            if (openBtn.contains(p)) return openBtn;
            return null;
        }

        private void bind(String key, String name, Runnable action) {
            // `WHEN_IN_FOCUSED_WINDOW` fires while the window is focused, even if the card is not
            // the focus owner.
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), name);
            getActionMap().put(name, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) { action.run(); }
            });
        }

        private void openModsFolder() {
            // `Desktop.open` can block, so it runs off the event thread; as a daemon thread it
            // does not keep the JVM alive.
            Thread t = new Thread(() -> {
                try {
                    Desktop.getDesktop().open(modsDir.toFile());
                } catch (Throwable e) {
                    // The failure message is set back on the event thread and repainted so the
                    // user still learns the folder's path.
                    SwingUtilities.invokeLater(() -> { hint = "Couldn't open it. Your mods folder is at " + modsDir.toAbsolutePath(); repaint(); });
                    Log.warn("Could not open the mods folder: " + e);
                }
            }, "aurora-open-mods");
            t.setDaemon(true);
            t.start();
        }

        /**
         * The list starts 52 pixels below the top padding, under the icon and the two lines of
         * heading.
         */
        private static int listTop() { return PAD + 52; }

        private static int height(int rows) {
            // With 2 rows: 74 + 2·36 − 6 = 140, then 140 + 34 + 32 + 22 = 228 total height. Zero
            // rows still gives 156.
            int listBottom = listTop() + rows * (ROW_H + ROW_GAP) - ROW_GAP;
            return listBottom + 34 + BTN_H + PAD;
        }

        private void layoutButtons(int width) {
            // Buttons sit flush with the bottom padding.
            int y = getPreferredSize().height - PAD - BTN_H;
            int inner = width - PAD * 2;
            // Integer division can leave a remainder, which goes to the last button. At width 440:
            // inner 396, col (396 − 16)/3 = 126, lastX 290, last width 128.
            int col = (inner - BTN_GAP * 2) / 3;
            openBtn.setBounds(PAD, y, col, BTN_H);
            quitBtn.setBounds(PAD + col + BTN_GAP, y, col, BTN_H);
            int lastX = PAD + (col + BTN_GAP) * 2;
            continueBtn.setBounds(lastX, y, PAD + inner - lastX, BTN_H);
        }

        @Override protected void paintComponent(Graphics graphics) {
            // A copy is painted on so hints and strokes don't leak into Swing's graphics; it is
            // disposed in `finally`.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

                int w = getWidth(), h = getHeight();

                RoundRectangle2D body = new RoundRectangle2D.Double(0, 0, w, h, ARC, ARC);
                g.setPaint(new GradientPaint(0, 0, Progress.BG_TOP, 0, h, Progress.BG_BOT));
                g.fill(body);
                g.setColor(Progress.RIM);
                g.setStroke(new BasicStroke(1f));
                // The half-pixel inset keeps the one-pixel rim stroke inside the component's
                // bounds.
                g.draw(new RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, ARC - 1, ARC - 1));

                int iconSize = 34;
                int iconY = PAD;
                if (icon != null) g.drawImage(icon, PAD, iconY, iconSize, iconSize, null);
                else { g.setColor(Progress.ACCENT); g.fillRoundRect(PAD, iconY, iconSize, iconSize, 10, 10); }
                int textX = PAD + iconSize + 14;

                g.setColor(Progress.TEXT);
                g.setFont(Progress.TITLE_FONT);
                g.drawString("Aurora didn't load", textX, iconY + 15);
                g.setColor(Progress.TEXT_SUB);
                g.setFont(Progress.BODY_FONT);
                g.drawString(mods.size() == 1 ? "It can't run alongside this mod" : "It can't run alongside these mods", textX, iconY + 32);

                int y = listTop();
                for (String[] mod : mods) {
                    g.setColor(Progress.TRACK);
                    g.fillRoundRect(PAD, y, w - PAD * 2, ROW_H, 16, 16);
                    g.setColor(ROW_EDGE);
                    g.draw(new RoundRectangle2D.Double(PAD + 0.5, y + 0.5, w - PAD * 2 - 1, ROW_H - 1, 16, 16));

                    g.setFont(Progress.SMALL_FONT);
                    FontMetrics small = g.getFontMetrics();
                    // The id is right-aligned 12 pixels inside the row; the name then gets
                    // whatever width remains to the left of it.
                    int idX = w - PAD - 12 - small.stringWidth(mod[1]);
                    g.setColor(ROW_TEXT_ID);
                    g.drawString(mod[1], idX, centre(y, ROW_H, small));

                    g.setFont(Progress.BODY_FONT);
                    FontMetrics rowFm = g.getFontMetrics();
                    g.setColor(Progress.TEXT);
                    // The name starts 12 pixels into the row and may reach 12 pixels short of the
                    // id before `fit` cuts it.
                    g.drawString(fit(mod[0], idX - PAD - 24, rowFm), PAD + 12, centre(y, ROW_H, rowFm));

                    y += ROW_H + ROW_GAP;
                }

                g.setFont(Progress.SMALL_FONT);
                String note = hint;
                if (note != null) {
                    g.setColor(Progress.TEXT);
                    // After the loop, y − `ROW_GAP` is the bottom of the last row; the note's
                    // baseline sits 22 pixels below it.
                    g.drawString(fit(note, w - PAD * 2, g.getFontMetrics()), PAD, y - ROW_GAP + 22);
                } else {
                    g.setColor(Progress.TEXT_SUB);
                    g.drawString("Remove " + (mods.size() == 1 ? "it" : "them")
                            + " from your mods folder, then restart the game.", PAD, y - ROW_GAP + 22);
                }

                g.setFont(BTN_FONT);
                FontMetrics fm = g.getFontMetrics();
                // Only "Open mods folder" is drawn as the main, accent-coloured button.
                button(g, openBtn, OPEN, fm, true);
                button(g, quitBtn, QUIT, fm, false);
                button(g, continueBtn, CONTINUE, fm, false);
            } finally {
                g.dispose();
            }
        }

        /** Draws one button; the main one uses the accent colours, the rest a faint white. */
        private void button(Graphics2D g, Rectangle r, String text, FontMetrics fm, boolean main) {
            boolean over = hover == r;
            int y = r.y;
            g.setColor(main ? (over ? MAIN_FILL_HOVER : MAIN_FILL) : (over ? BTN_FILL_HOVER : BTN_FILL));
            g.fillRoundRect(r.x, y, r.width, r.height, CTRL_ARC, CTRL_ARC);
            g.setColor(main ? (over ? MAIN_EDGE_HOVER : MAIN_EDGE) : (over ? BTN_EDGE_HOVER : BTN_EDGE));
            g.draw(new RoundRectangle2D.Double(r.x + 0.5, y + 0.5, r.width - 1, r.height - 1, CTRL_ARC, CTRL_ARC));
            if (buttons[focus] == r) {
                g.setColor(FOCUS);
                g.setStroke(new BasicStroke(1.5f));
                // The ring sits 2.5 pixels outside the button; the stroke is reset afterwards
                // because later buttons draw with the same graphics.
                g.draw(new RoundRectangle2D.Double(r.x - 2.5, y - 2.5, r.width + 5, r.height + 5, CTRL_ARC + 5, CTRL_ARC + 5));
                g.setStroke(new BasicStroke(1f));
            }
            g.setColor(Progress.TEXT);
            g.drawString(text, r.x + (r.width - fm.stringWidth(text)) / 2, centre(y, r.height, fm));
        }

        private static int centre(int top, int height, FontMetrics fm) {
            // Baseline that centres the text: for top 0, height 30, ascent 12 and descent 4, it is
            // (30 + 8)/2 = 19.
            return top + (height + fm.getAscent() - fm.getDescent()) / 2;
        }

        /** Shortens the text with an ellipsis until it fits within max pixels. */
        private static String fit(String text, int max, FontMetrics fm) {
            if (fm.stringWidth(text) <= max) return text;
            String s = text;
            while (s.length() > 1 && fm.stringWidth(s + "\u2026") > max) s = s.substring(0, s.length() - 1);
            return s + "\u2026";
        }
    }
}
